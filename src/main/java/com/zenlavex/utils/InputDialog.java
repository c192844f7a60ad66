/*
 * Wraps the EditText that the browser reads its URL entry from, exposing it as a public final
 * field.
 */
package com.zenlavex.utils;

import android.widget.EditText;

import com.zenlavex.activities.BrowserActivity;

/**
 * The text box that the browser's URL entry is read from.
 */
public final class InputDialog {
    public final EditText editText;

    public InputDialog(EditText editText, BrowserActivity activity) {
        this.editText = editText;
    }
}
