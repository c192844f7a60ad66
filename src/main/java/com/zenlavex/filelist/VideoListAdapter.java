/*
 * Binds a list of VideoItem to RecyclerView rows and owns the state the row listeners share:
 * selectedCount, inSelectionMode and actionMode. Each bind creates fresh click, long-click and
 * more-button listeners. These capture the row position and read and change this adapter's fields
 * directly. A long press starts the action-mode callback, which turns selection mode on, deletes
 * through MediaUtils, and clears every flag when the mode ends. The popup menu and rename dialog
 * are built here too, with their results handled by PopupMenuListener and RenameClickListener.
 */
package com.zenlavex.filelist;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.dialog.MessageDialog;
import com.zenlavex.model.VideoItem;
import com.zenlavex.utils.MediaUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public final class VideoListAdapter extends RecyclerView.Adapter {
    public Activity activity;
    ArrayList<VideoItem> items;

    /**
     * Characters refused in a new name by containsInvalidChars. The dot is among them because the
     * rename appends the kept extension itself.
     */
    final char[] invalidChars = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', '.'};
    /**
     * Raised and lowered by the click listeners as flags change, and reset to zero when the action
     * mode is destroyed.
     */
    public int selectedCount;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is null whenever no
     * selection is running.
     */
    public android.support.v7.view.ActionMode actionMode;
    public boolean inSelectionMode;

    public VideoListAdapter(Activity activity, ArrayList<VideoItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * The listeners read items through this field, so after the swap they act on the new list.
     */
    public final void setItems(ArrayList<VideoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    // Index of the given position among the items that are not hidden.
    public final int toVisiblePosition(int position) {
        // Counts visible items up to and including position, then subtracts one. For hidden,
        // shown, shown with position 2, the count reaches 2, giving 1. If position is itself
        // hidden, the loop runs to the end and the result is the last visible index. With no
        // visible items it is 0.
        int result = 0;
        try {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).hidden) {
                    result++;
                    if (i == position) break;
                }
            }
        } catch (Exception e) { }
        return result > 0 ? result - 1 : result;
    }

    /**
     * Every row uses the same layout; viewType is not consulted.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.video_filesview_item, parent, false);
        return new ItemViewHolder(itemView);

    }

    /**
     * Looks up the row views once per inflated layout. moreButton is package-visible because
     * MoreClickListener anchors the popup to it.
     */
    final class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView moreButton;
        private RelativeLayout layout;
        private ImageView thumbnail;
        private TextView nameView;
        private TextView durationView;
        private TextView dateView;
        private TextView sizeView;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.selectableLayout);

            thumbnail = itemView.findViewById(R.id.aspectImage);
            moreButton = itemView.findViewById(R.id.more_option);

            nameView = itemView.findViewById(R.id.txtVideoName);
            durationView = itemView.findViewById(R.id.txtDuration);
            dateView = itemView.findViewById(R.id.txtDate);
            sizeView = itemView.findViewById(R.id.txtSize);
        }
    }


    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;
        VideoItem item = items.get(position);
        viewHolder.nameView.setText(item.name);
        viewHolder.durationView.setText(MediaUtils.formatDuration(item.duration));
        Glide.with(activity).load(item.path).into(viewHolder.thumbnail);


        // Items without a date show "Not Specified".
        viewHolder.dateView.setText(item.date != null ? new SimpleDateFormat("dd MMM, yyyy").format(item.date).toString() : "Not Specified");
        long size = item.size;
        String sizeText;
        // The unit comes from the base-1024 log of the size. For 1536 bytes,
        // log10(1536)/log10(1024) is about 1.06, giving group 1. Then 1536/1024 = 1.5 is shown as
        // "1.5 KB". Sizes of zero or less skip the log, which is undefined there.
        if (size <= 0L) {
            sizeText = "0 B";
        } else {
            String[] units = {"B", "KB", "MB", "GB", "TB"};
            int group = (int) (Math.log10(size) / Math.log10(1024.0));
            sizeText = new DecimalFormat("#,##0.##").format(size / Math.pow(1024.0, group)) + " " + units[group];
        }
        viewHolder.sizeView.setText(sizeText);

        // Listeners are replaced on every bind, so a recycled holder always carries the position
        // it is now showing.
        viewHolder.moreButton.setOnClickListener(new MoreClickListener(this, viewHolder, position));


        viewHolder.layout.setOnLongClickListener(new LongClickListener(this, position));

        viewHolder.layout.setOnClickListener(new ItemClickListener(this, position, item));


        // While selecting, the more button is hidden, so per-row menu actions are unavailable.
        if (inSelectionMode) {
            viewHolder.moreButton.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.moreButton.setVisibility(View.VISIBLE);
        }
        // Both branches set a colour, because a recycled holder may still carry the tint of
        // another row.
        if (items.get(position).selected) {
            viewHolder.layout.setBackgroundColor(activity.getResources().getColor(R.color.trans_accent));
        } else {
            viewHolder.layout.setBackgroundColor(activity.getResources().getColor(R.color.white));
        }
    }

    /**
     * The chosen menu entry reaches PopupMenuListener together with pos.
     */
    void showPopupMenu(View view, int pos) {
        // inflate menu
        PopupMenu popup = new PopupMenu(activity, view);
        PopupMenuListener listener = new PopupMenuListener(this, pos);

        popup.inflate(R.menu.folder_menu);
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }

    public android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // From the next redraw on, row taps toggle selection and the more buttons are hidden.
            inSelectionMode = true;
            // Delete is the only entry added, so onActionItemClicked treats any click as Delete.
            menu.add("Delete");
            MenuItem item = menu.getItem(0);
            item.setIcon(R.drawable.ic_delete_white_24dp);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // False means the menu did not need updating.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            // With nothing selected, a message is shown instead. Either way the mode is finished,
            // which runs onDestroyActionMode and clears all selection state.
            if (selectedCount == 0) {
                new MessageDialog(activity).showMessage("Alert", "Please select atleast one media for this action.");
            } else {
                MediaUtils.deleteSelectedFiles(activity, VideoListAdapter.this, items);
            }
            mode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            inSelectionMode = false;
            selectedCount = 0;
            actionMode = null;
            // Clears every item's flag, so all rows get the unselected colour on redraw.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = false;
            }
            notifyDataSetChanged();
        }
    };

    void showRenameDialog(final int position) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);

        builder.setTitle("Rename");
        final EditText editText = new EditText(activity);
        builder.setView(editText);

        // Splits at the last dot only. "a.b.mp4" gives [a.b, mp4], so "a.b" is prefilled and "mp4"
        // is kept as the extension. A name without a dot is refused.
        final String[] parts = items.get(position).name.split("\\.(?=[^.]*$)");
        // A name ending in a dot, such as "clip.", also yields one part, because split drops the
        // trailing empty string.
        if (parts == null || parts.length < 2) {
            Toast.makeText(activity, "Unable to rename this file.", Toast.LENGTH_LONG).show();
            return;
        }
        System.out.println(">>> extension:::" + parts[0] + "::" + parts[1]);
        // Only the base name is prefilled and selected, so typing replaces it while the extension
        // stays fixed.
        editText.setText(parts[0]);
        editText.selectAll();
        editText.requestFocus();
        final VideoItem item = items.get(position);
        System.out.println(">>> extension:::" + parts[1]);
        final RenameClickListener done = new RenameClickListener(this, editText, item, parts);
        // A null listener still creates the Done button, which getButton needs after show.
        builder.setPositiveButton("Done", null);

        CancelClickListener cancel = new CancelClickListener(this);
        builder.setNegativeButton("Cancel", cancel);

        // No dialog is shown for an activity that is finishing, since adding a window then can
        // throw.
        if (!activity.isFinishing()) {
            final android.support.v7.app.AlertDialog dialog = builder.show();
            // Set after show, so a click closes the dialog only through the listener's dismiss()
            // and a rejected name stays on screen with its error.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }


    /**
     * Tests each banned character by substring search; "a:b" returns true at ':'.
     */
    boolean containsInvalidChars(String name) {
        for (int i = 0; i < invalidChars.length; i++) {
            if (name.contains(String.valueOf(invalidChars[i]))) {
                return true;
            }
        }
        return false;
    }

}
