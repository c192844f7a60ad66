package com.zenlavex.VideoPlayer;

import com.afollestad.materialdialogs.f;

/**
 * Single-choice callback for the subtitle dialog, holding the activity.
 */
final class SubtitleSelectListener implements f.g {
    final DemoPlayer context;

    SubtitleSelectListener(DemoPlayer demoPlayer) {
        this.context = demoPlayer;
    }

}
