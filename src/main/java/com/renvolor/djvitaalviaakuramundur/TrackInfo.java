/*
 * Holds a track's artist, album, genre and year, as read from its file, in fields fixed once the
 * object is built.
 */
package com.renvolor.djvitaalviaakuramundur;

/**
 * The metadata read from a track's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    public TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
