/*
 * Click handler that finishes the activity held by the given RateDialog, closing that screen.
 */
package com.zenlavex.dialog;

import android.view.View;

public final class CloseAppClickListener implements View.OnClickListener {

	final RateDialog rateDialog;

	public CloseAppClickListener(RateDialog rateDialog) {

		this.rateDialog = rateDialog;
	}

	@Override
	public void onClick(View v) {
			rateDialog.activity.finish();
	}
}
