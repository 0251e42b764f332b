/*
 * Hosts one CardbagPackageFragment under a tinted status bar and closes the screen when that
 * fragment reports that its root was removed. The launching intent is passed to the fragment,
 * which reads its inputs from the extras. openActivity builds that intent from a CardbagData item,
 * the current default package id and an edit flag.
 */
package com.rentedex.cmp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.rentedex.cmp.R;
import com.rentedex.cmp.common.utils.CMPStatusBarUtiles;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.ui.fragment.CardbagPackageFragment;
import com.rentedex.cpm.lib_cardbag.bean.CardbagData;
import com.rentedex.cpm.lib_cardbag.util.CardbagCommonType;

public class CardbagPackageActivity extends CMPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_package);
        CMPStatusBarUtiles.setStatusBarBackgroundColor(this, R.color.card_bar_detail_color);

        CardbagPackageFragment fragment = new CardbagPackageFragment();
        // The intent is handed to the fragment before the transaction is committed, so its extras
        // are there when the fragment is attached.
        fragment.setIntent(getIntent());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.package_cardbag_fragment, fragment);
        fragmentTransaction.commit();

        // The notifier ignores root, stackCount and isFinish and finishes the activity on the UI
        // thread in every case.
        fragment.setOnRootRemoveNotifier((root, stackCount, isFinish) -> runOnUiThread(() -> CardbagPackageActivity.this.finish()));
    }

    public static void openActivity(Context context, CardbagData data, boolean edit) {
        Intent intent = new Intent(context, CardbagPackageActivity.class);
        intent.putExtra("id", data.getId());
        intent.putExtra("title", data.getName());
        // defaultId comes from CardbagCommonType and not from data, so each launch carries
        // whatever default package id is current at that moment.
        intent.putExtra("defaultId", CardbagCommonType.getDefaultPackageID());
        intent.putExtra("formId", data.getFormId());
        intent.putExtra("templateId", data.getTemplateId());
        intent.putExtra("edit", edit);
        context.startActivity(intent);
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }
}
