/*
 * Declares a marker interface with no methods, so implementing it adds no behavior.
 */
package com.zenlavex.download_feature;

public interface DownloadObserver {

}
