/*
 * Binds finished downloads from a caller-supplied DownloadTask list into RecyclerView rows, and
 * handles each row's tap, delete and share. A bind reads the video at filepath/title.mp4, when it
 * exists, for a Glide thumbnail, a modified date and an mm:ss duration, and it formats totalSize
 * as KB or MB. A tap goes to the public listener with the row position. Delete passes a one-entry
 * VideoItem list to MediaUtils.deleteSelectedFiles and installs MediaUtils.deleteCallback, which
 * drops the task from DownloadTaskManager's maps, its database rows and this list, then rebinds
 * all rows.
 */
package com.zenlavex.downloads;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.model.VideoItem;
import com.zenlavex.utils.MediaUtils;
import com.zenlavex.utils.VideoLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class CompletedDownloadsAdapter extends RecyclerView.Adapter {
    /**
     * Stored by reference, not copied, so addItem and the delete callback change the caller's own
     * list.
     */
    ArrayList<DownloadTask> items;
    private VideoLoader videoLoader;
    Activity activity;
    /**
     * This adapter only ever shows it, when a delete leaves items empty; addItem does not hide it
     * again.
     */
    LinearLayout emptyView;

    /**
     * Must be set before any row is tapped, since the click handler calls it without a null check.
     */
    public ItemClickListener listener;

    public final class CompletedViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainLayout;
        ImageView thumbnail;
        TextView durationText, nameText, sizeText, dateText;
        ImageView moreOption;

        public CompletedViewHolder(View itemView) {
            super(itemView);
            this.mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainlayout);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.videothumb);
            this.durationText = (TextView) itemView.findViewById(R.id.videoduration_text);
            this.nameText = (TextView) itemView.findViewById(R.id.videoname_text);
            this.sizeText = (TextView) itemView.findViewById(R.id.size_text);
            this.dateText = (TextView) itemView.findViewById(R.id.date_text);
            this.moreOption = (ImageView) itemView.findViewById(R.id.more_option);
            itemView.setTag(itemView);
        }
    }

    public CompletedDownloadsAdapter(ArrayList<DownloadTask> items, Activity activity, LinearLayout emptyView) {
        this.items = items;
        this.activity = activity;
        this.emptyView = emptyView;
        this.videoLoader = new VideoLoader(this.activity);
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CompletedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_completed_item, parent, false));
    }

    /**
     * Every handler set here captures position as final. Those positions match the list only while
     * each change to it is followed by a rebind, as addItem and the delete callback do with
     * notifyDataSetChanged.
     */
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CompletedViewHolder viewHolder = (CompletedViewHolder) holder;
        viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                CompletedDownloadsAdapter.this.listener.onItemClick(position);
            }
        });

        final DownloadTask item = this.items.get(position);
        // This title-based .mp4 path is read only for display; if no file is there, this bind sets
        // no thumbnail, date or duration.
        File file = new File(item.filepath + "/" + item.title + ".mp4");
        if (file.exists()) {
            // DiskCacheStrategy.NONE keeps Glide from storing this thumbnail in its disk cache;
            // centerCrop scales it to fill the view and crops the overflow.
            Glide.with(this.activity).load(file.getAbsolutePath()).apply(new com.bumptech.glide.request.RequestOptions().centerCrop().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)).into(viewHolder.thumbnail);
            // Formats the file's last-modified time as an abbreviated month, a two-digit day and a
            // four-digit year joined by underscores, in the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM_dd_yyyy");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(file.lastModified());
            viewHolder.dateText.setText(dateFormat.format(calendar.getTime()));
            viewHolder.durationText.setText(getVideoDuration(file.getAbsolutePath()));
        }
        viewHolder.nameText.setText(item.title);
        // Show the size in KB below one megabyte, otherwise in MB
        StringBuilder sizeBuilder = new StringBuilder(50);
        // For example, a totalSize of 524288 gives 512 KB and 0.5 MB, so "512.00 KB "; 1572864
        // gives 1.5 MB, so "1.50 MB ".
        float sizeKb = item.totalSize / 1024.0F;
        float sizeMb = sizeKb / 1024.0F;
        if (sizeMb < 1.0F) {
            sizeBuilder.append(String.format("%1$.2f KB ", Float.valueOf(sizeKb)));
        } else {
            sizeBuilder.append(String.format("%1$.2f MB ", Float.valueOf(sizeMb)));
        }
        viewHolder.sizeText.setText(sizeBuilder.toString());
        viewHolder.moreOption.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                PopupMenu popup = new PopupMenu(CompletedDownloadsAdapter.this.activity, v);
                popup.inflate(R.menu.folder_menu);
                // Only delete and share have cases below, so rename is hidden from this menu.
                popup.getMenu().findItem(R.id.rename).setVisible(false);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public final boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                // This local list shadows the adapter's items field, which is why
                                // the field is reached through CompletedDownloadsAdapter.this.
                                ArrayList<VideoItem> items = new ArrayList<>();
                                DownloadTask downloadTask = CompletedDownloadsAdapter.this.items.get(position);
                                // The path handed to the delete is built from
                                // DownloadTaskManager.downloadDir and fileName, not from the
                                // filepath and title used for the thumbnail.
                                String deletePath = DownloadTaskManager.downloadDir + "/" + downloadTask.fileName;
                                VideoItem videoItem = new VideoItem();
                                videoItem.path = deletePath;
                                videoItem.name = downloadTask.fileName;
                                videoItem.size = downloadTask.totalSize;
                                videoItem.selected = true;
                                items.add(videoItem);
                                MediaUtils.deleteSelectedFiles(CompletedDownloadsAdapter.this.activity, CompletedDownloadsAdapter.this, items);
                                // deleteCallback is a static field of MediaUtils, so this
                                // assignment replaces whatever callback an earlier delete
                                // installed.
                                MediaUtils.deleteCallback = new MediaUtils.DeleteCallback() {
                                    public final void onFilesDeleted(ArrayList<String> files) {
                                        DownloadTaskManager taskManager = DownloadTaskManager.getInstance(CompletedDownloadsAdapter.this.activity);
                                        DownloadTask task = (DownloadTask) CompletedDownloadsAdapter.this.items.get(position);
                                        // For a task not yet FINISHED, its listeners are told
                                        // onPause and then cleared before the task is forgotten.
                                        if (task.downloadState != DownloadState.FINISHED) {
                                            for (DownloadListener listener : taskManager.getListeners(task)) {
                                                listener.onPause();
                                            }
                                            taskManager.getListeners(task).clear();
                                        }
                                        // Removes the task from both of the manager's maps, and
                                        // deletes every row of the download table whose url equals
                                        // the task's url.
                                        taskManager.taskMap.remove(task);
                                        taskManager.listenerMap.remove(task);
                                        taskManager.dbHelper.getWritableDatabase().delete("download", "url=?", new String[]{task.url});

                                        CompletedDownloadsAdapter.this.items.remove(position);
                                        if (CompletedDownloadsAdapter.this.items.size() == 0) {
                                            CompletedDownloadsAdapter.this.emptyView.setVisibility(0);
                                        }
                                        // Rebinds every row so that the positions captured by the
                                        // handlers follow the shifted indices.
                                        CompletedDownloadsAdapter.this.notifyDataSetChanged();
                                    }
                                };
                                break;
                            case R.id.share:
                                // Shares the downloaded file itself, filepath joined to fileName.
                                DownloadTask shareTask = CompletedDownloadsAdapter.this.items.get(position);
                                File shareFile = new File(shareTask.filepath + "/" + shareTask.fileName);
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(CompletedDownloadsAdapter.this.activity, CompletedDownloadsAdapter.this.activity.getPackageName() + ".provider", shareFile);
                                } else {
                                    uri = Uri.fromFile(shareFile);
                                }
                                ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(CompletedDownloadsAdapter.this.activity).setStream(uri).setType("video/*");
                                shareBuilder.setChooserTitle("Share video...");
                                shareBuilder.startChooser();
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    public final void addItem(DownloadTask item) {
        this.items.add(item);
        notifyDataSetChanged();
    }

    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns the length as minutes and seconds, parsing the extracted metadata as milliseconds:
     * 125000 gives 2 minutes and 125 - 120 = 5 seconds, so "02:05". Minutes are not wrapped into
     * hours, so 3725000 gives "62:05". A missing value, an unreadable file or a parse failure is
     * caught and yields "".
     */
    private static String getVideoDuration(String videoPath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            String duration = mediaMetadataRetriever.extractMetadata(9);
            Log.v("time", duration);
            long timeToMilli = Long.parseLong(duration);
            return String.format("%02d:%02d", new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(timeToMilli)), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(timeToMilli) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeToMilli)))});
        } catch (Exception e) {
            return "";
        } finally {
            // Released on every path, the failed ones included.
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
            }
        }
    }
}
