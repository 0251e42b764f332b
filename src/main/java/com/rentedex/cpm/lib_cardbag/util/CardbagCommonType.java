package com.rentedex.cpm.lib_cardbag.util;

public class CardbagCommonType {

    /** The id of the card bag's default package, the one every user has. */
    private static final String DEFAULT_PACKAGE_ID = "0";

    public static String getDefaultPackageID() {
        return DEFAULT_PACKAGE_ID;
    }
}
