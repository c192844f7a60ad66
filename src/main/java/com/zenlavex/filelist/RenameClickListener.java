package com.zenlavex.filelist;

import android.content.DialogInterface;
import android.widget.EditText;

import com.zenlavex.files.FileMover;
import com.zenlavex.model.VideoItem;

import java.io.File;

/**
 * Done button of the rename dialog. parts is the old name split at its last dot.
 */
final class RenameClickListener implements DialogInterface.OnClickListener {
    private final VideoListAdapter adapter;
    final EditText editText;
    final VideoItem item;
    final String[] parts;

    RenameClickListener(VideoListAdapter adapter, EditText editText, VideoItem item, String[] parts) {
        this.adapter = adapter;
        this.editText = editText;
        this.item = item;
        this.parts = parts;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // An empty name, or one containing any invalidChars such as '.', is rejected with an error
        // on the field.
        if (editText.getText().toString().length() == 0 || adapter.containsInvalidChars(editText.getText().toString())) {
            editText.setError("Please enter valid file name.");
            return;
        } else {
            File source = new File(item.path);
            System.out.println(">>>> srcParent:::" + source.getParent());
            // The new file keeps the old folder, with parts[1] as its extension. "clip" with parts
            // [old.2019, mp4] gives "clip.mp4".
            File target = new File(source.getParent(), editText.getText().toString() + "." + parts[1]);
            System.out.println(">>>> srcParent:::" + target.getPath());

            // The item's name and path change only when the move succeeds. On failure the item is
            // left untouched.
            if (FileMover.move(source, target, adapter.activity)) {
                System.out.println(">>> renamed successfully......");
                item.name = target.getName() != null ? target.getName() : "";
                item.path = target.getPath();
                adapter.notifyDataSetChanged();
            } else {
                System.out.println(">>> renamed failed.....");
            }
            dialog.dismiss();
        }
    }
}
