package com.rentedex.cmp;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentedex.cmp.common.base.BaseApplication;

import io.realm.Realm;

/** The app's Application (named in the manifest): sets up the database on start. */
public class SpeechApp extends BaseApplication {

    private static SpeechApp instance;

    public static SpeechApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
    }

    /** The app-wide preferences. */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences("speech_app", Context.MODE_PRIVATE);
    }
}
