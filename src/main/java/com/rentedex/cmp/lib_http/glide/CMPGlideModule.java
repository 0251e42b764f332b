package com.rentedex.cmp.lib_http.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/** 应用的 Glide 模块：由它生成 GlideApp / GlideRequest。 */
@GlideModule
public final class CMPGlideModule extends AppGlideModule {
}
