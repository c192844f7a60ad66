/*
 * Persists DownloadTask records in one SQLite table named download, at schema version 1. Its
 * unique url column identifies a row. onCreate builds the table and toContentValues maps a task's
 * fields onto its columns. updateTask writes those values back to the row with the same url, and
 * DownloadTaskManager reads rows back using the same column names.
 */
package com.zenlavex.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DownloadDbHelper extends SQLiteOpenHelper {
	public DownloadDbHelper(Context context, String name) {
	    super(context, name, null, 1);
	  }

	  /**
	   * Runs only when the database has no schema yet. Because url is unique, SQLite rejects a
	   * second row with the same url.
	   */
	  @Override
	  public final void onCreate(SQLiteDatabase db) {
	    Log.i("DownloadDBHelper", "create download table.");
	    StringBuffer sql = new StringBuffer();
	    sql.append("create table ");
	    sql.append("download").append("(");
	    sql.append("_id").append(" integer primary key autoincrement, ");
	    sql.append("url").append(" text unique, ");
	    sql.append("downloadState").append(" text,");
	    sql.append("filepath").append(" text, ");
	    sql.append("filename").append(" text, ");
	    sql.append("title").append(" text, ");
	    sql.append("thumbnail").append(" text, ");
	    sql.append("finishedSize").append(" integer, ");
	    sql.append("totalSize").append(" integer)");
	    Log.i("DownloadDBHelper", sql.toString());
	    db.execSQL(sql.toString());
	  }

	  /**
	   * Only rewrites an existing row: if no row has this url, nothing is inserted and the call
	   * changes nothing.
	   */
	  final void updateTask(DownloadTask task) {
	    getWritableDatabase().update("download", toContentValues(task),
	                                 "url=?", new String[] { task.url });
	  }
	  
	  @Override
	  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	  }

	  public static ContentValues toContentValues(DownloadTask task) {
	    ContentValues values = new ContentValues();
	    values.put("url", task.url);
	    // Stores the enum's name, such as PAUSE, so that DownloadState.valueOf can rebuild it on
	    // read. A task whose state is still null makes this line throw NullPointerException.
	    values.put("downloadState", task.downloadState.toString());
	    values.put("filepath", task.filepath);
	    values.put("filename", task.fileName);
	    values.put("title", task.title);
	    values.put("thumbnail", task.thumbnail);
	    values.put("finishedSize", task.finishedSize);
	    values.put("totalSize", task.totalSize);
	    return values;
	  }
}
