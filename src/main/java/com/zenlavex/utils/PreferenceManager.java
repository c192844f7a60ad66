/*
 * Serves as the app's Application object and as a static front to its SharedPreferences. onCreate
 * must run before any static accessor: it records the instance, opens the preferences file with
 * one shared editor, loads the app font, notes whether the package is debuggable, and registers
 * lifecycle callbacks that log activities and keep DemoPlayer full screen. The recent-video list
 * is one Gson JSON array under "recentImages". Its helpers are static synchronized, so they share
 * the class lock.
 */
package com.zenlavex.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.VideoPlayer.DemoPlayer;
import com.zenlavex.activities.BrowserActivity;
import com.zenlavex.model.MediaInfo;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class PreferenceManager extends Application {
    public static int screenHeight;
    public static int screenWidth;
    public BrowserActivity.BrowserCallback backListener;
    private boolean isDebuggable = false;
    /**
     * Null until onCreate runs, and every static getter and setter dereferences these, so none may
     * be called earlier.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;
    public static Typeface appFont;
    private static PreferenceManager instance;

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static synchronized PreferenceManager getInstance() {
        return instance;
    }

    public static int getResumeOptions() {
        // Returns 2 when no value was ever stored.
        return prefs.getInt("ResumeOptions", 2);
    }

    public static void setResumeOptions(int mode) {
        prefsEditor.putInt("ResumeOptions", mode).commit();
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void onCreate() {
        super.onCreate();
        instance = this;
        // The file is named by the app_name string, so changing that string opens a different,
        // empty set of preferences.
        prefs = getSharedPreferences(getString(R.string.app_name), 0);
        prefsEditor = prefs.edit();
        appFont = Typeface.createFromAsset(getAssets(), "fonts/Poppins-Regular.otf");
        try {
            boolean debuggable;
            // isDebuggable takes bit 2 of the package's applicationInfo.flags; if the lookup
            // throws, it stays false.
            if ((getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.flags & 2) != 0) {
                debuggable = true;
            } else {
                debuggable = false;
            }
            this.isDebuggable = debuggable;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Registered once per process, these callbacks run for every activity the app creates.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d("_onCreate()...", activity.getLocalClassName());
                // Keep the player in immersive full-screen mode
                if (activity instanceof DemoPlayer && Build.VERSION.SDK_INT >= 19) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(5894);
                    final View decorView = activity.getWindow().getDecorView();
                    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        public final void onSystemUiVisibilityChange(int visibility) {
                            // Whenever the reported visibility lacks bit 4, the same 5894 mask is
                            // set again, so the mode comes back after the system changes it.
                            if ((visibility & 4) == 0) {
                                decorView.setSystemUiVisibility(5894);
                            }
                        }
                    });
                }
            }

            public final void onActivityStarted(Activity activity) {
                Log.d("_onStart()...", activity.getLocalClassName());
            }

            public final void onActivityResumed(Activity activity) {
                Log.d("_onResume()...", activity.getLocalClassName());
            }

            public final void onActivityPaused(Activity activity) {
                Log.d("_onPaused()...", activity.getLocalClassName());
            }

            public final void onActivityStopped(Activity activity) {
                Log.d("_onStopped()...", activity.getLocalClassName());
            }

            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public final void onActivityDestroyed(Activity activity) {
                Log.d("_onDestroyed()...", activity.getLocalClassName());
            }
        });
    }

    public static void setRated() {
        prefsEditor.putBoolean("isRated", true);
        prefsEditor.commit();
    }

    public static boolean isRated() {
        return prefs.getBoolean("isRated", false);
    }

    public static void setSortType(String sort_type) {
        prefsEditor.putString("sortType", sort_type);
        prefsEditor.commit();
    }

    public static String getSortType() {
        // The defaults are "datetaken" for the sort type and "DESC" for the sort order.
        return prefs.getString("sortType", "datetaken");
    }

    public static void setSortOrder(String sort_order) {
        prefsEditor.putString("sortOrder", sort_order);
        prefsEditor.commit();
    }

    public static String getSortOrder() {
        return prefs.getString("sortOrder", "DESC");
    }

    public static String getDocumentsUri() {
        // The key is spelled documnts_uri and must stay so, or values already saved are no longer
        // found; null means nothing is stored.
        return prefs.getString("documnts_uri", null);
    }

    public static void setDocumentsUri(String uri) {
        prefsEditor.putString("documnts_uri", uri).commit();
    }

    /**
     * A read-modify-write of the stored array, synchronized on the class so that two adds cannot
     * interleave; the nested calls reuse the lock already held.
     */
    public static synchronized void addRecentVideo(MediaInfo model) {
        try {
            ArrayList<MediaInfo> list = getRecentVideos();
            removeRecentVideo(list, model.path);
            // Trim the list down to 50 entries before adding the new one
            if (list.size() > 50) {
                Log.d("Constraints", "addImageInRecent: > 50");
                for (int i = 0; i < list.size() && list.size() > 50; i++) {
                    list.remove(i);
                }
            } else {
                Log.d("Constraints", "addImageInRecent: < 80 : " + list.size());
            }
            try {
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(model);
                // The anonymous TypeToken subclass keeps the generic type ArrayList<MediaInfo>, so
                // Gson writes each element as a MediaInfo.
                String recentImages = new Gson().toJson(list, new TypeToken<ArrayList<MediaInfo>>() {
                }.getType());
                if (recentImages == null) {
                    recentImages = "";
                }
                // The whole array is rewritten and committed synchronously on every add.
                prefsEditor.putString("recentImages", recentImages).commit();
            } catch (Exception e) {
                Log.d("Constraints", "addImageInRecent: ");
                e.printStackTrace();
            }
        } catch (Exception e2) {
            Log.d("Constraints", "addImageInRecent: ");
            e2.printStackTrace();
        }
    }

    /**
     * Always returns a list. A missing or empty value, JSON null or a parse failure gives a new
     * empty one; otherwise the list is freshly parsed, so callers may change it without touching
     * storage until they write it back.
     */
    private static synchronized ArrayList<MediaInfo> getRecentVideos() {
        ArrayList<MediaInfo> arrayList;
        ArrayList<MediaInfo> list = null;
        String strList = prefs.getString("recentImages", "");
        if (strList == null || strList.equalsIgnoreCase("")) {
            arrayList = null;
        } else {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<MediaInfo>>() {
            }.getType();
            try {
                // Deserialize the stored JSON list
                Object parsed;
                if (strList == null) {
                    parsed = null;
                } else {
                    JsonReader jsonReader = gson.newJsonReader(new StringReader(strList));
                    // newJsonReader gives the reader the Gson instance's leniency.
                    parsed = gson.fromJson(jsonReader, listType);
                    // Text left after the first JSON value, such as "[]x", throws here, and the
                    // catch turns that into an empty list.
                    if (parsed != null && jsonReader.peek() != JsonToken.END_DOCUMENT) throw new JsonIOException("JSON document was not fully consumed.");
                }
                list = (ArrayList<MediaInfo>) parsed;
                arrayList = list;
            } catch (Exception e) {
                e.printStackTrace();
                arrayList = null;
            }
        }
        return arrayList == null ? new ArrayList<MediaInfo>() : arrayList;
    }

    /**
     * Scans from the end and removes only the last entry whose path matches, ignoring case. An
     * exception, such as one from an entry with a null path, is logged and leaves the list
     * unchanged.
     */
    private static synchronized void removeRecentVideo(ArrayList<MediaInfo> list, String path) {
        try {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).path.equalsIgnoreCase(path)) {
                    list.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first entry from the front whose path matches, ignoring case, or null if none
     * does; each call reads and parses the stored JSON again.
     */
    public static synchronized MediaInfo getRecentVideo(String path) {
        try {
            ArrayList<MediaInfo> list_final = getRecentVideos();
            if (list_final == null || list_final.size() == 0) {
                return null;
            }
            for (int i = 0; i < list_final.size(); i++) {
                if (list_final.get(i).path.equalsIgnoreCase(path)) {
                    return list_final.get(i);
                }
            }
        } catch (Exception e) {
            Log.d("Constraints", "getRecentlyPlayedModel: ");
            e.printStackTrace();
        }
        return null;
    }
}
