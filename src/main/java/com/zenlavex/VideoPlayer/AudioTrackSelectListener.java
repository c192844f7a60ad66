/*
 * Single-choice callback for the audio track dialog that DemoPlayer opens from its menu. It only
 * lets a tapped row become checked, and DemoPlayer's OK handler applies the choice.
 */
package com.zenlavex.VideoPlayer;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

final class AudioTrackSelectListener implements MaterialDialog.ListCallbackSingleChoice {
    final DemoPlayer context;

    AudioTrackSelectListener(DemoPlayer videoPlayerActivity) {
        this.context = videoPlayerActivity;
    }

    /**
     * Returning true lets the tapped row become the checked one.
     */
    @Override
    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        return true;
    }
}
