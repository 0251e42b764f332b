package com.rentedex.cmp.plugins.barcode;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the barcode scanner screen (it needs the camera, a device that can't be had
 * here): it scans nothing and returns RESULT_CANCELED. A found code would come back as the
 * extra "SCAN_RESULT".
 */
public class HmsScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
