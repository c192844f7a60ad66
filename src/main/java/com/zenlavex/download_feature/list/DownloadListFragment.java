package com.zenlavex.download_feature.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.VideoPlayer.DemoPlayer;
import com.zenlavex.ads.AdManager;
import com.zenlavex.download_feature.DownloadObserver;
import com.zenlavex.downloads.CompletedDownloadsAdapter;
import com.zenlavex.downloads.DownloadListener;
import com.zenlavex.downloads.DownloadState;
import com.zenlavex.downloads.DownloadStateListener;
import com.zenlavex.downloads.DownloadTask;
import com.zenlavex.downloads.DownloadTaskManager;
import com.zenlavex.downloads.InProgressDownloadsAdapter;
import com.zenlavex.downloads.ItemClickListener;
import com.zenlavex.model.VideoItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows either finished or unfinished download tasks, picked by showCompletedList. The layout
 * holds both lists and one of them is always hidden, as is the layout's tab header.
 */
@SuppressLint("ValidFragment")
public final class DownloadListFragment extends Fragment implements DownloadObserver,
																													 DownloadStateListener,
                                                           ItemClickListener {
	RecyclerView downloadingList, downloadedList;
	InProgressDownloadsAdapter downloadingAdapter;
	CompletedDownloadsAdapter downloadedAdapter;
	ArrayList<DownloadTask> downloadingItems, downloadedItems;
	boolean showCompletedList = false;
	private View rootView;
	private Activity activity;
	LinearLayout noDataLayout;
	TextView noDataText;
	ImageView noDataImage;
	// This fragment's listener for each task it follows.
	private final HashMap<DownloadTask, DownloadListener> listeners = new HashMap<>();

	/**
	 * Used when the system rebuilds a saved page; the list choice comes back from the arguments
	 * and the activity from onAttach.
	 */
	public DownloadListFragment() {
	}

	/**
	 * The activity passed here is used for every manager, adapter and UI-thread call. The list
	 * choice is also kept in the arguments, which outlive this instance.
	 */
	@SuppressLint("ValidFragment")
	public DownloadListFragment(Activity activity, boolean showCompletedList) {
		this.activity = activity;
		this.showCompletedList = showCompletedList;
		Bundle arguments = new Bundle();
		arguments.putBoolean("showCompletedList", showCompletedList);
		setArguments(arguments);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Builds both adapters from the task manager's current lists. Only the list matching
		// showCompletedList is made visible.
		rootView = inflater.inflate(R.layout.activity_download_list, container, false);
		// Only DownloadListActivity wires the header's tabs; here the pager's tabs pick the list.
		rootView.findViewById(R.id.tabHeader).setVisibility(View.GONE);

		noDataLayout = (LinearLayout) rootView.findViewById(R.id.noDataLayout);
		noDataText = (TextView) rootView.findViewById(R.id.txtNoDownload);
		noDataImage = (ImageView) rootView.findViewById(R.id.imgNoData);

		downloadingList = (RecyclerView) rootView.findViewById(R.id.downloadingList);
		downloadedList = (RecyclerView) rootView.findViewById(R.id.downloadedList);

		// Get finished tasks for display
		downloadedItems = DownloadTaskManager.getInstance(activity).getFinishedTasks();
		downloadedAdapter = new CompletedDownloadsAdapter(downloadedItems, activity, noDataLayout);
		downloadedList.setLayoutManager((new LinearLayoutManager(activity)));
		downloadedAdapter.listener = this;
		downloadedList.setAdapter(downloadedAdapter);

		// Get unfinished tasks for display
		downloadingItems = DownloadTaskManager.getInstance(activity).getUnfinishedTasks();
		downloadingAdapter = new InProgressDownloadsAdapter(downloadingItems, activity);
		downloadingList.setLayoutManager((new LinearLayoutManager(activity)));

		downloadingAdapter.listener = this;
		downloadingList.setAdapter(downloadingAdapter);
		downloadingList.setHasFixedSize(true);

		// The shared empty-state layout changes its text and icon to match whichever list is
		// shown, and appears only when that list has no items.
		if (showCompletedList) {
			downloadedList.setVisibility(View.VISIBLE);
			downloadingList.setVisibility(View.GONE);

			if (downloadedItems.size() == 0) {
				noDataLayout.setVisibility(View.VISIBLE);
				noDataText.setText("No videos are there in download list.");
				noDataImage.setImageResource(R.drawable.icn_cloud);
			} else {
				noDataLayout.setVisibility(View.GONE);
			}
		} else {
			downloadedList.setVisibility(View.GONE);
			downloadingList.setVisibility(View.VISIBLE);
			if (downloadingItems.size() == 0) {
				noDataLayout.setVisibility(View.VISIBLE);
				noDataText.setText("No videos in progress.");
				noDataImage.setImageResource(R.drawable.icn_completed);
			} else {
				noDataLayout.setVisibility(View.GONE);
			}
		}
		// Every pass gives each unfinished task a new ItemDownloadListener in place of this fragment's
		// earlier one. This loop, onResume() and setUserVisibleHint(true) each run it.
		for (DownloadTask unfinishedDownloadItem: downloadingItems) {
			if (!unfinishedDownloadItem.downloadState.equals(DownloadState.FINISHED)) {
				Log.d("TAG","add listener");
				attachListener(unfinishedDownloadItem);
			}
		}


		FrameLayout adsContainer = (FrameLayout) rootView.findViewById(R.id.adContainer);
		AdManager.getInstance(getActivity()).loadNativeAd(adsContainer, R.layout.native_app_install_dialog);
		return rootView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setUserVisibleHint(final boolean visible) {
		super.setUserVisibleHint(visible);
		// On visible, both task lists are fetched again and new adapters are built, so tasks that
		// changed state since creation move to the right list.
		if (visible)
		{
			try {
				downloadedItems = new ArrayList<>();
				downloadingItems = new ArrayList<>();
				// rootView must already exist. If this runs before the view is built, the
				// NullPointerException is caught and printed, and both item lists are left empty.
				downloadingList = (RecyclerView) rootView.findViewById(R.id.downloadingList);
				downloadedList = (RecyclerView) rootView.findViewById(R.id.downloadedList);
				// Get finished tasks for display
				downloadedItems = DownloadTaskManager.getInstance(activity).getFinishedTasks();
				System.out.println(">>>>> list size::::" + downloadedItems.size());
				downloadedAdapter = new CompletedDownloadsAdapter(downloadedItems, activity,
						noDataLayout);

				downloadedList.setLayoutManager((new LinearLayoutManager(activity)));
				downloadedAdapter.listener = this;
				downloadedAdapter.notifyDataSetChanged();
				downloadedList.setAdapter(downloadedAdapter);
				downloadedList.setHasFixedSize(true);

				// Get unfinished tasks for display
				downloadingItems = DownloadTaskManager.getInstance(activity).getUnfinishedTasks();
				downloadingAdapter = new InProgressDownloadsAdapter(downloadingItems, activity);
				downloadingList.setLayoutManager((new LinearLayoutManager(activity)));

				downloadingAdapter.listener = this;
				// Only this path sets observer on the in-progress adapter; the initial
				// build does not.
				downloadingAdapter.observer = this;
				downloadingAdapter.notifyDataSetChanged();
				downloadingList.setAdapter(downloadingAdapter);
				downloadingList.setHasFixedSize(true);

				if (showCompletedList) {
					downloadedList.setVisibility(View.VISIBLE);
					downloadingList.setVisibility(View.GONE);

					if (downloadedItems.size() == 0) {
						noDataLayout.setVisibility(View.VISIBLE);
						noDataText.setText("No videos are there in download list.");
						noDataImage.setImageResource(R.drawable.icn_cloud);
					} else {
						noDataLayout.setVisibility(View.GONE);
					}
				} else {
					downloadedList.setVisibility(View.GONE);
					downloadingList.setVisibility(View.VISIBLE);
					if (downloadingItems.size() == 0) {
						noDataLayout.setVisibility(View.VISIBLE);
						noDataText.setText("No videos in progress.");
						noDataImage.setImageResource(R.drawable.icn_completed);
					} else {
						noDataLayout.setVisibility(View.GONE);
					}
				}

				for (DownloadTask unfinishedDownloadItem : downloadingItems) {
					if (! unfinishedDownloadItem.downloadState.equals( DownloadState.FINISHED)) {
						Log.d("TAG","add listener");
						attachListener(unfinishedDownloadItem);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onResume() {
		// Replaces the progress listeners whenever this runs, using the lists from the last
		// build.
		super.onResume();

		// Attach progress listeners for unfinished downloads.
		for (DownloadTask unfinishedDownloadItem : downloadingItems) {
			if (!unfinishedDownloadItem.downloadState.equals(DownloadState.FINISHED)) {
				Log.d("TAG","add listener");
				attachListener(unfinishedDownloadItem);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onAttach(final Context context) {
		super.onAttach(context);
		// Keeps the activity given to the constructor. The context, cast to Activity, is used only
		// when none was given.
		if (activity == null) {
			activity = (Activity)context;
		}
		if (getArguments() != null) {
			showCompletedList = getArguments().getBoolean("showCompletedList");
		}
	}

	/**
	 * Each call registers a fresh listener for the task with the shared DownloadTaskManager and
	 * removes the one this fragment registered for it before.
	 */
	private void attachListener(final DownloadTask downloadTask) {
		final DownloadListener downloadListener = new ItemDownloadListener(downloadTask);
		// Attaching the downloadListener to the DownloadManager
		DownloadTaskManager.getInstance(activity).addListener(downloadTask, downloadListener);
		DownloadListener earlier = listeners.put(downloadTask, downloadListener);
		if (earlier != null) DownloadTaskManager.getInstance(activity).listenerMap.get(downloadTask).remove(earlier);
	}

	/**
	 * Listener for handling download callback.
	 */
	final class ItemDownloadListener implements DownloadListener {
		/**
		 * Task state is written on the calling thread. Adapter refreshes are posted through
		 * runOnUiThread because RecyclerView must be touched on the UI thread, so activity must be
		 * non-null.
		 */
		DownloadTask item;

		/**
		 * Constructor for downloading item.
		 * @param item Download task
		 */
		public ItemDownloadListener(final DownloadTask item) {
			this.item = item;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onFinish() {
			// The task is marked finished and moves from downloadingItems to the completed adapter,
			// unless a rebuild since then has already left it out of downloadingItems.
			item.downloadState = DownloadState.FINISHED;
			item.finishedSize = item.finishedSize;
			item.dlPercent = 100;
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					if (downloadingItems.remove(item)) {
						downloadedAdapter.addItem(item);
					}
					downloadingAdapter.notifyDataSetChanged();
					downloadedAdapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onInitialize() {
			item.downloadState = DownloadState.INITIALIZE;
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					downloadingAdapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onPause() {
			item.downloadState = DownloadState.PAUSE;
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					downloadingAdapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onStop() {
			// A stopped download is shown with the same PAUSE state as a paused one.
			item.downloadState = DownloadState.PAUSE;
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					downloadingAdapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onFail() {
			item.downloadState = DownloadState.FAILED;
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					downloadingAdapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onProgress(final long finishedSize, final long totalSize, final int speed) {
			Log.e("TAG", "onDownloadProgress: " + finishedSize + " >> " + totalSize + "  >> " + speed);
			item.downloadState = DownloadState.DOWNLOADING;
			item.finishedSize = finishedSize;
			item.totalSize = totalSize;
			// Multiplies before dividing so integer division keeps precision: 250 of 1000 bytes
			// gives 250*100/1000 = 25.
			item.dlPercent = (int) (finishedSize * 100 / totalSize);
			item.speed = speed;
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					downloadingAdapter.notifyDataSetChanged();
				}
			});
		}
	}

  @Override
  public final void onItemClick(int position) {

		// position indexes downloadedItems. The path is downloadDir joined to the file name with
		// "/".
		String filePath = DownloadTaskManager.downloadDir + "/" + downloadedItems.get(position).fileName;

		ArrayList<VideoItem> videoArray = new ArrayList<>();
		DownloadTask task = downloadedItems.get(position);
		String videoPath = DownloadTaskManager.downloadDir + "/" + task.fileName;
		VideoItem videoItem = new VideoItem();
		videoItem.path = videoPath;
		videoItem.name = task.fileName;
		videoItem.size = task.totalSize;
		videoArray.add(videoItem);

		// The static playlist must be set before startActivity so the player finds this single
		// item when it opens.
		DemoPlayer.playlist = videoArray;

		Intent intent = new Intent(activity, DemoPlayer.class);
		intent.putExtra("videoPath", filePath);
		intent.putExtra("isStream", false);
		activity.startActivity(intent);
  }
}
