package com.renvolor.djvitaalviaakuramundur;

/**
 * Given the metadata read from a track's file, on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
