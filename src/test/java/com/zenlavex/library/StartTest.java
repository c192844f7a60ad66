/*
 * Robolectric tests of the splash screen, run by advancing the main looper's clock by hand. The
 * first test checks the version label, that MainActivity starts only at the three-second mark and
 * the splash then finishes, and that a splash left early starts nothing. The second test denies
 * the base class's READ and WRITE permissions. It then checks that the splash asks for them under
 * code 102 and moves on only when the grant arrives, not on a timer.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.activities.MainActivity;
import com.zenlavex.activities.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class StartTest extends LibraryTestBase {

    @Test
    public void splashShowsVersionAndStartsMainAfterThreeSeconds() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.txt_app_version)).getText().toString());

        // 2900 ms and then 100 ms make exactly 3000. The first check proves nothing starts early,
        // and the second proves the start has happened by the three-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // getNextStartedActivity removes the intent it returns from the queue, so the next call
        // sees only later starts.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A splash left before the three seconds are up starts nothing.
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        left.get().onBackPressed();
        // The activity is taken through pause, stop and destroy before the clock moves. Idling a
        // full 3 s afterwards would expose any delayed start still queued.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionSplashAsksUnder102AndWaitsForTheGrant() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ, WRITE);
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        // This empties the started-activity queue, so the request's own intent is not taken for a
        // start of MainActivity below.
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen

        // Five seconds is past the normal 3 s delay, so no start here shows that the timer does
        // not fire while the request is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // The grant is delivered by calling the callback directly with the same code and
        // permissions. MainActivity is asserted right after with no idling, so it starts at once.
        splash.onRequestPermissionsResult(102, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
