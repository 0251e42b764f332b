/*
 * Looks up a string resource through the application context held by AppContext.
 */
package com.rentedex.cmp.common.utils;

import com.rentedex.uc.AppContext;

public class ResourcesUtile {

    public static String getStringByResourcesId(int id) {
        return AppContext.getInstance().getString(id);
    }
}
