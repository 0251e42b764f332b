/*
 * Stand-in for the runtime-permission library com.permission.AndPermission (a repackaged library
 * that no registry serves). Called members only. with(activity)...start() reports the permissions
 * the app already holds at once; for the others it asks the rationale listener when the system
 * says so, then asks the system through a headless fragment and reports its answer.
 * defaultSettingDialog shows a dialog that leads to the app's system settings.
 */
package com.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndPermission {

    public static Request with(Activity activity) {
        return new Request(activity);
    }

    public static SettingDialog defaultSettingDialog(Activity activity) {
        return new SettingDialog(activity);
    }

    public static class Request {
        private final Activity activity;
        private int requestCode;
        private String[] permissions = new String[0];
        private RationaleListener rationaleListener;
        private PermissionListener callback;

        Request(Activity activity) {
            this.activity = activity;
        }

        public Request requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Request permission(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Request rationale(RationaleListener listener) {
            this.rationaleListener = listener;
            return this;
        }

        public Request callback(PermissionListener callback) {
            this.callback = callback;
            return this;
        }

        /** Asks on the main thread, whichever thread calls it. */
        public void start() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(this::start);
                return;
            }
            final List<String> denied = new ArrayList<>();
            boolean showRationale = false;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                    showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                }
            }
            if (denied.isEmpty()) {
                if (callback != null) {
                    callback.onSucceed(requestCode, Arrays.asList(permissions));
                }
                return;
            }
            Rationale rationale = new Rationale() {
                @Override
                public void resume() {
                    PermissionFragment fragment = new PermissionFragment();
                    fragment.request = Request.this;
                    activity.getFragmentManager().beginTransaction().add(fragment, "and_permission").commitAllowingStateLoss();
                    activity.getFragmentManager().executePendingTransactions();
                    fragment.requestPermissions(denied.toArray(new String[0]), requestCode);
                }
            };
            if (showRationale && rationaleListener != null) {
                rationaleListener.showRequestPermissionRationale(requestCode, rationale);
            } else {
                rationale.resume();
            }
        }

        void onResult(String[] asked, int[] results) {
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < asked.length; i++) {
                if (results.length <= i || results[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(asked[i]);
                }
            }
            if (callback == null) {
                return;
            }
            if (denied.isEmpty()) {
                callback.onSucceed(requestCode, Arrays.asList(permissions));
            } else {
                callback.onFailed(requestCode, denied);
            }
        }
    }

    /** Receives the system's answer for one request. */
    public static class PermissionFragment extends Fragment {
        Request request;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (request != null) {
                request.onResult(permissions, grantResults);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public static class SettingDialog {
        private final Activity activity;
        private String content = "";

        SettingDialog(Activity activity) {
            this.activity = activity;
        }

        public SettingDialog setContent(String content) {
            this.content = content;
            return this;
        }

        public void show() {
            new AlertDialog.Builder(activity)
                    .setMessage(content)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null)));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
