/*
 * Tests DemoPlayer's on-screen controls with the player started on the first of two clips: play
 * and pause, seek steps, resize modes, next and previous, lock and rotate, swipe gestures, the
 * sleep timer, speed, track and equalizer dialogs, and the battery and clock text. setUp sends a
 * sticky battery broadcast first and then waits for the player to be ready. Most tests act through
 * performClick, which runs a view's listener at once. They idle the main looper where a change
 * travels through posted work or the playback thread. tearDown releases the players and restores
 * the default time zone.
 */
package com.zenlavex.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.Equalizer.EqualizerPanel;
import com.zenlavex.model.VideoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    private DemoPlayer activity;

    @Before
    public void setUp() throws Exception {
        PlayerRig.installDecoders();
        // A sticky broadcast is handed to any receiver registered later, so the activity sees
        // level 42 as soon as it listens.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        ArrayList<VideoItem> list = new ArrayList<>();
        list.add(PlayerRig.item(PlayerRig.copyClip("first.mp4")));
        list.add(PlayerRig.item(PlayerRig.copyClip("second.mp4")));
        activity = PlayerRig.startFromList(list, list.get(0).path).get();
        PlayerRig.untilReady(activity);
    }

    @After
    public void tearDown() {
        PlayerRig.releaseAll();
        // Passing null returns the JVM to its own default zone, undoing zoneAt.
        TimeZone.setDefault(null);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void playPauseSeekStepsAndResize() {
        // The player starts out playing, so this first click pauses it.
        click(R.id.exo_play_custom);
        assertFalse(activity.isPlaying);
        assertFalse(activity.player.getPlayWhenReady());

        activity.player.seekTo(500);
        // From 500, a forward step lands on 2000, the clip's end, and a back step from there lands
        // on 0, its start.
        click(R.id.exo_ffwd_custom);
        assertEquals(2000, activity.player.getCurrentPosition());
        click(R.id.exo_rew_custom);
        assertEquals(0, activity.player.getCurrentPosition());

        click(R.id.exo_play_custom);
        assertTrue(activity.player.getPlayWhenReady());

        // In AspectRatioFrameLayout's numbering, the resize modes run FILL, ZOOM, FIXED_WIDTH,
        // FIXED_HEIGHT and back to FIT, one per click.
        int[] modes = {3, 4, 1, 2, 0};
        for (int mode : modes) {
            click(R.id.exo_fullscreen);
            assertEquals(mode, activity.playerView.getResizeMode());
        }
    }

    @Test
    public void nextAndPrevMoveThroughQueue() {
        click(R.id.exo_next_custom);
        // Idling lets the window change reach the activity before the title is read.
        idle();
        assertEquals(1, activity.player.getCurrentWindowIndex());
        assertEquals("second.mp4", title());
        click(R.id.exo_next_custom);
        // At the last clip, a further next shows this toast.
        assertEquals("No more next Videos", ShadowToast.getTextOfLatestToast());

        click(R.id.exo_prev_custom);
        idle();
        assertEquals(0, activity.player.getCurrentWindowIndex());
        assertEquals("first.mp4", title());
        click(R.id.exo_prev_custom);
        // At the first clip, a further prev shows its toast and also finishes the activity.
        assertEquals("No more prev Videos", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freshStartOnMiddleClipCanGoBack() throws Exception {
        ArrayList<VideoItem> list = new ArrayList<>();
        for (String name : new String[] {"alpha.mp4", "bravo.mp4", "charlie.mp4"}) {
            list.add(PlayerRig.item(PlayerRig.copyClip(name)));
        }
        // Starting on the middle of three clips must still leave prev enabled and able to reach
        // alpha at window 0.
        activity = PlayerRig.startFromList(list, list.get(1).path).get();
        PlayerRig.untilReady(activity);
        assertEquals("bravo.mp4", title());

        assertTrue(activity.findViewById(R.id.exo_prev_custom).isEnabled());
        click(R.id.exo_prev_custom);
        idle();
        assertEquals(0, activity.player.getCurrentWindowIndex());
        assertEquals("alpha.mp4", title());
    }

    @Test
    public void lockHidesBarsAndRotateFlipsOrientation() {
        View bottom = activity.findViewById(R.id.bottom_playback_controller_root);
        click(R.id.exo_lock_controller);
        assertEquals(View.GONE, bottom.getVisibility());
        click(R.id.exo_lock_controller);
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // The expected request is the opposite of the orientation the configuration reports now.
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        click(R.id.exo_rotate_controller);
        assertEquals(portrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                activity.getRequestedOrientation());
    }

    private void swipe(float x1, float y1, float x2, float y2) {
        View touch = activity.findViewById(R.id.touch_view);
        // Event times count from the current uptime, so the gesture lasts 50 ms: a down, four
        // evenly spaced moves 10 ms apart, then an up at the end point.
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int step = 1; step <= 4; step++) {
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * step / 4, y1 + (y2 - y1) * step / 4, 0));
        }
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
        // Idling runs the work the gesture posted to the main looper before the caller checks the
        // result.
        idle();
    }

    @Test
    public void swipesSeekSetVolumeAndBrightnessAndVolumeDialog() {
        // Pausing keeps playback from moving the position during the swipe.
        click(R.id.exo_play_custom);
        activity.player.seekTo(0);
        idle();
        int w = activity.playerView.getWidth();
        int h = activity.playerView.getHeight();
        // Half the width to the right reaches half of what remains of the clip.
        swipe(w * 0.1f, h * 0.5f, w * 0.6f, h * 0.5f);
        assertEquals(1000, activity.player.getCurrentPosition());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // On the right edge, an upward swipe of half the height, starting from zero volume,
        // reaches half the stream's maximum.
        swipe(w * 0.9f, h * 0.8f, w * 0.9f, h * 0.3f);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // On the left edge, the vertical swipe changes window brightness instead of volume.
        swipe(w * 0.1f, h * 0.8f, w * 0.1f, h * 0.6f);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.01f);

        click(R.id.volume_control);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.playbackspeed_progress)).setProgress(100);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.txt_currentVolume)).getText().toString());
    }

    /** Picks a row of the latest list dialog the way a tap does. */
    private static MaterialDialog pick(int row) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Idling lets the list lay out its rows; before that, no view holder exists for the row
        // and the lookup returns null.
        idle();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(row).itemView.performClick();
        return dialog;
    }

    @Test
    public void sleepTimerCountsDownAndClosesPlayer() throws Exception {
        click(R.id.sleep_timer);
        // Row 1 is the one-minute choice counted below.
        pick(1);
        // A second choice starts the countdown over instead of running beside the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.sleep_timer);
        pick(1);
        TextView left = activity.findViewById(R.id.txt_sleep_time);
        assertEquals(View.VISIBLE, left.getVisibility());

        // The "1 minute" row counts 58 ticks of a second, each shown after its decrement.
        for (int second = 1; second <= 57; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("00:01", left.getText().toString());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        // and its tick stops with it
        Field field = DemoPlayer.class.getDeclaredField("controls");
        field.setAccessible(true);
        VideoPlayerControls controls = (VideoPlayerControls) field.get(activity);
        assertFalse(controls.sleepHandler.hasCallbacks(controls.sleepTimerTask));
    }

    @Test
    public void playbackSpeedStepsWithinBounds() {
        shadowOf(activity).clickMenuItem(R.id.menu_playbackspeed);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView speed = dialog.findViewById(R.id.txt_current_playbackspeed);
        assertEquals("1.0x", speed.getText().toString());

        dialog.findViewById(R.id.playbackspeed_plus).performClick();
        // Each plus adds 0.05 to both the label and the player's speed.
        assertEquals("1.05x", speed.getText().toString());
        assertEquals(1.05f, activity.player.getPlaybackParameters().speed, 0.0001f);

        for (int i = 0; i < 80; i++) {
            dialog.findViewById(R.id.playbackspeed_plus).performClick();
        }
        // 81 plus steps from 1.0 would reach 5.05, yet the label stays at 4.05x, the top of the
        // range; 100 minus steps likewise stop at the 0.2x floor.
        assertEquals("4.05x", speed.getText().toString());
        for (int i = 0; i < 100; i++) {
            dialog.findViewById(R.id.playbackspeed_minus).performClick();
        }
        assertEquals("0.2x", speed.getText().toString());
        assertEquals(0.2f, activity.player.getPlaybackParameters().speed, 0.0001f);
        dialog.findViewById(R.id.playbackspeed_reset).performClick();
        assertEquals("1.0x", speed.getText().toString());

        dialog.findViewById(R.id.txtOk).performClick();
        assertFalse(dialog.isShowing());
    }

    private String audioLanguage() {
        // Treats the selection at renderer index 1 as the audio one and reads the language from
        // its first format; the subtitle checks below use index 2.
        return activity.player.getCurrentTrackSelections().get(1).getFormat(0).language;
    }

    @Test
    public void audioAndSubtitleDialogsSelectTracks() throws Exception {
        // Before its tracks are reported, a player's Subtitle item opens nothing.
        shadowOf(PlayerRig.create(activity.getIntent())).clickMenuItem(R.id.menu_subtitle);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(activity).clickMenuItem(R.id.menu_audiotrack);
        MaterialDialog dialog = pick(1);
        // The list holds two audio tracks plus a Disabled row; picking row 1 moves the selection,
        // but the audio stays English until the positive button.
        assertEquals("[Audio track #1 - English, Audio track #2 - French, Disabled]", dialog.getItems().toString());
        assertEquals(1, dialog.getSelectedIndex());
        assertEquals("en", audioLanguage());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The new selection takes effect through the playback thread, so the looper is driven
        // until French is reported.
        PlayerRig.runUntil(() -> "fr".equals(audioLanguage()));

        shadowOf(activity).clickMenuItem(R.id.menu_subtitle);
        dialog = pick(0);
        assertEquals("[Subtitle #1 - English, Disabled]", dialog.getItems().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        DefaultTrackSelector.Parameters parameters = activity.trackSelector.getParameters();
        // Choosing the English subtitle sets an override on renderer 2 for its track groups and
        // leaves that renderer enabled.
        assertTrue(parameters.hasSelectionOverride(2,
                activity.trackSelector.getCurrentMappedTrackInfo().getTrackGroups(2)));
        assertFalse(parameters.getRendererDisabled(2));
    }

    @Test
    public void equalizerPanelShowsBandsAndCloses() {
        shadowOf(activity).clickMenuItem(R.id.menu_equalizer);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The panel is the last child added to the content frame.
        EqualizerPanel panel = (EqualizerPanel) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_playback_controller_root).getVisibility());
        int bars = 0;
        for (int i = 0; i < panel.getChildCount(); i++) {
            bars += panel.getChildAt(i) instanceof SeekBar ? 1 : 0;
        }
        // Expects one bar per band, counted against an Equalizer opened on the player's audio
        // session.
        assertEquals(new Equalizer(0, activity.player.getAudioSessionId()).getNumberOfBands(), bars);

        panel.closeView.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_playback_controller_root).getVisibility());
    }

    @Test
    public void batteryAndClockShowInBar() {
        // 42 comes from the sticky broadcast sent in setUp.
        assertEquals("42%", activity.batteryText.getText().toString());
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 41));
        idle();
        assertEquals("41%", activity.batteryText.getText().toString());

        // The menu's text at 22:04 and the tick's at 00:05, local time.
        TimeZone.setDefault(zoneAt(22, 4));
        // Rebuilding the menu sets the clock text, shown in a 12-hour form with AM or PM.
        activity.invalidateOptionsMenu();
        idle();
        assertEquals("10:04 PM", activity.clockText.getText().toString());
        TimeZone.setDefault(zoneAt(0, 5));
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertEquals("12:05 AM", activity.clockText.getText().toString());
    }

    /** A zone whose local time is now hour:minute and 30 seconds; java.util.Calendar reads the real clock. */
    private static TimeZone zoneAt(int hour, int minute) {
        // The offset is the wanted time of day plus 30 seconds, minus now, folded into one day. At
        // 10:00:00 UTC, 22:04 gives 12:04:30, or 43,470,000 ms, and 00:05 gives minus 9:54:30,
        // which floorMod turns into 14:05:30. The 30 seconds keep the minute from turning during
        // the test.
        return new SimpleTimeZone((int) Math.floorMod((hour * 60 + minute) * 60_000L + 30_000 - new Date().getTime(),
                86_400_000L), "T");
    }
}
