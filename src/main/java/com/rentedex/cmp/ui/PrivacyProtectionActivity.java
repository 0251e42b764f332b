/*
 * Shows the full privacy agreement under its title, as a plain TextView inside a ScrollView built
 * in code, with no layout resource.
 */
package com.rentedex.cmp.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rentedex.cmp.R;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;

/** 隐私保护协议的全文。 */
public class PrivacyProtectionActivity extends CMPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.privacy_protection_agreement);
        TextView text = new TextView(this);
        text.setText(R.string.privacy_check_message);
        ScrollView scroll = new ScrollView(this);
        // The ScrollView holds this one TextView, so long agreement text scrolls as a single
        // block.
        scroll.addView(text);
        setContentView(scroll);
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }
}
