package com.renvolor.djvitaalviaakuramundur;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: it plays the path that a player screen sends it with MediaPlayer. The
 * PlaylistManagers hand it the playlist that it plays from.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.renvolor.djvitaalviaakuramundur.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.renvolor.djvitaalviaakuramundur.AudioService.extra.PATH";

    private static volatile Playlist playlist;

    /**
     * The player of the track now playing, or null.
     */
    MediaPlayer player;

    /**
     * Called by a PlaylistManager when it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Called by a PlaylistManager when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * The playlist that the service plays from.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        return START_NOT_STICKY;
    }

    private void play(String path) {
        release();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
