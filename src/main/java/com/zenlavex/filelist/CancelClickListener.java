/*
 * Closes the rename dialog when Cancel is pressed. No file or list state changes.
 */
package com.zenlavex.filelist;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    private final VideoListAdapter adapter;

    CancelClickListener(VideoListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
