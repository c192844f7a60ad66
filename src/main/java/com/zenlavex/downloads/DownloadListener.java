/*
 * Callbacks registered per DownloadTask through DownloadTaskManager.addListener, one per download
 * lifecycle event plus progress reports.
 */
package com.zenlavex.downloads;

public abstract interface DownloadListener
{
  public abstract void onStop();
  
  public abstract void onProgress(long finishedSize, long totalSize,int speed);
  
  public abstract void onFinish();
  
  public abstract void onInitialize();
  
  public abstract void onFail();
  
  public abstract void onPause();
}
