/*
 * addVideo, called from any thread, skips links already present, appends an entry and posts a
 * refresh; clear empties the list the same way. The refresh runs on the main looper, notifies the
 * list's adapter and then calls the subclass's onItemsChanged. The adapter shows each entry as a
 * check box whose state lives in the entry's selected flag, so a choice survives scrolling and
 * refreshes.
 */
package com.zenlavex.browsing_feature;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenlavex.utils.MediaUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The videos found on the browsed pages, one entry per link, and the list that shows them in the
 * found-videos window. Videos are added from the inspectors' threads; the list is told on the main
 * thread.
 */
public abstract class VideoListManager {
    final Context context;
    RecyclerView videoListView;
    /**
     * Copy-on-write, so the adapter and the duplicate check can iterate while another thread adds
     * or clears.
     */
    List<VideoEntry> videos = new CopyOnWriteArrayList<>();

    public VideoListManager(Context context, RecyclerView videoListView) {
        this.context = context;
        this.videoListView = videoListView;
        videoListView.setAdapter(new VideoListAdapter());
        videoListView.setLayoutManager(new LinearLayoutManager(context));
        videoListView.addItemDecoration(MediaUtils.createDivider(context));
        // Tells the RecyclerView that changes in the list's content do not resize the view itself.
        videoListView.setHasFixedSize(true);
    }

    abstract void onItemsChanged();

    /**
     * Synchronized so two threads adding the same link cannot both pass the duplicate check. The
     * match is exact, so one URL with two different query strings gives two entries.
     */
    final synchronized void addVideo(String size, String type, String link, String name, String page, boolean chunked, String website) {
        for (VideoEntry video : videos) {
            if (video.link.equals(link)) {
                return;
            }
        }
        VideoEntry video = new VideoEntry();
        video.size = size;
        video.type = type;
        video.link = link;
        video.name = name;
        video.page = page;
        video.chunked = chunked;
        video.website = website;
        videos.add(video);
        listChanged();
    }

    final void clear() {
        videos.clear();
        listChanged();
    }

    final int count() {
        return videos.size();
    }

    private void listChanged() {
        // Views may only be touched on the main thread, while addVideo runs on the inspectors'
        // threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (videoListView.getAdapter() != null) {
                    videoListView.getAdapter().notifyDataSetChanged();
                }
                onItemsChanged();
            }
        });
    }

    static final class VideoEntry {
        String size;
        String type;
        String link;
        String name;
        String page;
        boolean chunked;
        String website;
        boolean selected;
    }

    final class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoHolder> {

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new VideoHolder(checkBox);
        }

        @Override
        public void onBindViewHolder(VideoHolder holder, int position) {
            final VideoEntry video = videos.get(position);
            CheckBox checkBox = (CheckBox) holder.itemView;
            // A recycled holder still has the listener of the entry it showed before. Clearing it
            // keeps setChecked from writing that entry's flag.
            checkBox.setOnCheckedChangeListener(null);
            // E.g. name "Clip", type "mp4" and size "2048" give "Clip.mp4 (2048 bytes)". With no
            // size, the part in brackets is left out.
            checkBox.setText(video.name + "." + video.type + (video.size != null ? " (" + video.size + " bytes)" : ""));
            checkBox.setChecked(video.selected);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    video.selected = isChecked;
                }
            });
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        final class VideoHolder extends RecyclerView.ViewHolder {
            VideoHolder(CheckBox itemView) {
                super(itemView);
            }
        }
    }
}
