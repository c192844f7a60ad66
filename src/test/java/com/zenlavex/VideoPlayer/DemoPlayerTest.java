package com.zenlavex.VideoPlayer;

import static org.junit.Assert.assertEquals;

import com.zenlavex.model.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DemoPlayerTest {
    @Before
    public void setUp() {
        PlayerRig.installDecoders();
    }

    @Test
    public void listStartPlaysTappedFile() throws Exception {
        File a = PlayerRig.copyClip("first.mp4");
        File b = PlayerRig.copyClip("second.mp4");
        ArrayList<VideoItem> list = new ArrayList<>();
        list.add(PlayerRig.item(a));
        list.add(PlayerRig.item(b));
        DemoPlayer activity = PlayerRig.startFromList(list, b.getAbsolutePath()).get();
        PlayerRig.untilReady(activity);
        assertEquals(1, activity.player.getCurrentWindowIndex());
        System.out.println("dur " + activity.player.getDuration() + " pos " + activity.player.getCurrentPosition() + " audio " + activity.audioTracks + " subs " + activity.subtitleTracks + " playing " + activity.player.isPlaying());
    }
}
