/*
 * Holds one download's identity (url, filepath, fileName), its display data and its progress
 * counters. DownloadTaskManager rebuilds these objects from database rows and uses them as HashMap
 * keys. Equality and hashing use only the three identity fields, so changing any of them after a
 * task is stored as a key stops it from being found.
 */
package com.zenlavex.downloads;

public final class DownloadTask
{
  //下载地址
  public String url;
  //标题
  String title;
  // 已下载文件大小
  public long finishedSize;
  // 要下载的总文件大小　
  public long totalSize;
  //下载速度
  public int speed;
  // 下载百分比
  public int dlPercent;
  //下载状态
  public volatile DownloadState downloadState;
  //存储文件名称
  public String fileName;
  //下载文件路径
  public String filepath;
  //文件缩略图链接
  String thumbnail;
  
  
  /**
   * downloadState starts null and every counter starts at 0 until a caller sets it.
   */
  public DownloadTask(String url, String filepath, String name,String title,String thumbnail)
  {
    this.url = url;
    this.fileName = name;
    this.title = title;
    this.thumbnail = thumbnail;
    this.filepath = filepath;
  }

  /**
   * Combines fileName, filepath and url, the same fields equals compares, so equal tasks hash
   * alike. With all three null, the result is 31*(0+31)=961, then 961*31=29791.
   */
  @Override
  public final int hashCode()
  {
    int result = 0;
    if (this.fileName == null)
      result = 0;
    else
      result = this.fileName.hashCode();
    result = 31 * (result + 31);
    if (this.filepath != null) result += this.filepath.hashCode();
    result = 31 * result;
    if (this.url != null) result += this.url.hashCode();
    return result;
  }

  /**
   * Each identity field must be null on both sides or equal by String.equals. Title, thumbnail,
   * sizes and state are ignored.
   */
  @Override
  public final boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null) return false;
    if (getClass() != o.getClass()) return false;
    DownloadTask other = (DownloadTask)o;
    if (this.fileName == null) { 
    	if (other.fileName != null) return false;
    }else if (!this.fileName.equals(other.fileName)) return false;
    if (this.filepath == null) { 
    	if (other.filepath != null) return false;
    }else if (!this.filepath.equals(other.filepath)) return false;
    if (this.url == null) { 
    	if (other.url != null) return false;
    }else if (!this.url.equals(other.url)) return false;
    return true;
  }

  @Override
  public final String toString()
  {
    return "DownloadTask [url=" + this.url + ", finishedSize=" + this.finishedSize + ", totalSize=" + this.totalSize + ", dlPercent=" + this.dlPercent + ", downloadState=" + this.downloadState + ", fileName=" + this.fileName + ", title=" + this.title + "]";
  }
}
