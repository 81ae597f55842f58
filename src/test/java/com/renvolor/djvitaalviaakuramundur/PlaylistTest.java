/*
 * Checks PlaylistLoader and PlaylistExpander directly, without a service: loading fails on
 * truncated JSON and yields nothing when cancelled, a normal load keeps every field and stamps the
 * time, and an expander appends tracks but builds nothing from mismatched arrays or after cancel.
 */
package com.renvolor.djvitaalviaakuramundur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The rules of reading, writing and expanding playlists that the playlist services rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void loaderFailsOnAnUnreadableFileAndStopsWhenCancelled() throws Exception {
        // The file holds only an opening brace and key, which is unreadable JSON.
        try (FileOutputStream out = context.openFileOutput("broken.json", 0)) {
            out.write("{\"id\": ".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken.json");
        assertTrue(loader.hasFailed());
        // A failed load yields no playlist.
        assertNull(loader.toPlaylist(context));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        expander.author = "Author";
        new Playlist.PlaylistLoader(expander.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {"d"}, new String[] {"t"}).build())
                .save(context, "saved.json");
        loader = new Playlist.PlaylistLoader();
        // A loader whose state is already CANCELLED reads nothing and yields no playlist.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(context, "saved.json");
        assertNull(loader.toPlaylist(context));

        loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        assertFalse(loader.isRunning());
        assertEquals("Author", loader.toPlaylist(context).author);
        // The load time is taken from the clock and must be within 60000 ms of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
    }

    @Test
    public void expanderAppendsAndRefusesMismatchedOrCancelledTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        expander.fileNames = new String[] {"a"};
        expander.titles = new String[] {"A"};
        expander.descriptions = new String[] {"da"};
        expander.trackTypes = new String[] {"ta"};
        // Arrays set by hand make the expander pending before any addTracks.
        assertTrue(expander.isPending());
        Playlist playlist = expander.addTracks(new String[] {"b"}, new String[] {"B"}, new String[] {"db"}, new String[] {"tb"}).build();
        assertEquals("id", playlist.id);
        // addTracks appends after the existing track, e.g. "a" then "b".
        assertArrayEquals(new String[] {"a", "b"}, playlist.fileNames);
        assertArrayEquals(new String[] {"A", "B"}, playlist.titles);

        // Two file names against one title, description and type is a mismatch, so build returns
        // null.
        assertNull(new Playlist.PlaylistExpander("id", "Title")
                .addTracks(new String[] {"a", "b"}, new String[] {"A"}, new String[] {"d"}, new String[] {"t"}).build());

        expander = new Playlist.PlaylistExpander("id", "Title");
        expander.cancel();
        assertTrue(expander.isCancelled());
        // After cancel, adding tracks still yields no playlist.
        assertNull(expander.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {"d"}, new String[] {"t"}).build());
    }
}
