/*
 * Empty marker interface; InProgressDownloadsAdapter holds one in its public listener field.
 */
package com.zenlavex.downloads;

public interface DownloadStateListener {
}
