/*
 * Pops up an alert with a text field prefilled with the current name, and hands the typed name to
 * a subclass when OK is pressed. Subclasses supply onNameEntered, and also onDismiss from the
 * implemented listener interface.
 */
package com.zenlavex.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.hd.video.hddownloader.freevideodownloader.R;
import com.zenlavex.utils.MediaUtils;

public abstract class RenameDialog implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {
	private EditText input;
	private AlertDialog dialog;
	private Context context;

	protected RenameDialog(Context context, String text) {
		this.context = context;
		input = new EditText(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		input.setLayoutParams(lp);
		input.setText(text);
		// Selecting all the prefilled text lets typing replace the old name at once.
		input.selectAll();
		input.setTextColor(context.getResources().getColor(R.color.white));
		dialog = new AlertDialog.Builder(context).setView(input)
				.setMessage("Type new name:")
				.setPositiveButton("OK", this)
				.setNegativeButton("CANCEL", this).create();
		dialog.show();

	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Hides the keyboard for both buttons; the context must be an Activity or this cast
		// throws.
		MediaUtils.hideKeyboard((Activity) context, input.getWindowToken());
		if (which == DialogInterface.BUTTON_POSITIVE) {
			onNameEntered(input.getText().toString());
		}

	}

	public abstract void onNameEntered(String newName);

}
