/*
 * Click listener that dismisses the dialog passed in and prints the stack trace of any exception
 * the dismiss throws; the controls reference is stored but never read.
 */
package com.zenlavex.VideoPlayer;

import android.app.Dialog;
import android.view.View;

final class DialogDismissListener implements View.OnClickListener {
  final Dialog dialog;
  final VideoPlayerControls controls;

  DialogDismissListener(VideoPlayerControls controls, Dialog dialog)
  {
    this.controls = controls;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {

      try{
          dialog.dismiss();
      }catch (Exception e)
      {
        e.printStackTrace();
      }
  }
}
