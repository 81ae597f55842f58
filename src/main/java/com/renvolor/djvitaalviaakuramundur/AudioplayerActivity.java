/*
 * Connects a player screen to its PlaylistManager service through local broadcasts. onCreate
 * listens for the manager's four result actions, then shows the playlist already held or starts a
 * load of the screen's playlist file. A not-loaded result is followed by an expand-and-save
 * request built from the subclass's array resource ids. Taps go to AudioItemLoader with a subclass
 * listener, and long presses read metadata off the main thread for subclass listeners. The static
 * helpers take the screen as an argument, so code outside the instance can blank, rebuild and
 * redraw the info dialog.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * A player screen: it has its PlaylistManager load its playlist, or build it from the screen's
 * track arrays the first time, lists the tracks, plays a tapped track through AudioService and
 * shows the metadata of a long-pressed one. Each Audioplayer_* screen binds its own
 * PlaylistManager, resources and helper classes.
 */
public abstract class AudioplayerActivity extends Activity {
    /**
     * Ids for showDialog and onCreateDialog; 3 is the spinner shown while metadata is read.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;
    /**
     * Extra keys are this prefix plus a name, used both for the expand request and for the STATUS
     * of an ERROR broadcast.
     */
    private static final String EXTRA = "com.renvolor.djvitaalviaakuramundur.PlaylistManager.extra.";

    // What the track info dialog shows, set by the screen's helper classes.
    String loadErrorMessage = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoYear = "";
    String infoComment = "";
    String infoDescription = "";
    String infoPath = "";
    /**
     * The info dialog's dismiss listener resets this to false.
     */
    boolean showingTrackInfo;

    /**
     * Service class that receives the EXPAND intent.
     */
    private final Class<?> managerClass;
    private final int titleId;
    /**
     * String resource naming the playlist file, used both for the first load and as the FILENAME
     * of an expand.
     */
    private final int playlistFileId;
    /**
     * These four array ids are passed on as extras of the expand request and are never read here.
     */
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;
    private TextView nowPlaying;
    private RecyclerView trackList;
    /**
     * The content of the track info dialog while it is built.
     */
    private View trackInfoView;
    /**
     * LocalBroadcastManager delivers on the main thread, so onPlaylistBroadcast may touch views.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistBroadcast(intent);
        }
    };

    /**
     * The framework builds activities through a no-argument constructor, so each subclass has to
     * supply these ids from its own.
     */
    protected AudioplayerActivity(Class<?> managerClass, int titleId, int playlistFileId, int filesId,
                                  int titlesId, int descriptionsId, int trackTypesId) {
        this.managerClass = managerClass;
        this.titleId = titleId;
        this.playlistFileId = playlistFileId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    // The screen's PlaylistManager.
    abstract Intent createLoadIntent(String fileName);

    /**
     * Prefix of the broadcasts listened for, prefix + "broadcast." + name, and of the request
     * prefix + "action.EXPAND".
     */
    abstract String getActionPrefix();

    /**
     * Null makes onCreate start a load; otherwise the tracks are shown at once.
     */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    // The screen's helper classes.
    abstract AudioItemLoader.LoadListener createLoadListener(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /**
     * Runs in place of metadata reading when the track is a stream.
     */
    abstract Runnable createStreamInfo(AudioItem item);

    /**
     * Runs on the main thread when the retriever throws.
     */
    abstract Runnable createTrackInfoFailure();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        setTitle(titleId);
        nowPlaying = findViewById(R.id.now_playing);
        trackList = findViewById(R.id.track_list);
        // Two columns of tracks.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            // For a prefix P this adds P + "broadcast.PLAYLIST_LOADED" and the other three
            // actions.
            filter.addAction(getActionPrefix() + "broadcast." + name);
        }
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it, so broadcasts
        // sent with that category, as AudioCacheWorker sends its own, still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so a quick result is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Playlist playlist = getCurrentPlaylist();
        if (playlist == null) {
            startService(createLoadIntent(getString(playlistFileId)));
        } else {
            showTracks(playlist);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the manager's later broadcasts from reaching a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void onPlaylistBroadcast(Intent intent) {
        // Strips the prefix: P + "broadcast.ERROR" becomes "broadcast.ERROR".
        String broadcast = intent.getAction().substring(getActionPrefix().length());
        if (broadcast.equals("broadcast.PLAYLIST_NOT_LOADED")) {
            // No saved playlist yet: build it from the screen's arrays and save it.
            setCurrentPlaylist(new Playlist.PlaylistExpander(getClass().getSimpleName(), getString(titleId)).build());
            // Explicit intent to managerClass, so only this screen's manager gets the expand.
            startService(new Intent(getActionPrefix() + "action.EXPAND", null, this, managerClass)
                    .putExtra(EXTRA + "FILES_RES_ID", filesId)
                    .putExtra(EXTRA + "TITLES_RES_ID", titlesId)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesId)
                    .putExtra(EXTRA + "FILENAME", getString(playlistFileId))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        } else if (broadcast.equals("broadcast.ERROR")) {
            // STATUS may be absent, in which case null is formatted into the message.
            Toast.makeText(this, getString(R.string.playlist_error, intent.getStringExtra(EXTRA + "STATUS")),
                    Toast.LENGTH_LONG).show();
        } else if (getCurrentPlaylist() != null) {
            showTracks(getCurrentPlaylist());
        }
    }

    /**
     * Each call installs a new adapter over the given playlist; titles, descriptions and fileNames
     * are indexed by position, so none may be shorter than size().
     */
    private void showTracks(final Playlist playlist) {
        trackList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.track_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // A fresh item per bind, so the listeners below capture this row's track.
                final AudioItem item = new AudioItem(playlist.titles[position],
                        playlist.descriptions[position], resolve(playlist.fileNames[position]));
                ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
                ((TextView) holder.itemView.findViewById(R.id.track_description)).setText(item.description);
                holder.itemView.setOnClickListener(v -> play(item));
                // Returning true consumes the long press, so the click action does not fire as
                // well.
                holder.itemView.setOnLongClickListener(v -> {
                    showTrackInfo(item);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return playlist.size();
            }
        });
    }

