package com.zenlavex.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: ad services are not rebuilt here. It has only the members that the
 * app calls, shows no ad and fetches nothing.
 */
public class AdManager {

    private static AdManager instance;

    private AdManager() {
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void loadAds() {
    }

    public void showInterstitial(Activity activity, int frequency, boolean finishAfter) {
    }

    public void loadNativeAd(ViewGroup container, int layoutId) {
    }

    public void showNativeAd(ViewGroup container, int layoutId) {
    }

    public void showAd(ViewGroup container, int frequency, boolean isNative) {
    }
}
