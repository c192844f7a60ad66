/*
 * Binds download tasks into RecyclerView rows that show each one's progress. Each bind sets the
 * title, a 0 to 100 bar from dlPercent, a "finished / total" size line with the percent, and a
 * Glide thumbnail loaded from the task's url. It then picks, from downloadState, which of the
 * state and progress texts is visible. The list is kept by reference, so rows show the caller's
 * current tasks once the adapter is notified.
 */
package com.zenlavex.downloads;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.download_feature.DownloadObserver;

import java.util.ArrayList;

public final class InProgressDownloadsAdapter extends RecyclerView.Adapter {
    /**
     * Public and stored as passed, so the caller's list and this field are the same object.
     */
    public ArrayList<DownloadTask> items;
    private Context context;
    public DownloadObserver observer;
    public DownloadStateListener listener;

    public final class InProgressViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView nameText, stateText, progressText;
        private ProgressBar progressBar;

        public InProgressViewHolder(View itemView) {
            super(itemView);
            this.nameText = (TextView) itemView.findViewById(R.id.downloadVideoName);
            this.stateText = (TextView) itemView.findViewById(R.id.tv_state);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.downloadProgressBar);
            this.progressText = (TextView) itemView.findViewById(R.id.downloadProgressText);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            itemView.setTag(itemView);
        }
    }

    public InProgressDownloadsAdapter(ArrayList<DownloadTask> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_in_progress_item, parent, false));
    }

    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        InProgressViewHolder viewHolder = (InProgressViewHolder) holder;
        // With a maximum of 100, dlPercent is read directly as a percentage.
        viewHolder.progressBar.setMax(100);
        DownloadTask item = items.get(position);
        viewHolder.nameText.setText(item.title);
        // Set on every bind, 0 included, so a reused row never keeps another task's progress.
        viewHolder.progressBar.setProgress(item.dlPercent);
        TextView textView = viewHolder.progressText;
        // "finished / total" with each size in KB below one megabyte, otherwise in MB
        StringBuilder sizeBuilder = new StringBuilder(50);
        // For example, finishedSize 3145728, totalSize 10485760 and dlPercent 30 give "3.00 MB /
        // 10.00 MB  30%", with two spaces because the total part already ends in one.
        float finishedKb = item.finishedSize / 1024.0F;
        float finishedMb = finishedKb / 1024.0F;
        if (finishedMb < 1.0F) {
            sizeBuilder.append(String.format("%1$.2f KB / ", Float.valueOf(finishedKb)));
        } else {
            sizeBuilder.append(String.format("%1$.2f MB / ", Float.valueOf(finishedMb)));
        }
        float totalKb = item.totalSize / 1024.0F;
        float totalMb = totalKb / 1024.0F;
        if (totalMb < 1.0F) {
            sizeBuilder.append(String.format("%1$.2f KB ", Float.valueOf(totalKb)));
        } else {
            sizeBuilder.append(String.format("%1$.2f MB ", Float.valueOf(totalMb)));
        }
        // The percent shown is dlPercent itself, not recomputed from the two sizes.
        textView.setText(new StringBuilder().append(sizeBuilder.toString()).append(" ").append(item.dlPercent).append("%").toString());
        Log.e("TAG", "onBindViewHolder: " + this.items.get(position).url);
        // The task's url, not a local file, is handed to Glide as the image source.
        Glide.with(this.context).load(this.items.get(position).url).into(viewHolder.thumbnail);
        // INITIALIZE shows the state text and hides the progress text, and every other listed
        // state does the reverse. Only DOWNLOADING and FINISHED set the bar to determinate, and
        // FINISHED also fills it to 100 whatever dlPercent says.
        switch (this.items.get(position).downloadState) {
            case INITIALIZE:
                // 0 is View.VISIBLE and 8 is View.GONE.
                viewHolder.stateText.setVisibility(0);
                viewHolder.progressText.setVisibility(8);
                return;
            case DOWNLOADING:
                viewHolder.stateText.setVisibility(8);
                viewHolder.progressText.setVisibility(0);
                viewHolder.progressBar.setIndeterminate(false);
                return;
            case FINISHED:
                viewHolder.stateText.setVisibility(8);
                viewHolder.progressText.setVisibility(0);
                viewHolder.progressBar.setProgress(100);
                viewHolder.progressBar.setIndeterminate(false);
                return;
            case PAUSE:
                viewHolder.stateText.setVisibility(8);
                viewHolder.progressText.setVisibility(0);
                return;
            case FAILED:
                viewHolder.stateText.setVisibility(8);
                viewHolder.progressText.setVisibility(0);
                return;
            default:
                return;
        }
    }
}
