package com.zenlavex.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zenlavex.utils.PreferenceManager;

public final class PlayStoreClickListener implements View.OnClickListener {

	final RateDialog rateDialog;

	public PlayStoreClickListener(RateDialog rateDialog) {

		this.rateDialog = rateDialog;
	}

	@Override
	public void onClick(View v) {
		// Dismisses before the try block, so setRated runs only if starting the store link did
		// not throw.
		rateDialog.dialog.dismiss();
		try {
			String rateUrl = "https://play.google.com/store/apps/details?id=" + rateDialog.activity.getPackageName();
			Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW);
			myAppLinkToMarket.setData(Uri.parse(rateUrl));
			rateDialog.activity.startActivity(myAppLinkToMarket);
			PreferenceManager.setRated();
		} catch (Exception e) {
		}
	}
}
