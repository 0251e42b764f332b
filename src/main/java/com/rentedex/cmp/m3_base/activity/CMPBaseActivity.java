package com.rentedex.cmp.m3_base.activity;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.rentedex.cmp.common.base.LifecycleFragment;

import java.util.List;

/** Base of the app's native screens; the back key goes to their pages first. */
public abstract class CMPBaseActivity extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();

    /** The page title a screenshot of this screen is given; null for none. */
    protected abstract String getScreenShotPageTitle();

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof LifecycleFragment && fragment.isVisible()
                    && ((LifecycleFragment) fragment).handlePhysicalBack()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /** The floating assistant button is not part of this app: nothing to hide. */
    public void hideRobortButton() {
    }

    /** See hideRobortButton(). */
    public void showRobortButton() {
    }
}
