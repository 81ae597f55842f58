package com.renvolor.djvitaalviaakuramundur;

/**
 * Told when the status of a url in an AudioCacheMap changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status newStatus);
}
