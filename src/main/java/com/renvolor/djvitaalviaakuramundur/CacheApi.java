/*
 * Declares the url-keyed calls a cache client can make: downloading, removing and checking a url's
 * file, getting its file, temp and cache-directory paths, and setting an entry's size, status and
 * downloaded flag.
 */
package com.renvolor.djvitaalviaakuramundur;

/**
 * What a bound AudioCacheService offers its clients.
 */
public interface CacheApi {
    boolean downloadFile(String url);

    String getCacheDirectory();

    boolean removeCachedFile(String url);

    void setDownloadedFlag(String url, boolean value);

    boolean containsItem(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    String getTempPath(String url);

    void setSize(String url, int size);

    void setStatus(String url, CacheItem.Status newStatus);

    void setSizeAndStatus(String url, int size, CacheItem.Status newStatus);
}
