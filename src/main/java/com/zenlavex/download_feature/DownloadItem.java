/*
 * Holds the details of one download as public fields, such as its URL, file name, folder, MIME
 * type, size, page and completion flag, and is Serializable.
 */
package com.zenlavex.download_feature;

import java.io.Serializable;

public final class DownloadItem implements Serializable {
    public String url;
    public String fileName;
    public String title;
    public String folder;
    public String mimeType;
    public boolean completed;
    public String thumbnailUrl;
    public String page;
    public String size;
    public boolean chunked;
    public String website;
}
