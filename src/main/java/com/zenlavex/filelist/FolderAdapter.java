/*
 * Binds folder entries (VideoItem objects) to RecyclerView rows and supports a multi-select mode
 * driven by a support ActionMode. A long press starts the action mode and marks that row. Later
 * taps toggle rows while the mode is active, or else report the folder to folderClickListener. The
 * Delete action gathers the videos of each selected folder through VideoLoader and passes them to
 * MediaUtils for deletion. Ending the mode clears every selection flag and the count. Each row's
 * popup menu offers the same deletion for a single folder.
 */
package com.zenlavex.filelist;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.dialog.MessageDialog;
import com.zenlavex.model.VideoItem;
import com.zenlavex.utils.MediaUtils;
import com.zenlavex.utils.VideoLoader;

import java.util.ArrayList;

public final class FolderAdapter extends RecyclerView.Adapter {

    /**
     * Number of rows currently marked selected. Taps keep it in step, it is shown as the action
     * mode title, and onDestroyActionMode resets it to 0.
     */
    public int selectedCount;
    public Activity activity;
    public OnFolderClickListener folderClickListener;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is non-null only while
     * the selection mode is open.
     */
    public ActionMode actionMode;
    ArrayList<VideoItem> items;
    VideoLoader videoLister;
    public boolean selectionMode;
    private final char[] invalidFileChars = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', '.', };
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            selectionMode = true;
            menu.add("Delete");
            MenuItem deleteItem = menu.getItem(0);
            deleteItem.setIcon(R.drawable.ic_delete_white_24dp);
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            actionMode = mode;
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu was not changed, so nothing is refreshed.
            return false;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // A selected folder contributes all of its videos, loaded by its bucketId. A
            // selected folder that holds no videos adds nothing, so the alert can still appear.
            ArrayList<VideoItem> currentSelectionList = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).selected)
                    currentSelectionList.addAll(videoLister.loadVideos(items.get(i).bucketId, true));
            }
            if (currentSelectionList.size() == 0) {
                MessageDialog messageDialog = new MessageDialog(activity);
                messageDialog.showMessage("Alert", "Please select atleast one media for this action.");
            } else {
                MediaUtils.deleteSelectedFiles(activity, FolderAdapter.this, currentSelectionList);
            }
            // Finishing the mode in both branches makes onDestroyActionMode run, which clears
            // every selected flag and resets the count. Returning false reports the click as not
            // handled.
            mode.finish();
            return false;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            selectionMode = false;
            selectedCount = 0;
            actionMode = null;
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = false;
            }
            notifyDataSetChanged();
        }
    };

    public FolderAdapter(Activity activity, ArrayList<VideoItem> items, VideoLoader videoLister) {
        this.activity = activity;
        this.items = items;
        this.videoLister = videoLister;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the backing list and rebinds all rows. Selection flags are whatever the new items
     * carry.
     */
    public final void setItems(ArrayList<VideoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    // Index of the item at pos counted among the non-hidden items only
    public final int getVisibleIndex(int pos) {
        // Counts non-hidden items up to and including pos and returns that count minus one. For
        // [visible, hidden, visible] with pos 2, count reaches 2 at i = 2 and the result is 1.
        int count = 0;
        try {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).hidden) {
                    count++;
                    if (i == pos) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        // A count of 0 is returned unchanged, so the result is never negative.
        if (count > 0) {
            return count - 1;
        }
        return count;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflating against parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to RecyclerView.
        View view = inflater.inflate(R.layout.video_folderview_item, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FolderViewHolder folderHolder = (FolderViewHolder) holder;
        final VideoItem folder = items.get(position);
        // The row shows the item's resolution field as its name and its width field followed by "
        // Videos" as its count.
        folderHolder.nameText.setText(folder.resolution);
        folderHolder.countText.setText(folder.width + " Videos");

        folderHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(activity, folderHolder.menuButton);
                popupMenu.inflate(R.menu.folder_menu);
                // Share and rename from folder_menu are hidden, and the listener below acts only
                // on delete.
                popupMenu.getMenu().findItem(R.id.share).setVisible(false);
                popupMenu.getMenu().findItem(R.id.rename).setVisible(false);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                // Deletes every video that loadVideos returns for this folder's
                                // bucketId, without entering selection mode.
                                MediaUtils.deleteSelectedFiles(activity, FolderAdapter.this, videoLister.loadVideos(items.get(position).bucketId, true));
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
        folderHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                // A long press only starts selection when no selection mode is active. During
                // selection, long presses return false and are left unhandled.
                if (!selectionMode) {
                    ((AppCompatActivity) activity).startSupportActionMode(actionModeCallback);
                    items.get(position).selected = true;
                    selectedCount++;
                    // actionMode is only set after the callback's onCreateActionMode has run. Until then the
                    // title update is skipped.
                    if (actionMode != null) {
                        actionMode.setTitle(selectedCount + " Selected");
                    }
                    notifyDataSetChanged();
                    return true;
                }
                return false;
            }
        });
        folderHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (selectionMode) {
                    // Toggles the row and adjusts the count to match. For example, with 2
                    // selected, tapping a selected row clears it and the title becomes "1
                    // Selected".
                    items.get(position).selected = !items.get(position).selected;
                    if (items.get(position).selected)
                        selectedCount++;
                    else
                        selectedCount--;
                    if (actionMode != null) {
                        actionMode.setTitle(selectedCount + " Selected");
                    }
                    notifyDataSetChanged();
                } else {
                    if (folderClickListener != null) {
                        folderClickListener.onFolderClick(folder);
                    }
                }
            }
        });
        // INVISIBLE rather than GONE keeps the menu button's space, so rows do not shift when
        // selection mode starts or ends.
        if (selectionMode) {
            folderHolder.menuButton.setVisibility(View.INVISIBLE);
        } else
            folderHolder.menuButton.setVisibility(View.VISIBLE);
        // Selected rows get the trans_accent background and the rest get white. Both cases are set
        // because recycled holders keep their last color.
        if (items.get(position).selected) {
            folderHolder.container.setBackgroundColor(activity.getResources().getColor(R.color.trans_accent));
        } else
            folderHolder.container.setBackgroundColor(activity.getResources().getColor(R.color.white));
    }

    /**
     * Caches the row's views, looked up once per inflated layout.
     */
    public final class FolderViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView thumbnail;
        TextView nameText;
        TextView menuButton;
        TextView countText;

        public FolderViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.selectableLayout);
            thumbnail = view.findViewById(R.id.aspectImage);
            nameText = view.findViewById(R.id.txtVideoName);
            menuButton = view.findViewById(R.id.txtMenu);
            countText = view.findViewById(R.id.txtVideoCount);
        }
    }

    /**
     * Receives the tapped folder when a row is clicked outside selection mode.
     */
    public interface OnFolderClickListener {
        void onFolderClick(VideoItem folder);
    }
}
