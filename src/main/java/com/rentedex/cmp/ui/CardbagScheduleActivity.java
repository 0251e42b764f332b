/*
 * Hosts one CardbagScheduleFragment under a tinted status bar. The fragment gets the launching
 * intent so it can read its extras, and the activity finishes as soon as the fragment reports that
 * its root was removed.
 */
package com.rentedex.cmp.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.rentedex.cmp.R;
import com.rentedex.cmp.common.utils.CMPStatusBarUtiles;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.ui.fragment.CardbagScheduleFragment;

public class CardbagScheduleActivity extends CMPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_schedule);
        CMPStatusBarUtiles.setStatusBarBackgroundColor(this, R.color.card_bar_detail_color);
        CardbagScheduleFragment fragment = new CardbagScheduleFragment();
        fragment.setIntent(getIntent());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.schedule_cardbag_fragment, fragment);
        fragmentTransaction.commit();

        // The notifier's arguments are ignored; any root-removal report finishes the activity on
        // the UI thread.
        fragment.setOnRootRemoveNotifier((root, stackCount, isFinish) -> runOnUiThread(() -> CardbagScheduleActivity.this.finish()));
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }
}
