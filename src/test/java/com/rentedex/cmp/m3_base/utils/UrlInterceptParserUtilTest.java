/*
 * Checks how UrlInterceptParserUtil.ReplaceLoadUrl maps virtual hosts to local package folders
 * under MAppManager's apps root, or to the configured server. install creates a package folder and
 * returns its file URL. Mappings stay cached until clear, which setUp calls so that each test
 * starts empty.
 */
package com.rentedex.cmp.m3_base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentedex.cmp.m3_base.manager.MAppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UrlInterceptParserUtilTest {

    private File apps;

    @Before
    public void setUp() {
        UrlInterceptParserUtil.clear();
        apps = MAppManager.getAppsRoot();
    }

    private String install(String path) {
        File dir = new File(apps, path);
        dir.mkdirs();
        return "file://" + dir.getAbsolutePath();
    }

    /**
     * Any exception passes; a normal return fails with the url as its message.
     */
    private static void assertThrows(String url) {
        try {
            UrlInterceptParserUtil.ReplaceLoadUrl(url);
            fail(url);
        } catch (Exception expected) {
            // the url cannot be mapped
        }
    }

    @Test
    public void rewritesToTheLatestInstalledPackageCachesAndForgetsOnClear() throws Exception {
        // Versions compare by number, not by text: 1.0.10 wins over 1.0.9, though 1.0.9 sorts
        // later as a string. The version segment is dropped, the platform placeholder becomes
        // android and the query is kept, over http or https alike.
        install("m3/commons/1.0.9");
        String latest = install("m3/commons/1.0.10");
        String url = "http://commons.m3.cmp/v1.0.0/js/__CMPSHELL_PLATFORM__/a.js?x=1";

        assertEquals(latest + "/js/android/a.js?x=1", UrlInterceptParserUtil.ReplaceLoadUrl(url));
        assertEquals(latest + "/js/b.js", UrlInterceptParserUtil.ReplaceLoadUrl("https://commons.m3.cmp/v2/js/b.js"));
        // The bare host cmp maps to the cmp/cmp package.
        assertEquals(install("cmp/cmp/2.0.0") + "/i.html", UrlInterceptParserUtil.ReplaceLoadUrl("http://cmp/v1/i.html"));

        // A newer package installed later is ignored until clear empties the cache.
        String newer = install("m3/commons/1.1.0");
        assertEquals(latest + "/js/android/a.js?x=1", UrlInterceptParserUtil.ReplaceLoadUrl(url));
        UrlInterceptParserUtil.clear();
        assertEquals(newer + "/js/android/a.js?x=1", UrlInterceptParserUtil.ReplaceLoadUrl(url));
    }

    @Test
    public void cutsAtTheFifthSegmentEvenWhenItsTextIsInTheHost() throws Exception {
        String root = install("m3/commons/1.0.0");
        assertEquals(root + "/m3/x.html", UrlInterceptParserUtil.ReplaceLoadUrl("http://commons.m3.cmp/v1.0.0/m3/x.html"));
        assertEquals(root + "/v/x", UrlInterceptParserUtil.ReplaceLoadUrl("http://commons.m3.cmp/v1.0.0/v/x"));
        assertEquals(root + "//x", UrlInterceptParserUtil.ReplaceLoadUrl("http://commons.m3.cmp/v1.0.0//x"));
    }

    @Test
    public void serverPlaceholderForeignUrlsMissingPackagesAndTheGovVariant() throws Exception {
        // The server placeholder host throws while no server is set, and maps onto the server's
        // scheme, host and port once useServer has run.
        assertThrows("http://seeyonbase.v5.cmp/rest/a");
        TODOScreenUtilTest.useServer("s1", "8.0");
        assertEquals("http://127.0.0.1:1/rentedex/rest/a", UrlInterceptParserUtil.ReplaceLoadUrl("http://seeyonbase.v5.cmp/rest/a"));

        // A host outside the virtual ones comes back unchanged. A virtual package with no folder
        // throws, and so does a URL with nothing after its version segment.
        assertEquals("https://example.org/a/b/c/d", UrlInterceptParserUtil.ReplaceLoadUrl("https://example.org/a/b/c/d"));
        assertThrows("http://nothere.m3.cmp/v1/a.html");
        String root = install("m3/todo/1.0.0");
        assertThrows("http://todo.m3.cmp/v1");

        // clear drops the cached mapping after the product type changes to gov. A -gov file is
        // used only where one exists: index.html stays as it is, and list.html becomes
        // list-gov.html once that file has been created.
        CMPSharedPreferenceUtil.putStringValue("v5ProductType", "gov", true, false);
        UrlInterceptParserUtil.clear();
        assertEquals(root + "/html/index.html", UrlInterceptParserUtil.ReplaceLoadUrl("http://todo.m3.cmp/v1/html/index.html"));
        install("m3/todo/1.0.0/html");
        assertTrue(new File(apps, "m3/todo/1.0.0/html/list-gov.html").createNewFile());
        assertEquals(root + "/html/list-gov.html", UrlInterceptParserUtil.ReplaceLoadUrl("http://todo.m3.cmp/v1/html/list.html"));
    }
}
