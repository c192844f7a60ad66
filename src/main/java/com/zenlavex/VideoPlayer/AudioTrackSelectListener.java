package com.zenlavex.VideoPlayer;

import com.afollestad.materialdialogs.f;

/**
 * Single-choice callback for the audio dialog, holding the activity.
 */
final class AudioTrackSelectListener implements f.g {
    final DemoPlayer context;

    AudioTrackSelectListener(DemoPlayer videoPlayerActivity) {
        this.context = videoPlayerActivity;
    }

}
