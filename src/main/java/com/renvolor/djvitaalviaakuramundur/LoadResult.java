package com.renvolor.djvitaalviaakuramundur;

/**
 * What AudioItemLoader found for a track: whether it can be played, and the path to play.
 */
public class LoadResult {
    public final boolean success;
    public final String path;

    public LoadResult(boolean success, String path) {
        this.success = success;
        this.path = path;
    }
}
