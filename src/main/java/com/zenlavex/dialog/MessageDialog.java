package com.zenlavex.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.b;

public final class MessageDialog {
	private b dialog;
	Activity activity;

	public MessageDialog(Activity activity) {
		this.activity = activity;
	}

	public final void showMessage(String title, String message) {
		// A second call is ignored while the earlier dialog is still showing, so dialogs never
		// stack.
		if (dialog != null) {
			if (dialog.isShowing()) {
				return;
			}
		}
		final boolean finish = false;
		b.a_2 builder = new b.a_2(activity);
		builder.a(title);
		builder.b(message);
		builder.a("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (finish) {
					activity.finish();
				}
			}

		});
		dialog = builder.a();
		// The dialog is built and stored even when the activity is finishing, but it is only shown
		// otherwise.
		if (!activity.isFinishing()) {
			dialog.show();
		}
	}
}
