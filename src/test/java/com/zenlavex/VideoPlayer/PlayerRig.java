/*
 * Holds the state every player test needs: decoders registered with Robolectric's codec shadows,
 * copies of one clip in the app's files folder, and a record of each DemoPlayer built so its
 * playback thread can be released. Activities start either fully through setup or through onCreate
 * only. runUntil alternates looper time with short real sleeps, because playback runs on its own
 * thread. Tests call installDecoders before starting any player and releaseAll in their teardown.
 */
package com.zenlavex.VideoPlayer;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.zenlavex.model.VideoItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Shared setup of the player tests: fake decoders, the test clip on disk, looper driving. */
final class PlayerRig {
    /**
     * A relative name, so getResourceAsStream finds it in this class's package folder,
     * com/zenlavex/VideoPlayer, the same file StartApp names by absolute path.
     */
    static final String CLIP = "two_audio.mp4";
    /**
     * Static across tests, so releaseAll must clear it after each one.
     */
    private static final ArrayList<DemoPlayer> started = new ArrayList<>();

    private PlayerRig() {
    }

    /** Registers pass-through decoders for the clip's video and audio formats. */
    static void installDecoders() {
        decoder("video/avc");
        decoder("audio/mp4a-latm");
    }

    private static void decoder(String mime) {
        // "video/avc" becomes "test.decoder.video.avc", the name that ties the codec entry to the
        // decoder behaviour registered below.
        String name = "test.decoder." + mime.replace('/', '.');
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(mime.startsWith("video") ? new int[] {COLOR_FormatYUV420Flexible} : null)
                        .build())
                .build());
        // Input and output buffers of 100,000 bytes, with a transform that copies each input
        // buffer to the output unchanged.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                (in, out) -> out.put(in)));
    }

    /** Copies the test clip into the app's files folder under the given name. */
    static File copyClip(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), name);
        try (InputStream in = PlayerRig.class.getResourceAsStream(CLIP);
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; an existing file of
            // the same name is overwritten.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    static VideoItem item(File file) {
        VideoItem item = new VideoItem();
        item.path = file.getAbsolutePath();
        item.name = file.getName();
        item.codec = file.getParent();
        return item;
    }

    /** Starts the player the way the video list does. */
    static ActivityController<DemoPlayer> startFromList(ArrayList<VideoItem> list, String path) {
        return start(listIntent(list, path));
    }

    static Intent listIntent(ArrayList<VideoItem> list, String path) {
        // The list travels through this static field rather than the intent, so it must be set
        // before the activity is built, and later starts reuse it.
        DemoPlayer.playlist = list;
        return new Intent(RuntimeEnvironment.getApplication(), DemoPlayer.class)
                .putExtra("videoPath", path).putExtra("isStream", false);
    }

    static ActivityController<DemoPlayer> start(Intent intent) {
        // setup runs the lifecycle through create, start and resume and makes the activity
        // visible.
        ActivityController<DemoPlayer> controller = Robolectric.buildActivity(DemoPlayer.class, intent).setup();
        started.add(controller.get());
        return controller;
    }

    /** Only onCreate runs, so the main looper has not yet taken any report of the playback thread. */
    static DemoPlayer create(Intent intent) {
        DemoPlayer activity = Robolectric.buildActivity(DemoPlayer.class, intent).create().get();
        started.add(activity);
        return activity;
    }

    /** Stops the playback threads of the test's players. */
    static void releaseAll() {
        for (DemoPlayer activity : started) {
            activity.player.release();
        }
        // Clearing keeps the next test from releasing these players again.
        started.clear();
    }

    /** Runs the main looper, letting the playback thread work, until the condition holds. */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 2000 rounds, about 20 s of looper time and at least 4 s of real time.
        for (int i = 0; i < 2000; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep gives the separate playback thread time to work, which looper time
            // alone does not.
            Thread.sleep(2);
        }
        throw new AssertionError("condition not reached");
    }

    static void untilReady(DemoPlayer activity) throws Exception {
        // A clip that played through in between has been ready too.
        runUntil(() -> activity.player.getPlaybackState() >= Player.STATE_READY);
    }
}
