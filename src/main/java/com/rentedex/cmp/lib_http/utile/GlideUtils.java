/*
 * Loads an image from the server into an ImageView with Glide and sends the stored JSESSIONID as a
 * Cookie header, so URLs that depend on the session answer for the current login.
 */
package com.rentedex.cmp.lib_http.utile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.rentedex.cmp.lib_http.cookie.CookieManager;
import com.rentedex.cmp.lib_http.entity.SessionInfo;
import com.rentedex.cmp.lib_http.glide.GlideApp;

/** 带会话 Cookie 加载服务器图片（如验证码）。 */
public class GlideUtils {

    public static void loadWithSession(Context context, String url, Drawable placeholder, ImageView view,
                                       boolean useCache, boolean circle, RequestListener<Drawable> listener) {
        SessionInfo session = CookieManager.getSession();
        LazyHeaders.Builder headers = new LazyHeaders.Builder();
        // With no stored session id, the request goes out without a Cookie header.
        if (session != null && session.getJsessionId() != null) {
            headers.addHeader("Cookie", "JSESSIONID=" + session.getJsessionId());
        }
        // When useCache is false, both the memory and disk caches are skipped, so every load
        // fetches the image from the server again.
        com.rentedex.cmp.lib_http.glide.GlideRequest<Drawable> request = GlideApp.with(context)
                .load(new GlideUrl(url, headers.build()))
                .placeholder(placeholder)
                .skipMemoryCache(!useCache)
                .diskCacheStrategy(useCache ? DiskCacheStrategy.AUTOMATIC : DiskCacheStrategy.NONE)
                .listener(listener);
        if (circle) {
            // When circle is true, the image is cropped to a circle before it is placed in the
            // view.
            request = request.circleCrop();
        }
        request.into(view);
    }
}
