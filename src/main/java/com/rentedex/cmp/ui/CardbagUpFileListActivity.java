/*
 * Hosts one CardbagUpFileListFragment under a tinted status bar. The fragment gets the launching
 * intent so it can read its extras, and the activity finishes as soon as the fragment reports that
 * its root was removed.
 */
package com.rentedex.cmp.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.rentedex.cmp.R;
import com.rentedex.cmp.common.utils.CMPStatusBarUtiles;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.ui.fragment.CardbagUpFileListFragment;

public class CardbagUpFileListActivity extends CMPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardbag_up_file_list);
        CMPStatusBarUtiles.setStatusBarBackgroundColor(this, R.color.card_bar_detail_color);

        CardbagUpFileListFragment fragment = new CardbagUpFileListFragment();
        fragment.setIntent(getIntent());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content_cardbag_upfilelist, fragment);
        fragmentTransaction.commit();

        // The notifier's arguments are ignored; any root-removal report finishes the activity on
        // the UI thread, whatever the stack count.
        fragment.setOnRootRemoveNotifier((root, stackCount, isFinish) -> runOnUiThread(() -> CardbagUpFileListActivity.this.finish()));
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }
}
