package com.zenlavex.downloads;

/**
 * Stored by name in the downloadState column, so renaming a constant breaks stored rows.
 */
public enum DownloadState
{
	/** 未开始下载*/
	INITIALIZE,
	/** 下载中*/
	DOWNLOADING,
	/** 下载失败*/
	FAILED,
	/** 下载完成*/
	FINISHED,
	/** 已暂停*/
	PAUSE;
}
