/*
 * Opens the row's popup menu for the position captured when the row was bound. The popup is
 * anchored to that holder's more button.
 */
package com.zenlavex.filelist;

import android.view.View;

final class MoreClickListener implements View.OnClickListener {
    final int position;
    private final VideoListAdapter adapter;
    final VideoListAdapter.ItemViewHolder holder;

    MoreClickListener(VideoListAdapter adapter, VideoListAdapter.ItemViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        adapter.showPopupMenu(holder.moreButton, position);
    }
}
