package com.alsatro.simple.lazylist;

/**
 * Name of the app's cache directory on external storage.
 */
public class FileCache {
    public static final String CACHE_DIR = "SimpleNewsCache";
}
