/*
 * Callback for a row tap, given the tapped adapter position.
 */
package com.zenlavex.downloads;

public interface ItemClickListener {
    void onItemClick(int position);
}
