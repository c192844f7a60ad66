/*
 * Starts multi-select on a long press. When not already selecting, it begins the action mode,
 * marks and counts the pressed row, and redraws the list. During selection it returns false,
 * leaving the press unconsumed.
 */
package com.zenlavex.filelist;

import android.view.View;

final class LongClickListener implements View.OnLongClickListener {
    final int position;
    private final VideoListAdapter adapter;

    LongClickListener(VideoListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View v) {
        if (!adapter.inSelectionMode) {
            ((android.support.v7.app.AppCompatActivity) adapter.activity).startSupportActionMode(adapter.actionModeCallback);
            adapter.items.get(position).selected = true;
            adapter.selectedCount++;
            // actionMode is assigned by the callback's onCreateActionMode when the mode starts.
            // The null check covers a mode that did not start.
            if (adapter.actionMode != null) {
                adapter.actionMode.setTitle(adapter.selectedCount + " Selected");
            }
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }
}
