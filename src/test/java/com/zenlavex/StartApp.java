/*
 * Sets up storage, a media provider and a sample video, then starts the splash screen and lets
 * three seconds of main-looper time pass. It then starts whatever activity the splash asked for,
 * with that same intent. Each screen's visible text is printed by a depth-first walk of its view
 * tree.
 */
package com.zenlavex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavex.activities.SplashScreen;
import com.zenlavex.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The README's start command (mvn -B test -Dtest=StartApp), not a test of its own: the default test
 * run leaves it out. It starts the app the way Robolectric hosts it and prints what MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Grants the storage permissions before any activity is built, so the app finds them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        // The clip is copied only when the resource is found; otherwise Movies stays empty and the
        // run goes on.
        try (InputStream sample = getClass().getResourceAsStream("/com/zenlavex/VideoPlayer/two_audio.mp4")) {
            if (sample != null) {
                Files.copy(sample, new File(movies, "sample.mp4").toPath());
            }
        }

        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        System.out.println("SplashScreen shows:");
        print(splash.getWindow().getDecorView(), "  ");
        // Advances the main looper's clock by three seconds, so delayed posts in that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(splash).getNextStartedActivity();
        // Loads the class named by the splash's intent, so whichever activity it chose starts with
        // the same extras; if nothing was started, next is null and this throws.
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        // A fixed 1080 by 1920 measure and layout gives the views bounds before they are printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println(main.getClass().getSimpleName() + " shows:");
        print(root, "  ");
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree, so children of a hidden group never print;
        // indent is passed down unchanged, so the output is flat.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
