/*
 * Process-wide registry that keeps download tasks, their DownloadOperator objects and their
 * listener sets in maps keyed by DownloadTask. It also reads task lists from the download.db table
 * through DownloadDbHelper. The query methods build fresh DownloadTask objects, which match map
 * entries only through DownloadTask.equals on url, filepath and fileName.
 */
package com.zenlavex.downloads;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DownloadTaskManager
{
  private static DownloadTaskManager instance;
  /**
   * Resolved once when the class loads, to the absolute path of the shared public downloads
   * directory.
   */
  public static final String downloadDir = Environment
      .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
      .getAbsolutePath().toString();
  /**
   * Lookups succeed for any task object equal by url, filepath and fileName, not only the instance
   * that was put in.
   */
  public HashMap<DownloadTask, DownloadOperator> taskMap;
  public DownloadDbHelper dbHelper;
  public HashMap<DownloadTask, CopyOnWriteArraySet<DownloadListener>> listenerMap;
  public static int activeCount = 0;
  // Trial limit: a new task is refused once more than this many tasks are held in taskMap.
  public static final int maxTrialTasks = 2;

  private DownloadTaskManager(Context context) {
	this.taskMap = new HashMap<DownloadTask, DownloadOperator>();
    this.listenerMap = new HashMap<DownloadTask, CopyOnWriteArraySet<DownloadListener>>();
    this.dbHelper = new DownloadDbHelper(context, "download.db");
  }

  /**
   * Synchronized so that concurrent first calls create one instance. Only the first caller's
   * context opens the database; later contexts are ignored.
   */
  public static synchronized DownloadTaskManager getInstance(Context context)
  {
    if (instance == null) { instance = new DownloadTaskManager(context); }
    return instance;
  }

  public final ArrayList<DownloadTask> getUnfinishedTasks()
  {
    DownloadDbHelper dbHelper = this.dbHelper;
    ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
    // Selects rows whose state is anything but FINISHED, newest _id first; NULL states are
    // excluded because SQL comparisons with NULL are not true. Column indexes below follow this
    // projection order, for example 2 is filepath and 3 is filename, matching the constructor's
    // argument order.
    Cursor cursor = dbHelper.getReadableDatabase().query("download",
        new String[] { "url", "downloadState", "filepath", "filename", "title", "thumbnail", "finishedSize",
            "totalSize" }, "downloadState<> 'FINISHED'", null, null, null, "_id desc");
    if (cursor != null) {
      while (cursor.moveToNext()) {
        DownloadTask task = new DownloadTask(cursor.getString(0), cursor.getString(2), cursor.getString(3),
            cursor.getString(4), cursor.getString(5));
        // The stored text must be an exact DownloadState name, or valueOf throws
        // IllegalArgumentException. speed and dlPercent are not stored and stay 0.
        task.downloadState = DownloadState.valueOf(cursor.getString(1));
        task.finishedSize = cursor.getLong(6);
        task.totalSize = cursor.getLong(7);
        tasks.add(task);
      }
      cursor.close();
    }
    return tasks;
  }

  public final ArrayList<DownloadTask> getFinishedTasks() {
    DownloadDbHelper dbHelper = this.dbHelper;
    ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
    // Same mapping as getUnfinishedTasks, restricted to FINISHED rows.
    Cursor cursor = dbHelper.getReadableDatabase().query("download",
        new String[] { "url", "downloadState", "filepath", "filename", "title", "thumbnail", "finishedSize",
            "totalSize" }, "downloadState='FINISHED'", null, null, null, "_id desc");
    if (cursor != null) {
      while (cursor.moveToNext()) {
        DownloadTask task = new DownloadTask(cursor.getString(0), cursor.getString(2), cursor.getString(3),
            cursor.getString(4), cursor.getString(5));
        task.downloadState = DownloadState.valueOf(cursor.getString(1));
        task.finishedSize = cursor.getLong(6);
        task.totalSize = cursor.getLong(7);
        tasks.add(task);
      }
      cursor.close();
    }
    return tasks;
  }

  final void updateTask(DownloadTask task)
  {
    this.dbHelper.updateTask(task);
  }

  /**
   * When the task has no set, a new empty set is returned but not stored, so listeners added to it
   * are never reached through listenerMap.
   */
  final CopyOnWriteArraySet<DownloadListener> getListeners(DownloadTask task)
  {
    if (this.listenerMap.get(task) != null) return this.listenerMap.get(task);
    return new CopyOnWriteArraySet<DownloadListener>();
  }

  public final void addListener(DownloadTask task,
      DownloadListener listener)
  {
    // A set is created even when listener is null, so the task still gets an entry. Adding the
    // same listener twice leaves the set unchanged.
    if (this.listenerMap.get(task) != null) {
      if (listener != null) {
        this.listenerMap.get(task).add(listener);
        Log.d("DownloadTaskManager", task.fileName + " addListener ");
      }
    } else {
      CopyOnWriteArraySet<DownloadListener> listeners = new CopyOnWriteArraySet<DownloadListener>();
      this.listenerMap.put(task, listeners);
      if (listener != null)
        this.listenerMap.get(task).add(listener); 
    }
  }
}
