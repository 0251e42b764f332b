/*
 * Keeps the login session as one JSON string in private SharedPreferences and connects it to
 * OkHttp through COOKIE_JAR. A response that sets JSESSIONID updates the stored session and keeps
 * its token. Each request then carries that id as a cookie for its own host. getSession reads and
 * parses the preferences on every call, so the jar and the token checks see whatever was saved
 * last.
 */
package com.rentedex.cmp.lib_http.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.lib_http.entity.SessionInfo;
import com.rentedex.uc.AppContext;

import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The session with the server (kept across starts). The HTTP layer sends its JSESSIONID with each
 * request and takes a new one from the server's answers.
 */
public class CookieManager {

    private static final String PREFS = "cmp_session";
    private static final String JSESSIONID = "JSESSIONID";

    /**
     * Given to the shared OkHttpClient, so every request from OkHttpRequestUtil goes through these
     * two methods.
     */
    public static final CookieJar COOKIE_JAR = new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            for (Cookie cookie : cookies) {
                // Only JSESSIONID is kept. Other cookies are dropped, and the cookie's expiry,
                // domain and path are not stored.
                if (JSESSIONID.equals(cookie.name())) {
                    SessionInfo session = getSession();
                    // A missing session is created here, so a session id can be stored before any
                    // token exists.
                    session = session == null ? new SessionInfo() : session;
                    session.setJsessionId(cookie.value());
                    setSession(session);
                }
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            SessionInfo session = getSession();
            // With no stored id, requests go out with no cookies.
            if (session == null || TextUtils.isEmpty(session.getJsessionId())) {
                return Collections.emptyList();
            }
            // Built fresh for each request's host with path /, so the same id goes to every host
            // the client calls.
            return Collections.singletonList(new Cookie.Builder().name(JSESSIONID)
                    .value(session.getJsessionId()).domain(url.host()).path("/").build());
        }
    };

    public static SessionInfo getSession() {
        // Parsed again on every call; callers get a new object, and changing it has no effect
        // until it is passed to setSession.
        return GsonUtil.fromJson(prefs().getString("session", null), SessionInfo.class);
    }

    public static void setSession(SessionInfo session) {
        // Passing null clears the stored session, because putting a null string removes the key.
        prefs().edit().putString("session", session == null ? null : GsonUtil.toJson(session)).apply();
    }

    /** A login token is held. */
    public static boolean isTokenOk() {
        SessionInfo session = getSession();
        return session != null && !TextUtils.isEmpty(session.getToken());
    }

    /** A login token is held and, with needSession, a session cookie too. */
    public static boolean isTokenOk(boolean needSession) {
        // The second getSession runs only after isTokenOk found a session, so it returns that
        // session unless the preferences changed in between.
        return isTokenOk() && (!needSession || !TextUtils.isEmpty(getSession().getJsessionId()));
    }

    private static SharedPreferences prefs() {
        return AppContext.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
