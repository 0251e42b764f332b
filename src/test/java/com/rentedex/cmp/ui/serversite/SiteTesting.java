package com.rentedex.cmp.ui.serversite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.stub.AppServer;
import com.rentedex.stub.SiteRoutes;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the server-site and associated-account tests share. */
final class SiteTesting {

    /** Runs the main looper (and its delayed tasks) until the condition holds; answers come over HTTP. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Lets a throttled button take the next click. */
    static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Saves the stand-in server as a server site, as the server-site screen does. */
    static ServerInfo saveServer(AppServer server, boolean current) {
        ServerInfo info = new ServerInfo();
        info.setScheme("http");
        info.setHost(server.host());
        info.setPort(String.valueOf(server.port()));
        info.setServerID(SiteRoutes.site(server).serverID);
        info.setServerVersion(SiteRoutes.site(server).serverVersion);
        ServerInfoManager.setServerInfoByRealm(info.getRealmObj(), current);
        for (ServerInfo saved : ServerInfoManager.getServerInfoList()) {
            if (saved.getServerID().equals(info.getServerID())) {
                return saved;
            }
        }
        return null;
    }

    /** The row of a list whose text view `id` shows `text`. */
    static View row(RecyclerView list, int id, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(id);
            if (tv != null && text.equals(tv.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + text);
        return null;
    }
}
