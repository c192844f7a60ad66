/*
 * Single-choice callback for the subtitle dialog that DemoPlayer opens from its menu. It only lets
 * a tapped row become checked, and DemoPlayer's OK handler applies the choice.
 */
package com.zenlavex.VideoPlayer;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

final class SubtitleSelectListener implements MaterialDialog.ListCallbackSingleChoice {
    final DemoPlayer context;

    SubtitleSelectListener(DemoPlayer demoPlayer) {
        this.context = demoPlayer;
    }

    /**
     * Returning true lets the tapped row become the checked one.
     */
    @Override
    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        return true;
    }
}
