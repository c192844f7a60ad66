/*
 * Asks the user to confirm deleting a list of paths and checks write access to the folder of the
 * first path. It then either asks for storage access or starts a file operation with a progress
 * window. confirmDelete builds the dialog and wires its buttons, and the optional
 * DeleteActionListener hears of dismissal, cancel and completion. Progress goes through the static
 * progressListener, which CopyProgressDialog fills when it is built.
 */
package com.zenlavex.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.files.FileAccessHelper;
import com.zenlavex.files.FileMover;
import com.zenlavex.files.FileOperationTask;

import java.io.File;
import java.util.ArrayList;

public final class DeleteConfirmDialog {
	Activity activity;
	android.app.Dialog dialog;
	public DeleteActionListener listener;
	/**
	 * Static, so shared by all instances; it holds the listener of the last CopyProgressDialog
	 * built, or null before any.
	 */
	static FileProgressListener progressListener;

	public DeleteConfirmDialog(Activity activity) {
		this.activity = activity;
	}

	public final void confirmDelete(final ArrayList<String> paths) {
		dialog = new android.app.Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.delete_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().windowAnimations = R.style.confirmDeleteAnimation;
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.show();
		// Fires on every dismissal, including the one after Remove is handled, so onDismissed
		// follows both delete and cancel.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null) {
					listener.onDismissed();
				}
			}
		});
		Button cancel = (Button) dialog.findViewById(R.id.cancel);

		Button remove = (Button) dialog.findViewById(R.id.remove);

		remove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty list does nothing and leaves the dialog open.
				if (paths.size() > 0) {
					try {
						FileAccessHelper fileAccessHelper=new FileAccessHelper(activity);
						// Only the parent folder of the first path is checked.
						File file=new File(paths.get(0)).getParentFile();
						Activity activity= DeleteConfirmDialog.this.activity;
						boolean isLollipopAbove=Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

						boolean isOnExternalStorage=FileMover.isOnExternalStorage(file,activity);
						// 0: no access check possible, 1: writable, 2: access has to be granted first
						int accessState;
						if(isLollipopAbove && isOnExternalStorage)
						{
							// A missing folder or a path that is not a directory skips the check
							// and goes on with state 0.
							if(!file.exists() || !file.isDirectory()) {
								accessState = 0;
							}
							else if(!FileMover.hasWriteAccess(file,activity))
							{
								String path=file.getPath();

								MaterialDialog.Builder builder = new MaterialDialog.Builder(fileAccessHelper.context);
								builder.theme(Theme.DARK);
								builder.title(R.string.needsaccess);
								LayoutInflater inflater = (LayoutInflater) fileAccessHelper.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View convertView = inflater.inflate(R.layout.lexadrawer, null);
								builder.customView(convertView, true);
								TextView descriptionText = (TextView) convertView.findViewById(R.id.description);
								descriptionText.setText(fileAccessHelper.context.getResources().getString(R.string.needsaccesssummary) + path + fileAccessHelper.context.getResources().getString(R.string.needsaccesssummary1));
								ImageView sdImage = (ImageView) convertView.findViewById(R.id.icon);
								sdImage.setImageResource(R.drawable.sd_operate_step);
								builder.positiveText(R.string.open);
								builder.negativeText(android.R.string.cancel);
								builder.positiveColor(Color.parseColor("#039BE5"));
								builder.negativeColor(Color.parseColor("#039BE5"));

								builder.callback(new FileAccessHelper.OpenDocumentTreeCallback(fileAccessHelper));
								MaterialDialog materialDialog = builder.build();
								materialDialog.show();

								accessState = 2;
							}
							else
							{
								accessState = 1;
							}
						}
						else if((Build.VERSION.SDK_INT!=Build.VERSION_CODES.KITKAT || !FileMover.isOnExternalStorage(file,activity))
								&& !FileMover.isWritable(new File(file,"DummyFile")))
						{
							// Off the Lollipop external-storage path, the state is 0 when a dummy
							// file in the folder is not writable, except on KitKat external
							// storage, which always gets 1.
							accessState = 0;
						}
						else
						{
							accessState = 1;
						}

						if(accessState == 2)
						{
							// State 2 deletes nothing; only a toast appears beside the access
							// prompt.
							Toast.makeText(DeleteConfirmDialog.this.activity,"Please give a permission for file operation",Toast.LENGTH_SHORT).show();
						}
						else if(accessState == 1 || accessState == 0)
						{
							// Built before the task so that its constructor has already set
							// progressListener before any progress is forwarded; states 0 and 1
							// both proceed.
							CopyProgressDialog dialog = new CopyProgressDialog(DeleteConfirmDialog.this.activity, "Deleting Files");
							new FileOperationTask(DeleteConfirmDialog.this.activity, paths, new FileOperationTask.FileOperationListener() {

								@Override
								public void onFileDeleted(File item, int total, int current, boolean isDeleteDone) {
									if (progressListener != null) {
										progressListener.onProgress(item, total, current, isDeleteDone);
									}
									// The final callback reaches onDeleted after the progress
									// window has already been told to close.
									if (isDeleteDone) {
										if (listener != null) {
											listener.onDeleted();
										}

									}
								}
							});
							if (!dialog.activity.isFinishing()) {
								if (!dialog.dialog.isShowing()) {
									dialog.dialog.show();
								}
							}
						}

						// Runs for every state, including 2, so the confirm dialog closes once the
						// access prompt is up; an earlier exception skips it and leaves the dialog
						// open.
						DeleteConfirmDialog.this.dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel both dismisses, which triggers onDismissed, and reports onCancelled.
				dialog.dismiss();
				if (listener != null) {
					listener.onCancelled();
				}
			}
		});
	}

	public interface DeleteActionListener {
		public void onDismissed();

		public void onCancelled();

		public void onDeleted();

	}

	/**
	 * Receives each deletion step's file, the total and current counts, and whether the run is
	 * done.
	 */
	public interface FileProgressListener {
		public void onProgress(File item, int total, int current, boolean isDeleteDone);
	}

}
