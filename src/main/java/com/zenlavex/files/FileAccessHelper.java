/*
 * Starts the system document tree picker from a dialog's positive button. OpenDocumentTreeCallback
 * launches it with request code 3 on MainActivity or SubFoldersActivity, depending on which one
 * the helper's context is. The chosen folder then arrives in that activity's onActivityResult.
 */
package com.zenlavex.files;

import android.content.Context;
import android.content.Intent;

import com.zenlavex.activities.MainActivity;
import com.zenlavex.activities.SubFoldersActivity;

/**
 * Holds the context that OpenDocumentTreeCallback checks to find which activity opens the folder picker.
 */
public final class FileAccessHelper {

    public final Context context;

    public FileAccessHelper(Context context) {
        this.context = context;
    }

    public static final class OpenDocumentTreeCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {

        final FileAccessHelper helper;

        public OpenDocumentTreeCallback(FileAccessHelper helper) {

            super();
            this.helper = helper;
        }

        @Override
        public final void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
            try {
                // If the context is neither activity, nothing is launched; any exception from
                // starting the picker is swallowed.
                if (this.helper.context instanceof MainActivity) {
                    ((MainActivity)this.helper.context).startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 3);
                }
                if (this.helper.context instanceof SubFoldersActivity) {
                    ((SubFoldersActivity)this.helper.context).startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 3);
                }
                return;
            } catch (Exception e) {
            }
        }
    }
}
