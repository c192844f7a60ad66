/*
 * Plain holder for a file's name, path and size, with public fields only.
 */
package com.zenlavex.model;

public final class MediaInfo {

    public String name;
    public String path;
    public long size;
}