    /**
     * A track's file name is in the app's files folder, unless it is a URL or an absolute path.
     */
    private String resolve(String fileName) {
        // A URL or absolute path is returned as is; "track1.mp3" becomes the files folder path
        // plus "/track1.mp3".
        if (fileName.contains("://") || fileName.startsWith("/")) {
            return fileName;
        }
        return new File(getFilesDir(), fileName).getPath();
    }

    private void play(AudioItem item) {
        // The loader reports through the listener before load returns.
        new AudioItemLoader(this).load(item, createLoadListener(item));
    }

    /**
     * Plays a track that the loader found playable; otherwise shows why it cannot be played.
     */
    static void applyLoadResult(AudioplayerActivity screen, AudioItem item, LoadResult result) {
        if (result.success) {
            // result.path is the path handed to the loader, passed on to AudioService.
            screen.startService(new Intent(AudioService.ACTION_PLAY, null, screen, AudioService.class)
                    .putExtra(AudioService.EXTRA_PATH, result.path));
            screen.nowPlaying.setText(screen.getString(R.string.now_playing, item.title));
        } else {
            // Shows whatever loadErrorMessage holds at this point.
            Toast.makeText(screen, screen.loadErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void showTrackInfo(final AudioItem item) {
        showDialog(DIALOG_READING_TRACK_INFO);
        if (item.isStream()) {
            // Called from the main thread, runOnUiThread runs the task at once.
            runOnUiThread(createStreamInfo(item));
            return;
        }
        new AsyncTask<Void, Void, TrackInfo>() {
            // Tells a thrown exception apart from the null returned with it; written in
            // doInBackground and read in onPostExecute.
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(Void... none) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // A bad or unreadable path throws a RuntimeException here, and each
                    // extractMetadata may return null for a missing tag.
                    retriever.setDataSource(item.path);
                    return new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                } finally {
                    try {
                        // Any exception from release is ignored, so it cannot replace the result
                        // or the failure.
                        retriever.release();
                    } catch (Exception e) {
                        // Nothing more to free.
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                if (failed) {
                    createTrackInfoFailure().run();
                } else {
                    createTrackInfoListener(item).onTrackInfo(trackInfo);
                }
            }
        }.execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_TRACK_INFO) {
            // Indeterminate, since the time a read takes is not known.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            // Inflated without a parent; the dialog supplies the container.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
            // Fills the new views from the current fields before the first show.
            refreshTrackViews(this);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        // Any other id falls through to the framework.
        return super.onCreateDialog(id);
    }

    /**
     * Blanks the track info fields.
     */
    static void clearTrackFields(AudioplayerActivity screen) {
        screen.infoTitle = "";
        screen.infoArtist = "";
        screen.infoAlbum = "";
        screen.infoGenre = "";
        screen.infoYear = "";
        screen.infoComment = "";
        screen.infoDescription = "";
        // After this, refreshTrackViews hides every row, since empty values are GONE.
        screen.infoPath = "";
    }

    /**
     * Writes the track info fields into the dialog, if it is built; an empty field is hidden.
     */
    static void refreshTrackViews(AudioplayerActivity screen) {
        // Null while the dialog is not built, or after prepareTrackDialog.
        View view = screen.trackInfoView;
        if (view != null) {
            setInfo(view, R.id.info_title, screen.infoTitle);
            setInfo(view, R.id.info_artist, screen.infoArtist);
            setInfo(view, R.id.info_album, screen.infoAlbum);
            setInfo(view, R.id.info_genre, screen.infoGenre);
            setInfo(view, R.id.info_year, screen.infoYear);
            setInfo(view, R.id.info_comment, screen.infoComment);
            setInfo(view, R.id.info_description, screen.infoDescription);
            setInfo(view, R.id.info_path, screen.infoPath);
        }
    }

    private static void setInfo(View view, int id, String value) {
        TextView text = view.findViewById(id);
        text.setText(value);
        // Null or empty hides the row: an infoYear of "" removes the year line.
        text.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Drops the built dialog, so that the next showDialog builds it from the current fields.
     */
    static void prepareTrackDialog(AudioplayerActivity screen) {
        // removeDialog discards the cached dialog, so onCreateDialog runs again on the next
        // showDialog.
        screen.removeDialog(DIALOG_TRACK_INFO);
        // Cleared so that refreshTrackViews stops writing into the discarded views.
        screen.trackInfoView = null;
    }
}
