package com.rentedex.uc;

import android.app.Application;

/** The app's Application as the messaging part reaches it. */
public class AppContext extends Application {

    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
