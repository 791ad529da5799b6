/*
 * Shows the playlist as a list and the info of a tapped track. onCreate registers for the playlist
 * manager's broadcasts, asks it to load the playlist file and binds the cache service. LOADED or
 * NOT_LOADED leads to an EXPAND request built from the app's track arrays, and EXPANDED fills the
 * list. A tap makes the track current and, if no request is pending, reads its info on another
 * thread or through a stream loader; results come back to the main thread through the handler.
 * onStop saves the playlist, and onDestroy cancels pending work, unregisters the receiver and
 * unbinds.
 */
package com.rentedex.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The app's screen: a cover header and the playlist's tracks. A tap makes a track current and
 * shows its info; a long press on a file track downloads it to the cache or deletes it.
 */
public class Audio539524 extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    /**
     * Every extra sent to the playlist manager is keyed as this prefix plus a name, such as EXTRA
     * + "FILENAME".
     */
    private static final String EXTRA = "com.rentedex.music.PlaylistManager.extra.";
    private static final int MENU_DOWNLOAD = 1;
    private static final int MENU_DELETE = 2;

    /**
     * These track info texts are copied into the info dialog by updateTrackInfo; they stay empty
     * strings until something sets them.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    boolean showingTrackInfo;
    String streamErrorText = "";
    AudioCache audioCache;
    /**
     * Set by a tap and cleared only by finishTrackInfoRequest; while it is true, further taps
     * change the current track but start no new request.
     */
    private boolean requestingTrackInfo;
    private View trackInfoView;
    private ListView trackList;
    /**
     * Bound to the main looper so that results from the tag-reading thread reach the views on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // EXPANDED ends the chain, so the list can be built; either other registered broadcast
            // falls through to an expand.
            if (action.endsWith(".PLAYLIST_EXPANDED")) {
                showPlaylist();
                return;
            }
            // With no saved playlist, an empty Playlist is made current before expanding; on
            // LOADED the loaded one is kept.
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) Audio539524_PlaylistManager.setCurrentPlaylist(new Playlist());
            // Passes the resource ids of the four parallel track arrays and asks for the result to
            // be saved; the finished expand comes back as EXPANDED.
            startService(managerIntent("EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is selected before audioCache is assigned, so code that finds
            // audioCache non-null sees it with CACHE_FILE selected.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            service.selectFile(CACHE_FILE, false);
            audioCache = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Back to null, so taps and the context menu treat the cache as absent until it
            // reconnects.
            audioCache = null;
        }
    };

    static void finishTrackInfoRequest(Audio539524 activity) {
        activity.requestingTrackInfo = false;
    }

    /**
     * Does nothing until dialog 2 has been created, because trackInfoView is only inflated in
     * onCreateDialog.
     */
    static void updateTrackInfo(Audio539524 activity) {
        View view = activity.trackInfoView;
        if (view == null) return;
        ((TextView) view.findViewById(R.id.info_title)).setText(activity.trackInfoTitle);
        ((TextView) view.findViewById(R.id.info_artist)).setText(activity.getString(R.string.info_artist, activity.trackInfoArtist));
        ((TextView) view.findViewById(R.id.info_album)).setText(activity.getString(R.string.info_album, activity.trackInfoAlbum));
        ((TextView) view.findViewById(R.id.info_year)).setText(activity.getString(R.string.info_year, activity.trackInfoYear));
        ((TextView) view.findViewById(R.id.info_shoutcast)).setText(activity.trackInfoShoutcast);
        ((TextView) view.findViewById(R.id.info_description)).setText(activity.trackInfoDescription);
    }

    static void resetTrackInfoView(Audio539524 activity) {
        // Scrolls a reused info view back to its top.
        if (activity.trackInfoView != null) activity.trackInfoView.scrollTo(0, 0);
    }

    /**
     * Ends the request; shows the stream's info as TrackInfoCallback shows a file's, or the
     * stream error text when there are no stats.
     */
    static void handleStreamInfo(Audio539524 activity, AudioItem item, StreamStats stats) {
        // No stats means the stream gave no info: the progress dialog is removed and the flag
        // cleared so that a new tap can retry, and the stream error text is shown.
        if (stats == null) {
            activity.removeDialog(3);
            finishTrackInfoRequest(activity);
            Toast.makeText(activity, activity.streamErrorText, Toast.LENGTH_LONG).show();
            return;
        }
        new TrackInfoCallback(activity, item).onTrackInfo(null);
        // Set after the callback has run, so the shoutcast line built from name, genre, bitrate
        // and title is what updateTrackInfo then shows.
        activity.trackInfoShoutcast = activity.getString(R.string.shoutcast_line, stats.name, stats.genre, stats.bitrate, stats.title);
        updateTrackInfo(activity);
    }

    private Intent managerIntent(String action) {
        // The action is the manager's prefix plus "action." plus the name, such as "action.SAVE",
        // and it always names the "playlist" file.
        return new Intent(Audio539524_PlaylistManager.getActionPrefix() + "action." + action, null, this, Audio539524_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The header caps itself by the root's measured height, which its first measure comes before.
        View cover = findViewById(R.id.cover);
        // post runs requestLayout after the current message, so the header is measured again once
        // the root has a height.
        cover.post(cover::requestLayout);
        trackList = findViewById(R.id.tracks);
        // Single choice lets showPlaylist mark the current track as checked.
        trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        trackList.setOnItemClickListener((parent, view, position, id) -> onTrackTapped(position));
        registerForContextMenu(trackList);
        IntentFilter filter = new IntentFilter();
        // The three playlist broadcasts; an intent with categories matches only if the filter
        // holds each of them, so CATEGORY_DEFAULT is added.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(Audio539524_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load starts, so its result broadcast cannot arrive
        // unheard.
        startService(Audio539524_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    /**
     * List rows show AudioItem.toString, the title; the entry whose file equals currentTrack is
     * checked, and none is checked when there is no match.
     */
    private void showPlaylist() {
        Playlist playlist = Audio539524_PlaylistManager.getCurrentPlaylist();
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, playlist.entries));
        for (int position = 0; position < playlist.entries.size(); position++) {
            if (playlist.entries.get(position).file.equals(playlist.currentTrack)) trackList.setItemChecked(position, true);
        }
    }

    private void onTrackTapped(int position) {
        Playlist playlist = Audio539524_PlaylistManager.getCurrentPlaylist();
        AudioItem item = playlist.entries.get(position);
        // The current track changes even when a request is pending.
        playlist.currentTrack = item.file;
        if (requestingTrackInfo) return;
        requestingTrackInfo = true;
        // Dialog 3 is the "getting track info" message, up until the request's result handles it.
        showDialog(3);
        if (item.isStream()) {
            new StreamInfoLoader(this, item.file, new TrackLoadCallback(this, item)).start();
            return;
        }
        // An empty path means the cache is unbound or the track has no local file; a path whose
        // file is gone is treated the same way.
        String path = (audioCache != null) ? audioCache.getItemPath(item.file) : "";
        if (path.isEmpty() || !new File(path).exists()) {
            handler.post(new TrackInfoRunnable(this, item));
            return;
        }
        TrackInfoListener listener = new TrackInfoCallback(this, item);
        // Tag reading opens the file, so it runs on its own thread and hands its result back
        // through the handler.
        new Thread(() -> readTags(path, listener)).start();
    }

    private void readTags(String path, TrackInfoListener listener) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // null when all three tags are empty; one tag such as a year of "1999" still gives a
            // TrackInfo with empty artist and album.
            TrackInfo info = (artist + album + year).isEmpty() ? null : new TrackInfo(artist, album, year);
            handler.post(() -> listener.onTrackInfo(info));
        } catch (RuntimeException e) {
            // setDataSource throws a RuntimeException for a path it cannot open; the failure is
            // posted to the main thread like a result.
            handler.post(new TrackInfoFailureRunnable(this));
        } finally {
            try {
                // release declares IOException, which is ignored because the tags are already
                // read.
                retriever.release();
            } catch (IOException ignore) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // A missing tag becomes "", so the concatenation in readTags never contains "null".
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // Streams have no local file, so they get no menu.
        if (!Audio539524_PlaylistManager.getCurrentPlaylist().entries.get(position).isStream()) {
            menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
            menu.add(0, MENU_DELETE, 1, R.string.delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
        String file = Audio539524_PlaylistManager.getCurrentPlaylist().entries.get(position).file;
        // With the cache unbound the item is left unhandled.
        if (audioCache == null) return false;
        // Only two items are ever added, so any id other than download is delete.
        if (menuItem.getItemId() == MENU_DOWNLOAD) audioCache.downloadOverwriteless(file);
        else audioCache.deleteItem(file);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the plain progress message, dialog 2 the track info dialog; any other id
        // goes to the superclass.
        if (id == 3) return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
        if (id != 2) return super.onCreateDialog(id);
        // Kept in a field so that updateTrackInfo and resetTrackInfoView can fill and scroll it
        // later.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        Dialog dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(R.string.close, null).create();
        dialog.setOnDismissListener(d -> showingTrackInfo = false);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Refreshes the texts each time dialog 2 is shown, not only when it is first created.
        if (id == 2) updateTrackInfo(this);
    }

    @Override
    protected void onStop() {
        // Saves the playlist whenever the screen stops, so a current track chosen by a tap is
        // kept.
        startService(managerIntent("SAVE"));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A cancel is sent only while a load or expand is running.
        if (Audio539524_PlaylistManager.isLoadingOrExpanding(this)) startService(managerIntent("CANCEL"));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }
}
