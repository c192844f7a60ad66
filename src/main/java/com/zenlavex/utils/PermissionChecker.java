/*
 * Reports whether both storage permissions are already granted. When either is missing, it starts
 * a request and returns false at once, so callers must wait for the activity's result callback
 * before going on.
 */
package com.zenlavex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks that external storage may be read and written, and asks for both under request code 102
 * when it may not. The answer arrives in the activity's onRequestPermissionsResult.
 */
public class PermissionChecker {

    private final Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Both are asked for together, even when one of them is already granted.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        return false;
    }
}
