/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Every status change is also written to
 * private SharedPreferences, so the static readStatus helpers can report progress from any
 * context, even while no service is running. The playlist in use lives in a static field that
 * outlives the service: LOAD and EXPAND replace it, and SAVE, as well as EXPAND's optional save,
 * write it to a private file. A CANCEL intent is caught in onStartCommand on the main thread,
 * which marks the active loader or expander cancelled; the worker checks those marks after each
 * long step.
 */
package com.rentedex.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.rentedex.music.Playlist.PlaylistExpander;
import com.rentedex.music.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539524_PlaylistManager extends IntentService {

    /**
     * Static so it survives the service, which stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the not-loaded
     * broadcast send its name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by the worker for each request and cancelled from the main thread; during a save
     * this field holds the writer built by savePlaylist.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;


    public Audio539524_PlaylistManager() {
        super("Audio539524_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a maximum age of 0, which turns the age check in
     * loadPlaylist off; a LOAD intent without that extra gets 86400000 ms, one day, instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.rentedex.music.Audio539524.PlaylistManager.action.LOAD", null, context, Audio539524_PlaylistManager.class);
        intent.putExtra("com.rentedex.music.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.rentedex.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable or cancelled.
     * Success sets FRESH and tells AudioService before returning. On cancellation no status is set
     * here unless the loader also failed; onHandleIntent reports the cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        try {
            // The time is taken before loading, so the load's own duration does not count toward
            // the age. Example: with a one-day limit, a timestamp 90000000 ms before now gives an
            // age of 90000000 > 86400000, so STALE.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if ((!this.loader.isCancelled()) && (this.loader.state != PlaylistLoader.LoadState.FAILED)) {
                long age = now - this.loader.timestamp;
                // A positive maximum age rejects playlists that are too old or dated in the future
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(this.loader);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            if (this.loader.state == PlaylistLoader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * An absent key gives UNKNOWN. Enum.valueOf throws for a stored string that names no constant,
     * so the key must only be written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.rentedex.music.Audio539524.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * This prefix is shared by the action and broadcast names; the extras use a different prefix,
     * com.rentedex.music.PlaylistManager.extra.
     */
    public static String getActionPrefix() {
        return "com.rentedex.music.Audio539524.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio539524_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name, or it goes straight to ERROR_SAVING.
     * The playlist is written through a PlaylistLoader kept in the loader field, whose state runs
     * RUNNING, then DONE or FAILED. Success sets SAVED and broadcasts PLAYLIST_SAVED with the file
     * name. An IOException rethrown from the inner block falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            try {
                PlaylistLoader writer = this.loader;
                writer.state = PlaylistLoader.LoadState.RUNNING;
                DataOutputStream stream = null;
                try {
                    // openFileOutput with MODE_PRIVATE replaces any existing file in app storage;
                    // if it throws, stream stays null and the finally skips closing.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                    writer.write(stream);
                    writer.state = PlaylistLoader.LoadState.DONE;
                } catch (IOException e) {
                    writer.state = PlaylistLoader.LoadState.FAILED;
                    throw e;
                } finally {
                    if (stream != null) {
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.rentedex.music.Audio539524.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.rentedex.music.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.rentedex.music.Audio539524.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * The status name comes from the field, so every caller sets the status first; the file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.rentedex.music.Audio539524.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentedex.music.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.rentedex.music.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.rentedex.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * broadcastManager has to exist before any intent is handled, and onCreate runs before
     * onStartCommand and onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader field holds savePlaylist's writer, so it is left alone. Otherwise a
     * pending or running loader is marked cancelled, and a pending or running expander is
     * cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && ((this.loader.state == PlaylistLoader.LoadState.PENDING) || (this.loader.state == PlaylistLoader.LoadState.RUNNING))) {
                this.loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((this.expander != null) && ((this.expander.state == PlaylistExpander.ExpandState.PENDING) || (this.expander.state == PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.rentedex.music.Audio539524.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.rentedex.music.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.rentedex.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over any result: a cancel that lands after the load finished still
            // throws the playlist away.
            if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
                    || ((this.expander != null) && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.rentedex.music.Audio539524.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast goes out, so receivers
                // calling getCurrentPlaylist see the new one.
                Audio539524_PlaylistManager.currentPlaylist = playlist;
                loadedIntent.putExtra("com.rentedex.music.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.rentedex.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.rentedex.music.Audio539524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // At this point status is STALE, NOT_FOUND or ERROR_LOADING, which tells receivers why
            // nothing loaded.
            notLoadedIntent.putExtra("com.rentedex.music.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.rentedex.music.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if ("com.rentedex.music.Audio539524.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = Audio539524_PlaylistManager.currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept before expanding so that cancel and error broadcasts can still name
            // the source playlist.
            String playlistId = source.id;
            boolean saveAfterExpanding = false;
            int filesResId = intent.getIntExtra("com.rentedex.music.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.rentedex.music.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.rentedex.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.rentedex.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.rentedex.music.PlaylistManager.extra.FILENAME");
            if ((fileName != null) && !"".equals(fileName)
                    && intent.getBooleanExtra("com.rentedex.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                saveAfterExpanding = true;
            }
            Playlist playlist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            }
            Resources resources = getResources();
            // With null resources no expander is made and playlist stays null, which ends in
            // ERROR_EXPANDING.
            if (resources != null) {
                this.expander = new PlaylistExpander(source.id, source.entries);
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                PlaylistExpander currentExpander = this.expander;
                currentExpander.currentTrack = source.currentTrack;
                currentExpander.trackPosition = source.trackPosition;
                currentExpander.shuffleMode = source.shuffleMode;
                currentExpander.repeatMode = source.repeatMode;
                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
            }
            // Checked after expand returns, so a cancel that arrived during expansion throws its
            // result away.
            if ((this.expander != null) && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success the order is: EXPANDED status, AudioService notified, static playlist
            // replaced, broadcast sent, then the optional save, whose SAVED or ERROR_SAVING status
            // replaces EXPANDED.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist, as a load tells it the loaded one.
                AudioService.onPlaylistExpanded(playlist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.rentedex.music.Audio539524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio539524_PlaylistManager.currentPlaylist = playlist;
                expandedIntent.putExtra("com.rentedex.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.rentedex.music.Audio539524.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, and fails with ERROR_SAVING when no playlist is
            // loaded or the file name is empty.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio539524_PlaylistManager.currentPlaylist,
                    intent.getStringExtra("com.rentedex.music.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("com.rentedex.music.Audio539524.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker's queue, so a cancel reaches a
     * request already in progress instead of waiting its turn. The intent still goes to super, so
     * it is queued as well and then ignored by onHandleIntent; stopSelf then leads to onDestroy's
     * own cancelling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.rentedex.music.Audio539524.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
