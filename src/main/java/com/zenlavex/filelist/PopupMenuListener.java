/*
 * Carries out the share, delete and rename entries of a row's popup menu for the position captured
 * at bind time. Share builds a URI for the video file and opens a share chooser. Delete flags just
 * that item as selected and passes the list to MediaUtils.deleteSelectedFiles. Rename opens the
 * adapter's rename dialog.
 */
package com.zenlavex.filelist;

import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.utils.MediaUtils;

import java.io.File;

final class PopupMenuListener implements PopupMenu.OnMenuItemClickListener {
    final int position;

    private final VideoListAdapter adapter;
    PopupMenuListener(VideoListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public final boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                File file = new File(adapter.items.get(position).path);
                Uri uri;
                // From API 24, exposing a raw file URI to another app throws, so a FileProvider
                // URI with the authority package name plus ".provider" is used instead. That
                // authority must match a declared provider.
                if (Build.VERSION.SDK_INT >= 24)
                {
                    uri = FileProvider.getUriForFile(adapter.activity, adapter.activity.getPackageName() + ".provider", file);

                }
                else
                {
                    uri = Uri.fromFile(file);
                }

                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(adapter.activity).setStream(uri).setType("video/*");
                builder.setChooserTitle("Share video...");
                builder.startChooser();
                break;
            case R.id.delete:
                // Reuses the multi-select delete path by marking only this item.
                adapter.items.get(position).selected = true;
                MediaUtils.deleteSelectedFiles(adapter.activity, adapter, adapter.items);
                break;
            case R.id.rename:
                adapter.showRenameDialog(position);
                break;
            default:
        }
        // Returns false for every entry, reporting the click as not consumed.
        return false;
    }
}
