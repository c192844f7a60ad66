/*
 * Holds the dialog and activity shared by the rate dialog's click listeners.
 */
package com.zenlavex.dialog;

import android.app.Activity;
import android.app.Dialog;

public final class RateDialog {
	public Dialog dialog;
	public Activity activity;

	public RateDialog(Activity activity) {
		this.activity = activity;
	}
}
