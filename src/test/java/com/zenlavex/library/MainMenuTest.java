/*
 * Tests the main screen's menu and back button. The privacy, rate and share items must start the
 * right view and chooser intents, and rating must be recorded in PreferenceManager. Whether that
 * flag is set decides what back shows: the rating dialog before rating, and a close confirmation
 * afterwards.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.activities.MainActivity;
import com.zenlavex.utils.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainMenuTest extends LibraryTestBase {

    @Test
    public void menuOpensPrivacyPolicyRatesAndSharesTheApp() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        String pkg = main.getPackageName();

        shadowOf(main).clickMenuItem(R.id.privacyPolicy);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The link opened is the privacy_policy string resource.
        assertEquals(main.getString(R.string.privacy_policy), privacy.getDataString());

        shadowOf(main).clickMenuItem(R.id.rateUs);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg, store.getDataString());
        // Opening the store page sets the rated flag.
        assertTrue(PreferenceManager.isRated());

        shadowOf(main).clickMenuItem(R.id.shareApp);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share " + main.getString(R.string.app_name), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text ends with the store link for the app's own package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + pkg));
    }

    @Test
    public void backShowsRatingDialogUntilRatedThenAsksToClose() {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        // Before the app is rated, back shows the rating dialog, and its exit button finishes the
        // activity.
        first.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(first.isFinishing());

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onBackPressed();
        Dialog rating = ShadowDialog.getLatestDialog();
        // The rating button closes the dialog, opens the store page for this package and sets the
        // rated flag.
        rating.findViewById(R.id.btn_rating).performClick();
        assertFalse(rating.isShowing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + main.getPackageName()));
        assertTrue(PreferenceManager.isRated());

        // Now that the app is rated, back shows the close confirmation instead of the rating
        // dialog.
        main.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to close this window?", shadowOf(close).getMessage().toString());
        close.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle() runs the dismissal; negative closes only the dialog and keeps the activity open,
        // while positive below finishes it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(close.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
