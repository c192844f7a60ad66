package com.zenlavex.files;

import android.content.Context;

/**
 * Holds the context that FileAccessHelper$1 checks to find which activity opens the folder picker.
 */
public final class FileAccessHelper {

    public final Context context;

    public FileAccessHelper(Context context) {
        this.context = context;
    }
}
