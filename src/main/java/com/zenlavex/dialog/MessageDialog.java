/*
 * Shows a simple title-and-message alert with an Ok button, one at a time per instance.
 */
package com.zenlavex.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public final class MessageDialog {
	private AlertDialog dialog;
	Activity activity;

	public MessageDialog(Activity activity) {
		this.activity = activity;
	}

	public final void showMessage(String title, String message) {
		// A call while the previous alert is still showing is ignored rather than stacking a
		// second one.
		if (dialog != null) {
			if (dialog.isShowing()) {
				return;
			}
		}
		final boolean finish = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (finish) {
					activity.finish();
				}
			}

		});
		dialog = builder.create();
		// The alert is built but not shown if the activity is finishing.
		if (!activity.isFinishing()) {
			dialog.show();
		}
	}
}
