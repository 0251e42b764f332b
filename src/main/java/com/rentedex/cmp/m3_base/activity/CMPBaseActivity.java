package com.rentedex.cmp.m3_base.activity;

import android.support.v7.app.AppCompatActivity;

/** Base of the app's native screens. */
public abstract class CMPBaseActivity extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();

    /** The page title a screenshot of this screen is given; null for none. */
    protected abstract String getScreenShotPageTitle();

    /** The floating assistant button is not part of this app: nothing to hide. */
    public void hideRobortButton() {
    }

    /** See hideRobortButton(). */
    public void showRobortButton() {
    }
}
