package com.renvolor.djvitaalviaakuramundur;

/**
 * One entry of an AudioCacheMap: the url, the name of its file in the cache folder, its size,
 * its download status and whether the file has been downloaded.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * An item for no url, answered where there is no entry.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
