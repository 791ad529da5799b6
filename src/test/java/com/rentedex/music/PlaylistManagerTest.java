/*
 * Runs Audio539524_PlaylistManager through its SAVE, LOAD, EXPAND and CANCEL actions. Each test
 * checks the broadcasts sent, the status readStatus reports afterwards and the current playlist
 * left behind. A local receiver turns every broadcast into a short string of action, :STATUS and
 * #PLAYLIST_ID, and run() starts one intent, lets the host settle and returns those strings. The
 * test playlist's entry list records the three is* status helpers each time it is iterated, which
 * shows the status the manager had set while it walked the entries. cancel() pauses the service's
 * worker looper so a CANCEL can be queued behind the work before either runs.
 */
package com.rentedex.music;

import static com.rentedex.music.Audio539524_PlaylistManager.createLoadIntent;
import static com.rentedex.music.Audio539524_PlaylistManager.getCurrentPlaylist;
import static com.rentedex.music.Audio539524_PlaylistManager.isExpanding;
import static com.rentedex.music.Audio539524_PlaylistManager.isLoadingOrExpanding;
import static com.rentedex.music.Audio539524_PlaylistManager.isSavingOrExpanding;
import static com.rentedex.music.Audio539524_PlaylistManager.readStatus;
import static com.rentedex.music.Audio539524_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION_PREFIX = "com.rentedex.music.Audio539524.PlaylistManager.";
    private static final String EXTRA = "com.rentedex.music.PlaylistManager.extra.";
    private static final String MUSIC_HOST = "http://localhost:8000/";
    /**
     * Parallel to RESOURCE_IDS: name i goes into an extra holding id i, e.g. FILES with
     * R.array.track_files.
     */
    private static final String[] RESOURCE_NAMES = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
    private static final int[] RESOURCE_IDS = {R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types};
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The is* helpers as read on the worker while the manager walks the playlist's entries.
     */
    private final List<String> flagsSeen = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An ERROR broadcast with STATUS ERROR_SAVING becomes "ERROR:ERROR_SAVING", and a load
            // of playlist "mine" becomes "PLAYLIST_LOADED#mine".
            String broadcast = intent.getAction().replace(ACTION_PREFIX + "broadcast.", "");
            if (intent.hasExtra(EXTRA + "STATUS")) broadcast += ":" + intent.getStringExtra(EXTRA + "STATUS");
            if (intent.hasExtra(EXTRA + "PLAYLIST_ID")) broadcast += "#" + intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            broadcasts.add(broadcast);
        }
    };

    @Before
    public void setUp() {
        // The current playlist is static, so each test clears it before starting.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(ACTION_PREFIX + "broadcast." + broadcast);
        }
        // Intents carrying the default category still match; intents with none match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent managerIntent(String action, String fileName) {
        return new Intent(ACTION_PREFIX + "action." + action, null, app, Audio539524_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expandIntent() {
        // SAVE_AFTER_EXPANDING makes a successful expansion broadcast PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        Intent intent = managerIntent("EXPAND", "pl").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (int index = 0; index < RESOURCE_NAMES.length; index++) {
            // Builds extras such as EXTRA + "FILES_RES_ID" holding R.array.track_files.
            intent.putExtra(EXTRA + RESOURCE_NAMES[index] + "_RES_ID", RESOURCE_IDS[index]);
        }
        return intent;
    }

    private String run(Intent intent) {
        broadcasts.clear();
        app.startService(intent);
        host.settle();
        // Clearing first leaves only this intent's broadcasts in the returned string.
        return broadcasts.toString();
    }

    private String flags() {
        // Shows all three helpers true as "ELS" and none as "", in a fixed order.
        return (isExpanding(app) ? "E" : "") + (isLoadingOrExpanding(app) ? "L" : "") + (isSavingOrExpanding(app) ? "S" : "");
    }

    private Playlist playlist(String... files) {
        Playlist playlist = new Playlist();
        playlist.id = "mine";
        // Fixed header values let describe() show whether a save and load round trip kept them.
        playlist.currentTrack = MUSIC_HOST + "evening.mp3";
        playlist.trackPosition = 1234;
        playlist.shuffleMode = true;
        playlist.repeatMode = 2;
        playlist.entries = new ArrayList<AudioItem>() {
            // Every iteration records the flags, describe() included, so each flag assertion runs
            // before any describe of this playlist.
            @Override
            public Iterator<AudioItem> iterator() {
                flagsSeen.add(flags());
                return super.iterator();
            }
        };
        for (String file : files) {
            // Each entry uses the file name as its title, "about" plus the name as its
            // description, and "file" as its type.
            playlist.entries.add(new AudioItem(MUSIC_HOST + file, file, "about " + file, "file"));
        }
        return playlist;
    }

    private static String describe(Playlist playlist) {
        String description = playlist.id + "," + playlist.currentTrack + "," + playlist.trackPosition + "," + playlist.shuffleMode + "," + playlist.repeatMode;
        for (AudioItem item : playlist.entries) {
            description += "|" + item.file + "," + item.title + "," + item.description + "," + item.trackType;
        }
        return description;
    }

    @Test
    public void saveThenLoadRestoresThePlaylist() {
        Playlist source = playlist("morning.mp3", "night.mp3");
        setCurrentPlaylist(source);
        assertEquals("[PLAYLIST_SAVED]", run(managerIntent("SAVE", "pl")));
        // During a plain save only the saving helper is true when the manager walks the entries.
        assertEquals("[S]", flagsSeen.toString());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED#mine]", run(createLoadIntent(app, "pl")));
        assertEquals(describe(source), describe(getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void loadReportsStaleMissingCorruptAndNamelessFiles() throws Exception {
        setCurrentPlaylist(playlist("night.mp3"));
        run(managerIntent("SAVE", "pl"));
        // Waiting past the 1 ms max age makes the saved file too old, so the load answers STALE.
        Thread.sleep(5);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(managerIntent("LOAD", "pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(managerIntent("LOAD", "none")));
        // Forty bytes written under "bad" are not a readable playlist, so the load fails with
        // ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("bad", 0)) {
            out.write(new byte[40]);
        }
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", run(managerIntent("LOAD", "bad")));
        // An empty name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, though both
        // leave ERROR_LOADING.
        assertEquals("[ERROR:ERROR_LOADING]", run(managerIntent("LOAD", "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
    }

    @Test
    public void expandOrdersTheArraysByTheSourceAndSaves() {
        setCurrentPlaylist(playlist("night.mp3", "gone.mp3"));
        assertEquals("[PLAYLIST_EXPANDED#mine, PLAYLIST_SAVED]", run(expandIntent()));
        // After expanding, the manager hands the same playlist object to AudioService.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        // While expanding, all three helpers are true when the entries are walked.
        assertEquals("[ELS]", flagsSeen.toString());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        String expected = "mine," + MUSIC_HOST + "evening.mp3,1234,true,2";
        // The expected entries take the resource rows in the order 2, 0, 1, 3, each row's arrays
        // joined in FILES, TITLES, DESCRIPTIONS, TRACK_TYPES order, while the header keeps the
        // source's values.
        for (int track : new int[] {2, 0, 1, 3}) {
            for (int index = 0; index < RESOURCE_IDS.length; index++) {
                expected += ((index == 0) ? "|" : ",") + app.getResources().getStringArray(RESOURCE_IDS[index])[track];
            }
        }
        assertEquals(expected, describe(getCurrentPlaylist()));
        setCurrentPlaylist(null);
        // Reloading the file the expansion saved gives the same expanded playlist.
        run(createLoadIntent(app, "pl"));
        assertEquals(expected, describe(getCurrentPlaylist()));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameFail() {
        // With no current playlist, the expansion fails with ERROR_EXPANDING.
        assertEquals("[ERROR:ERROR_EXPANDING]", run(expandIntent()));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
        setCurrentPlaylist(playlist("night.mp3"));
        // A null file name makes the save fail with ERROR_SAVING.
        assertEquals("[ERROR:ERROR_SAVING]", run(managerIntent("SAVE", null)));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
        // After both failures no helper reports work under way.
        assertEquals("", flags());
    }

    /**
     * Queues the work and a CANCEL behind it on one manager, then runs both.
     */
    private String cancel(Intent work) {
        broadcasts.clear();
        ServiceController<Audio539524_PlaylistManager> controller = Robolectric.buildService(Audio539524_PlaylistManager.class, work).create();
        // The worker looper is taken from the IntentService's mServiceLooper field, because the
        // shadow has to pause that thread rather than the main one.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
        worker.pause();
        // With the worker paused, both start commands only queue: the work with id 1, then CANCEL
        // with id 2.
        controller.startCommand(0, 1).withIntent(managerIntent("CANCEL", null)).startCommand(0, 2);
        worker.idle();
        // Running the main looper delivers the broadcasts the manager sent while the worker ran.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        return broadcasts.toString();
    }

    @Test
    public void cancelStopsAQueuedLoadOrExpansion() {
        Playlist source = playlist("night.mp3");
        setCurrentPlaylist(source);
        run(managerIntent("SAVE", "pl"));
        // Cancelling a queued load ends it as CANCELLED_LOADING.
        assertEquals("[ERROR:CANCELLED_LOADING]", cancel(createLoadIntent(app, "pl")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        // A cancelled expansion still names the playlist, and the assertSame below shows the
        // source stays current rather than being replaced.
        assertEquals("[ERROR:CANCELLED_EXPANDING#mine]", cancel(expandIntent()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertSame(source, getCurrentPlaylist());
    }
}
