package com.rentedex.music;

import static com.rentedex.music.Audio539524_PlaylistManager.*;
import static com.rentedex.music.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = "com.rentedex.music.Audio539524.PlaylistManager.", X = "com.rentedex.music.PlaylistManager.extra.";
    static final String URL = "http://localhost:8000/";
    static final String[] RES = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
    static final int[] IDS = {R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types};
    final Application app = RuntimeEnvironment.getApplication();
    final AndroidHost host = new AndroidHost();
    final List<String> got = new ArrayList<>();
    // is* helpers as read on the worker while the manager walks the playlist's entries
    final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) filter.addAction(P + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction().replace(P + "broadcast.", "") + (i.hasExtra(X + "STATUS") ? ":" + i.getStringExtra(X + "STATUS") : "")
                        + (i.hasExtra(X + "PLAYLIST_ID") ? "#" + i.getStringExtra(X + "PLAYLIST_ID") : ""));
            }
        }, filter);
    }

    Intent in(String action, String file) {
        return new Intent(P + "action." + action, null, app, Audio539524_PlaylistManager.class).putExtra(X + "FILENAME", file);
    }

    Intent expand() {
        Intent i = in("EXPAND", "pl").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (int k = 0; k < 4; k++) i.putExtra(X + RES[k] + "_RES_ID", IDS[k]);
        return i;
    }

    String run(Intent i) {
        got.clear();
        app.startService(i);
        host.settle();
        return got.toString();
    }

    String flags() {
        return (isExpanding(app) ? "E" : "") + (isLoadingOrExpanding(app) ? "L" : "") + (isSavingOrExpanding(app) ? "S" : "");
    }

    Playlist list(String... files) {
        Playlist p = new Playlist();
        p.id = "mine";
        p.currentTrack = URL + "evening.mp3";
        p.trackPosition = 1234;
        p.shuffleMode = true;
        p.repeatMode = 2;
        p.entries = new ArrayList<AudioItem>() {
            @Override
            public Iterator<AudioItem> iterator() {
                seen.add(flags());
                return super.iterator();
            }
        };
        for (String f : files) p.entries.add(new AudioItem(URL + f, f, "about " + f, "file"));
        return p;
    }

    static String text(Playlist p) {
        String s = p.id + "," + p.currentTrack + "," + p.trackPosition + "," + p.shuffleMode + "," + p.repeatMode;
        for (AudioItem a : p.entries) s += "|" + a.file + "," + a.title + "," + a.description + "," + a.trackType;
        return s;
    }

    @Test
    public void saveThenLoadRestoresThePlaylist() {
        Playlist source = list("morning.mp3", "night.mp3");
        setCurrentPlaylist(source);
        assertEquals("[PLAYLIST_SAVED]", run(in("SAVE", "pl")));
        assertEquals("[S]", seen.toString());
        assertEquals(SAVED, readStatus(app));
        setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED#mine]", run(createLoadIntent(app, "pl")));
        assertEquals(text(source), text(getCurrentPlaylist()));
        assertEquals(FRESH, readStatus(app));
    }

    @Test
    public void loadReportsStaleMissingCorruptAndNamelessFiles() throws Exception {
        setCurrentPlaylist(list("night.mp3"));
        run(in("SAVE", "pl"));
        Thread.sleep(5);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(in("LOAD", "pl").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(in("LOAD", "none")));
        try (OutputStream out = app.openFileOutput("bad", 0)) {
            out.write(new byte[40]);
        }
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", run(in("LOAD", "bad")));
        assertEquals("[ERROR:ERROR_LOADING]", run(in("LOAD", "")));
        assertEquals(ERROR_LOADING, readStatus(app));
    }

    @Test
    public void expandOrdersTheArraysByTheSourceAndSaves() {
        setCurrentPlaylist(list("night.mp3", "gone.mp3"));
        assertEquals("[PLAYLIST_EXPANDED#mine, PLAYLIST_SAVED]", run(expand()));
        assertEquals("[ELS]", seen.toString());
        assertEquals(SAVED, readStatus(app));
        String want = "mine," + URL + "evening.mp3,1234,true,2";
        for (int k : new int[] {2, 0, 1, 3}) {
            for (int j = 0; j < 4; j++) want += (j == 0 ? "|" : ",") + app.getResources().getStringArray(IDS[j])[k];
        }
        assertEquals(want, text(getCurrentPlaylist()));
        setCurrentPlaylist(null);
        run(createLoadIntent(app, "pl"));
        assertEquals(want, text(getCurrentPlaylist()));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameFail() {
        assertEquals("[ERROR:ERROR_EXPANDING]", run(expand()));
        assertEquals(ERROR_EXPANDING, readStatus(app));
        setCurrentPlaylist(list("night.mp3"));
        assertEquals("[ERROR:ERROR_SAVING]", run(in("SAVE", null)));
        assertEquals(ERROR_SAVING, readStatus(app));
        assertEquals("", flags());
    }

    String cancel(Intent work) {
        got.clear();
        ServiceController<Audio539524_PlaylistManager> c = Robolectric.buildService(Audio539524_PlaylistManager.class, work).create();
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper"));
        worker.pause();
        c.startCommand(0, 1).withIntent(in("CANCEL", null)).startCommand(0, 2);
        worker.idle();
        shadowOf(Looper.getMainLooper()).idle();
        return got.toString();
    }

    @Test
    public void cancelStopsAQueuedLoadOrExpansion() {
        Playlist source = list("night.mp3");
        setCurrentPlaylist(source);
        run(in("SAVE", "pl"));
        assertEquals("[ERROR:CANCELLED_LOADING]", cancel(createLoadIntent(app, "pl")));
        assertEquals(CANCELLED_LOADING, readStatus(app));
        assertEquals("[ERROR:CANCELLED_EXPANDING#mine]", cancel(expand()));
        assertEquals(CANCELLED_EXPANDING, readStatus(app));
        assertSame(source, getCurrentPlaylist());
    }
}
