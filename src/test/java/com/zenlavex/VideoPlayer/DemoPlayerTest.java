/*
 * Tests DemoPlayer's ways of starting (a list tap, a stream URL, VIEW and SEND intents) and its
 * memory of positions (the resume dialog, its stored options, saving on destroy). Each test gets
 * test decoders and two copies of one clip from PlayerRig and drives the main looper until the
 * player is ready. It then reads the activity's queue, player and toolbar title directly. tearDown
 * releases every player PlayerRig started, so no playback thread outlives its test.
 */
package com.zenlavex.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.Player;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.sun.net.httpserver.HttpServer;
import com.zenlavex.model.MediaInfo;
import com.zenlavex.model.VideoItem;
import com.zenlavex.stubs.MediaStoreProvider;
import com.zenlavex.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DemoPlayerTest {
    /**
     * first and second are byte-identical copies of one clip, so the tests tell them apart only by
     * name and path.
     */
    private File first;
    private File second;

    @Before
    public void setUp() throws Exception {
        PlayerRig.installDecoders();
        first = PlayerRig.copyClip("first.mp4");
        second = PlayerRig.copyClip("second.mp4");
    }

    @After
    public void tearDown() {
        PlayerRig.releaseAll();
    }

    /**
     * String.valueOf turns a null title into "null" instead of throwing.
     */
    private static String title(DemoPlayer activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void listStartPlaysTappedFileOfVisibleItems() throws Exception {
        // Four candidates: a hidden item, a path never written to disk, first and second; the
        // expected queue of two shows the first two dropped, which leaves second at window index
        // 1.
        VideoItem hidden = PlayerRig.item(PlayerRig.copyClip("hidden.mp4"));
        hidden.hidden = true;
        ArrayList<VideoItem> list = new ArrayList<>();
        list.add(hidden);
        list.add(PlayerRig.item(new File(first.getParentFile(), "deleted.mp4")));
        list.add(PlayerRig.item(first));
        list.add(PlayerRig.item(second));

        DemoPlayer activity = PlayerRig.startFromList(list, second.getAbsolutePath()).get();
        PlayerRig.untilReady(activity);

        assertEquals("second.mp4", title(activity));
        assertEquals(2, activity.queue.size());
        assertEquals(1, activity.player.getCurrentWindowIndex());
        assertEquals(2, activity.player.getCurrentTimeline().getWindowCount());
        assertTrue(activity.player.getPlayWhenReady());
        assertTrue(activity.isPlaying);
        assertEquals("the file not played is not held open", 0, openHandles(first));
    }

    /** The descriptors this process holds open on the file. */
    private static long openHandles(File file) throws Exception {
        // Link targets in /proc/self/fd are resolved paths, so they are compared with the file's
        // canonical path.
        String path = file.getCanonicalPath();
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor has open; the
        // folder exists on Linux, and elsewhere Files.list throws.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(path);
                } catch (IOException e) {
                    // An entry that closes between listing and reading cannot be read, so it
                    // counts as not matching.
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void streamUrlsFromLocalServerPlay() throws Exception {
        byte[] clip = Files.readAllBytes(first.toPath());
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same bytes, sent with their exact length as the content length.
            exchange.sendResponseHeaders(200, clip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(clip);
            }
        });
        server.start();
        try {
            // The URL ends in clip.mp4, which is the title expected below, so the title is taken
            // from the URL's last segment.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemoPlayer.class)
                    .putExtra("videoPath", url).putExtra("isStream", true);
            DemoPlayer activity = PlayerRig.start(intent).get();
            PlayerRig.untilReady(activity);

            assertEquals("clip.mp4", title(activity));
            assertEquals(url, activity.queue.get(0).path);
            // 2000 ms is the clip's length, the same end a forward step reaches in the control
            // tests.
            assertEquals(2000, activity.player.getDuration());

            // A VIEW intent whose data is a web URL plays it as a stream too.
            DemoPlayer viewed = PlayerRig.start(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .setClass(RuntimeEnvironment.getApplication(), DemoPlayer.class)).get();
            PlayerRig.untilReady(viewed);
            assertEquals(url, viewed.queue.get(0).path);
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void viewIntentOfFilePlays() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(first), "video/mp4")
                .setClass(RuntimeEnvironment.getApplication(), DemoPlayer.class);
        DemoPlayer activity = PlayerRig.start(intent).get();
        PlayerRig.untilReady(activity);

        assertEquals("first.mp4", title(activity));
        assertEquals(first.getAbsolutePath(), activity.queue.get(0).path);
        assertTrue(activity.player.getPlayWhenReady());

        // A media-store URI plays the file the stand-in resolves it to (the only video: id 1).
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        File stored = new File(Environment.getExternalStorageDirectory(), "stored.mp4");
        Files.copy(first.toPath(), stored.toPath());
        DemoPlayer viewed = PlayerRig.start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/video/media/1"))
                .setClass(RuntimeEnvironment.getApplication(), DemoPlayer.class)).get();
        PlayerRig.untilReady(viewed);
        assertEquals(stored.getAbsolutePath(), viewed.queue.get(0).path);
    }

    @Test
    public void sharedClipsPlayAsQueue() throws Exception {
        // second goes into the ClipData before first, and the asserts show the queue keeps that
        // order.
        ClipData clips = ClipData.newRawUri("videos", Uri.fromFile(second));
        clips.addItem(new ClipData.Item(Uri.fromFile(first)));
        Intent intent = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .setClass(RuntimeEnvironment.getApplication(), DemoPlayer.class);
        intent.setClipData(clips);
        DemoPlayer activity = PlayerRig.start(intent).get();
        PlayerRig.untilReady(activity);

        assertEquals("second.mp4", title(activity));
        assertEquals(2, activity.player.getCurrentTimeline().getWindowCount());
        assertEquals(first.getAbsolutePath(), activity.queue.get(1).path);
    }

    /**
     * The record's size field carries the position in milliseconds;
     * destroyedPlayerStoresPositionUnlessAtEnd reads the saved position back through the same
     * field.
     */
    private static void save(File file, long position) {
        MediaInfo info = new MediaInfo();
        info.name = file.getName();
        info.path = file.getAbsolutePath();
        info.size = position;
        PreferenceManager.addRecentVideo(info);
    }

    /** The resume dialog of option 2, its "Use by default" box ticked, answered by the given button. */
    private DemoPlayer answerResume(DialogAction action) throws Exception {
        // With a 1500 ms position on record, the start from the list shows the dialog, and the
        // player waits unstarted until the dialog is answered.
        save(first, 1500);
        DemoPlayer activity = PlayerRig.startFromList(
                new ArrayList<>(Arrays.asList(PlayerRig.item(first))), first.getAbsolutePath()).get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.player.getPlayWhenReady());
        // The box is taken as the custom view's second child, so this cast depends on the dialog
        // layout's child order.
        AppCompatCheckBox useByDefault = (AppCompatCheckBox) ((ViewGroup) dialog.getCustomView()).getChildAt(1);
        // With the box ticked, the answer is stored as the new default option, which the callers
        // check.
        useByDefault.setChecked(true);
        dialog.getActionButton(action).performClick();
        return activity;
    }

    @Test
    public void resumeDialogResumeSeeksToSavedPosition() throws Exception {
        DemoPlayer activity = answerResume(DialogAction.POSITIVE);

        assertEquals(1500, activity.player.getCurrentPosition());
        assertTrue(activity.player.getPlayWhenReady());
        // A ticked Resume stores option 0.
        assertEquals(0, PreferenceManager.getResumeOptions());
    }

    @Test
    public void resumeOptions() throws Exception {
        DemoPlayer activity = answerResume(DialogAction.NEGATIVE);
        assertEquals(0, activity.player.getCurrentPosition());
        assertTrue(activity.player.getPlayWhenReady());
        // A ticked negative answer stores option 1, the start-over choice.
        assertEquals(1, PreferenceManager.getResumeOptions());

        // Option 1 starts over and option 0 resumes, neither asking.
        MaterialDialog asked = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Reuses the list the first start left in DemoPlayer.playlist.
        Intent intent = PlayerRig.listIntent(DemoPlayer.playlist, first.getAbsolutePath());
        // create runs only onCreate, and that is already enough to settle the start position here.
        assertEquals(0, PlayerRig.create(intent).player.getCurrentPosition());
        PreferenceManager.setResumeOptions(0);
        activity = PlayerRig.create(intent);
        assertEquals(1500, activity.player.getCurrentPosition());
        assertTrue(activity.player.getPlayWhenReady());
        assertTrue(asked == ShadowDialog.getLatestDialog());
    }

    @Test
    public void destroyedPlayerStoresPositionUnlessAtEnd() throws Exception {
        ActivityController<DemoPlayer> controller = PlayerRig.startFromList(
                new ArrayList<>(Arrays.asList(PlayerRig.item(first), PlayerRig.item(second))), first.getAbsolutePath());
        DemoPlayer activity = controller.get();
        PlayerRig.untilReady(activity);
        // Pausing keeps the position at 1200 until destroy.
        activity.player.setPlayWhenReady(false);
        activity.player.seekTo(1200);
        // Driving the lifecycle down to destroy is what stores the position read back below.
        controller.pause().stop().destroy();
        assertEquals(1200, PreferenceManager.getRecentVideo(first.getAbsolutePath()).size);

        controller = PlayerRig.startFromList(DemoPlayer.playlist, second.getAbsolutePath());
        DemoPlayer ended = controller.get();
        PlayerRig.untilReady(ended);
        // Seeking to the duration and waiting for STATE_ENDED puts the clip at its end before
        // destroy, and after that no record for it remains.
        ended.player.seekTo(ended.player.getDuration());
        PlayerRig.runUntil(() -> ended.player.getPlaybackState() == Player.STATE_ENDED);
        controller.pause().stop().destroy();
        assertNull(PreferenceManager.getRecentVideo(second.getAbsolutePath()));
    }
}
