/*
 * Shows a splash screen with the app version and starts ad loading. If storage permission is
 * already granted, it moves to MainActivity after three seconds and then asks for an interstitial.
 * Without permission no timer is set, and the screen moves on as soon as request 102 is granted.
 * Destroying the splash drops any pending timer.
 */
package com.zenlavex.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.ads.AdManager;
import com.zenlavex.utils.PermissionChecker;

public class SplashScreen extends AppCompatActivity {

    private PermissionChecker permissionChecker;
    private TextView versionText;
    private AdManager adManager;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        adManager=AdManager.getInstance(SplashScreen.this);
        // Ads start loading here, before the interstitial is requested when the splash hands over.
        adManager.loadAds();

        versionText = (TextView) findViewById(R.id.txt_app_version);
        try {
            // Reads versionName from the package manager. Any failure hides the version label
            // instead of showing a partial text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionText.setText("Version " + version);
        } catch (Exception e) {
            versionText.setVisibility(View.GONE);
        }

        permissionChecker = new PermissionChecker(this);

        // The handler is created only on this path, so it stays null when permission is missing,
        // and onDestroy checks for that.
        if (permissionChecker.checkPermission()) {

            handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    // The interstitial is requested after this activity has started MainActivity
                    // and called finish, with the splash passed as the activity.
                    adManager.showInterstitial(SplashScreen.this,1,false);
                }
            }, 3000);

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A splash left before the delay is up hands over to nothing.
        if (handler != null) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 102: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(SplashScreen.this,MainActivity.class));
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
            break;
            default: {
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

}
