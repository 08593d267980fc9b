/*
 * Asks for write access to external storage at most once, then tells the caller through
 * HYGamePermissionFinished that the flow is done. requestPermission stores the activity and
 * callback on this shared instance and loads a persisted flag. checkSavePermission then either
 * finishes at once, or shows an optional toast and requests the permission after a delay. The host
 * must forward the platform result to onRequestPermissionsResult, which finishes the flow for
 * request code 40. The flag is saved as true after the first check whatever its outcome, so later
 * calls go straight to the callback.
 */
package com.nordevik.ctrls;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nordevik.interfaces.HYGamePermissionFinished;
import com.nordevik.utils.HYGameImp;
import com.nordevik.views.HYGameToast;

import java.util.Timer;
import java.util.TimerTask;

public class HYGamePermissionCtrl {

    public HYGamePermissionCtrl() {

    }

    public static HYGamePermissionCtrl model = null;

    public static HYGamePermissionCtrl instance() {
        if (model == null)
            model = new HYGamePermissionCtrl();

        return model;
    }

    /**
     * Activity and callback are kept between requestPermission and onRequestPermissionsResult;
     * each new request replaces both.
     */
    private Activity activity = null;
    private HYGamePermissionFinished permissionFinished = null;
    private SharedPreferences sp_privacy = null;
    private String sp_file_name = "hy_permission_info";
    /**
     * Mirrors the stored flag; true means a check already ran earlier.
     */
    private Boolean permission_requested = false;
    private HYGameToast toast = null;
    /**
     * Only the first entry is tested for grant status, while the whole array is requested.
     */
    private String[] save_permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /*
    * 申请权限
    * */
    public void requestPermission(Activity current_activity, HYGamePermissionFinished callback) {
        this.activity = current_activity;
        this.permissionFinished = callback;

        if (sp_privacy == null) {
            sp_privacy = activity.getSharedPreferences(sp_file_name, Context.MODE_PRIVATE);
        }

        // The flag must be loaded before the check, because checkSavePermission branches on it.
        permission_requested = getPermissionStatus(activity);
        checkSavePermission();

    }

    private void checkSavePermission() {

        int targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
        Log.d("kxd", "hygame targetSdkVersion = " + targetSdkVersion + ", permission_requested = " + permission_requested);

        // A runtime request happens only when the app targets API 23 or higher and the device also
        // runs API 23 or higher; in every other case the callback fires at once.
        if (!permission_requested) {
            if (targetSdkVersion >= 23) {
                if (Build.VERSION.SDK_INT >= 23) {

                    Log.d("kxd", "hygame checkPermission   3");

                    if (ContextCompat.checkSelfPermission(activity, save_permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                        // The toast is shown only when a non-empty explanation text is configured.
                        if (HYGameImp.instance().getFileAccessMessage() != null && !HYGameImp.instance().getFileAccessMessage().equals("")) {
                            toast = new HYGameToast(activity, HYGameImp.instance().getFileAccessMessage(), 2, 0, false);
                            toast.show();

                        }
                        // A one-shot Timer sends the request 1500 ms after the toast appears and
                        // cancels itself once it has fired.
                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(activity, save_permissions, 40);
                                timer.cancel();
                            }
                        };
                        timer.schedule(task, 1500);

                    } else {
                        // Already granted, so the flow finishes without a request.
                        permissionFinished.onPermissionFinished();
                    }

                } else {
                    Log.d("kxd", "hygame checkPermission   2");
                    permissionFinished.onPermissionFinished();
                }
            } else {
                Log.d("kxd", "hygame checkPermission   1");
                permissionFinished.onPermissionFinished();
            }
            // Saved as true on every branch of the first check, so once the flag is set this class
            // never requests the permission again.
            savePermissionStatus(activity, true);
        } else {
            permissionFinished.onPermissionFinished();
        }

    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        Log.e("kxd", "hygame requestCode = " + requestCode + ", permissions.num = " + permissions.length + ", grantResults.num = " + grantResults.length);

        // Code 40 matches the code used in the request. The callback fires whether or not the user
        // granted the permission, and the toast, if one was shown, is dismissed.
        if (requestCode == 40) {
            permissionFinished.onPermissionFinished();
            if (toast != null) {
                toast.dismiss();
            }
        }
    }

    /*
    * 缓存权限申请状态
    * */
    private void savePermissionStatus(Activity activity, boolean status) {
        if (sp_privacy == null) {
            sp_privacy = activity.getSharedPreferences(sp_file_name, Context.MODE_PRIVATE);
        }
        // commit() writes synchronously, so the flag is stored before the flow continues.
        sp_privacy.edit().putBoolean("permission_requested", status).commit();
    }

    /*
    * 获取权限申请状态
    * */
    private boolean getPermissionStatus(Activity activity) {
        if (sp_privacy == null) {
            sp_privacy = activity.getSharedPreferences(sp_file_name, Context.MODE_PRIVATE);
        }
        return sp_privacy.getBoolean("permission_requested", false);
    }

}
