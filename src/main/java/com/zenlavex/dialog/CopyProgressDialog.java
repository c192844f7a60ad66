/*
 * Shows a non-cancelable progress window for a file operation and updates it from progress
 * callbacks. On construction it puts its listener into DeleteConfirmDialog's static
 * progressListener, so the instance built last receives the progress that DeleteConfirmDialog
 * forwards. The caller shows the dialog, and either the final callback or the cancel button closes
 * it.
 */
package com.zenlavex.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hd.video.hddownloader.freevideodownloader.R;

import java.io.File;

public final class CopyProgressDialog {
	android.app.Dialog dialog;
	Activity activity;
	private Button cancel;
	TextView currentItemText, progressCountText, itemNameText, itemCountText, fromPathText;
	private TextView totalSizeText;
	ProgressBar progressBar;

	public CopyProgressDialog(Activity activity, String title) {
		this.activity = activity;

		dialog = new android.app.Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.copy_dialog_layout);
		dialog.setTitle(title);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().windowAnimations = R.style.confirmDeleteAnimation;

		// The field initializer for fileListener runs before this constructor body, so the value
		// stored here is never null.
		DeleteConfirmDialog.progressListener = fileListener;
		itemNameText = (TextView) dialog.findViewById(R.id.copy_item_name);
		itemCountText = (TextView) dialog.findViewById(R.id.total_item);
		totalSizeText = (TextView) dialog.findViewById(R.id.total_size);
		fromPathText = (TextView) dialog.findViewById(R.id.from_path);
		currentItemText = (TextView) dialog.findViewById(R.id.current_progress_item);
		progressCountText = (TextView) dialog.findViewById(R.id.total_progress_count);
		progressBar = (ProgressBar) dialog.findViewById(R.id.copy_progressbar);
		cancel = (Button) dialog.findViewById(R.id.dialog_cancel);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissIfShowing();
			}
		});

	}

	DeleteConfirmDialog.FileProgressListener fileListener = new DeleteConfirmDialog.FileProgressListener() {
		@Override
		public void onProgress(File item, int total, int current, boolean isDeleteDone) {
			if (isDeleteDone) {
				dismissIfShowing();
			} else {

				// Progress calls with a null item leave the views as they were.
				if (item != null) {

					itemNameText.setText(item.getName()+"");
					itemCountText.setText(total + " item(s)");
					fromPathText.setText(item.getPath()+"");
					currentItemText.setText(item.getName()+"");
					progressCountText.setText(current + "/" + total);
					// Integer percent of items done: current 3 of total 4 gives 300 / 4 = 75, and
					// a total of 0 gives 0 instead of dividing by zero.
					int persentage = total > 0 ? (current * 100) / total : 0;

					progressBar.setProgress(persentage);
				}

			}
		}
	};

	public final void dismissIfShowing() {
		// Does nothing while the activity is finishing or the dialog is hidden, and swallows any
		// exception from dismissing.
		try {
			if (!activity.isFinishing()) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		} catch (Exception e) {
			return;
		}
	}
}
