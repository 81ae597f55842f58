package com.renvolor.djvitaalviaakuramundur;

/**
 * One track of a player screen: its title, its description and the path of its local file or
 * the URL of its stream.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String path;

    public AudioItem(String title, String description, String path) {
        this.title = title;
        this.description = description;
        this.path = path;
    }

    /**
     * Whether the track is played from a URL rather than from a local file.
     */
    public boolean isStream() {
        return path.startsWith("http://") || path.startsWith("https://");
    }
}
