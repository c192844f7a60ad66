/*
 * Responds to a tap on a video row. In selection mode it flips that row's selected flag, keeps the
 * adapter's selectedCount in step and retitles the action mode. Otherwise it hands the whole list
 * to DemoPlayer as its playlist and starts the player on the tapped file, marked as not a stream.
 */
package com.zenlavex.filelist;

import android.content.Intent;
import android.view.View;

import com.zenlavex.VideoPlayer.DemoPlayer;
import com.zenlavex.model.VideoItem;

final class ItemClickListener implements View.OnClickListener {

    final int position;

    final VideoItem item;
    private final VideoListAdapter adapter;

    ItemClickListener(VideoListAdapter adapter, int position, VideoItem item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        if (adapter.inSelectionMode) {
            // Flags and count must change together, because the Delete action and the title both
            // rely on selectedCount.
            adapter.items.get(position).selected = !adapter.items.get(position).selected;
            if (adapter.items.get(position).selected) {
                adapter.selectedCount++;
            } else {
                adapter.selectedCount--;
            }

            if (adapter.actionMode != null)
                adapter.actionMode.setTitle(adapter.selectedCount + " Selected");
            adapter.notifyDataSetChanged();
        } else {
            // The adapter's list object itself is shared rather than copied, so later changes to
            // it are visible through DemoPlayer.playlist.
            DemoPlayer.playlist = adapter.items;
            Intent in = new Intent(adapter.activity, DemoPlayer.class);
            in.putExtra("videoPath", item.path);

            in.putExtra("isStream", false);

            adapter.activity.startActivity(in);
        }
    }
}
