/*
 * Exercises AudioCacheService directly, bound through AndroidHost and fetching from a local music
 * host. The tests cover downloads with their notification, broadcasts and saved map, an HTML
 * answer, a missing network, deletes, a change made while the saver runs, the SAVE_CACHE and
 * LOAD_CACHE commands, selecting a saved file, and a merge-and-delete load. bind() selects a map
 * file and registers a receiver that records each broadcast and the download notification current
 * at that moment. It then clears the record, so each test sees only the broadcasts its own steps
 * cause. tearDown unregisters the receiver and destroys the service if one was bound.
 */
package com.rentedex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.rentedex.music.CacheItem.Status;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String MUSIC_HOST = "http://localhost:8000/";
    /**
     * Prefix stripped from recorded cache actions, so entries read as DOWNLOADED, ERROR and so on.
     */
    private static final String BROADCAST = "com.rentedex.music.AudioCache.broadcast.";
    private static final String EXTRA = "com.rentedex.music.extra.";
    private static final String NIGHT = MUSIC_HOST + "night.mp3";
    private static final String NIGHT_PATH = "/tracks/night.mp3";
    private final AndroidHost host = new AndroidHost();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Last download notification seen at any broadcast, kept after the service removes it.
     */
    private Notification shownNotification;
    private AudioCacheService service;
    /**
     * Registered after the service's receivers, so on PROGRESS it sees the notification the
     * service just updated.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The FileDownloader PROGRESS action does not start with BROADCAST, so it is recorded
            // with its full name.
            broadcasts.add(intent.getAction().replace(BROADCAST, ""));
            NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            // Only a non-null notification overwrites the field, so the last one shown survives
            // the service clearing it when the download ends.
            if (notification != null) shownNotification = notification;
        }
    };

    private void bind(String fileName) {
        service = host.bindCache();
        // PROGRESS comes from the downloader's own prefix; the cache service's actions are added
        // below.
        IntentFilter filter = new IntentFilter("com.rentedex.music.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // Intents that carry the default category still match; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        // The map file is selected before the record is cleared, so a LOADED or other broadcast
        // from the selection never counts toward the test's assertions.
        service.selectFile(fileName, false);
        host.settle();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        if (service != null) service.onDestroy();
    }

    private static AudioCacheMap withNight(AudioCacheMap cache) {
        // The path is not created on disk, so the item counts only through the map's status, pin
        // and path.
        cache.setPath(NIGHT, NIGHT_PATH);
        cache.setPinned(NIGHT, true);
        cache.setStatus(NIGHT, Status.DOWNLOADED);
        return cache;
    }

    private static void assertItem(CacheItem item, Status status, String path, boolean pinned) {
        assertEquals(status, item.status);
        assertEquals(path, item.path);
        assertEquals(pinned, item.pinned);
    }

    private void command(String action, String fileName) {
        // Calls onStartCommand directly with flags 0 and start id 1, then lets the host settle so
        // the command's work and broadcasts finish.
        service.onStartCommand(new Intent("com.rentedex.music.AudioCache.action." + action).putExtra(EXTRA + "FILENAME", fileName), 0, 1);
        host.settle();
    }

    @Test
    public void downloadWritesPinnedFileNotifiesAndSavesTheMapThenAnswersAlreadyInCache() throws Exception {
        bind("dl");
        String url = MUSIC_HOST + "morning.mp3";
        assertTrue(service.downloadOverwriteless(url));
        // A started download puts the service in the foreground under the download notification
        // id.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        host.settle();
        String path = service.getItemPath(url);
        // The file lands under the cache directory and is not empty.
        assertTrue(path.startsWith(service.cache.getDirectory() + "/") && (new File(path).length() > 0));
        assertItem(service.getItem(url), Status.DOWNLOADED, path, true);
        assertTrue(String.valueOf(shownNotification.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("morning.mp3"));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Loading "dl" from disk shows the finished download was also written into the saved map,
        // still pinned.
        assertItem(AudioCacheMap.load(host.app, "dl").getItem(url), Status.DOWNLOADED, path, true);
        // A second request for a cached url still returns true but answers ALREADY_IN_CACHE, so
        // DOWNLOADED stays at one and the service leaves the foreground again.
        assertTrue(service.downloadOverwriteless(url));
        host.settle();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertEquals(1, Collections.frequency(broadcasts, "DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnErrorAndLeavesNoFile() {
        bind("html");
        String url = MUSIC_HOST + "index.html";
        assertTrue(service.downloadOverwriteless(url));
        host.settle();
        // An HTML answer marks the item ERROR and leaves no file at its path.
        assertEquals(Status.ERROR, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(broadcasts.contains("ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutConnectionNothingStarts() {
        bind("offline");
        // With no active network, downloadOverwriteless returns false before starting any service
        // or foreground notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadOverwriteless(NIGHT));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() {
        bind("del");
        String url = MUSIC_HOST + "evening.mp3";
        service.downloadOverwriteless(url);
        host.settle();
        String path = service.getItemPath(url);
        assertTrue(new File(path).exists());
        // Keeps the map that held the item, because selectFile below swaps service.cache before
        // the delete finishes.
        AudioCacheMap deletedFrom = service.cache;
        assertTrue(service.deleteItem(url));
        // Another file selected before the delete ends: the item's own map is still the one updated.
        service.selectFile("other", false);
        host.waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        // The delete resets the item in its own map to READY, unpinned, with its path kept.
        assertItem(deletedFrom.getItem(url), Status.READY, path, false);
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void aChangeMadeWhileTheSaverWritesIsSavedWhenTheServiceEnds() throws Exception {
        bind("during");
        withNight(service.cache);
        service.saveCache("during");
        // Runs the saver the save started as a separate service controller, so it can be destroyed
        // on its own below.
        ServiceController<? extends IntentService> saver = host.run(shadowOf(host.app).getNextStartedService());
        // The short pause lets the saver begin writing before the status changes, which is the
        // case the test name describes.
        Thread.sleep(5);
        service.setItemStatus(NIGHT, Status.ERROR);
        host.settle();
        saver.destroy();
        service.onDestroy();
        host.settle();
        // The file then holds ERROR rather than DOWNLOADED, so the late change was written when
        // the service was destroyed.
        assertEquals(Status.ERROR, AudioCacheMap.load(host.app, "during").getItem(NIGHT).status);
    }

    @Test
    public void saveCacheThenLoadCacheBringsItemsBack() {
        bind("current");
        withNight(service.cache);
        command("SAVE_CACHE", "kept");
        // Called between the save and the load, so the item is looked for only after LOAD_CACHE
        // has read "kept".
        AudioCacheService.registerCacheMap("kept", null);
        command("LOAD_CACHE", "kept");
        service.selectFile("kept", false);
        assertItem(service.getItem(NIGHT), Status.DOWNLOADED, NIGHT_PATH, true);
    }

    @Test
    public void selectingAFileLoadsItsSavedMap() throws Exception {
        // The map is saved under "selected" before binding, so the selectFile inside bind finds
        // and loads it.
        withNight(new AudioCacheMap(null)).save(host.app, "selected");
        bind("selected");
        assertItem(service.getItem(NIGHT), Status.DOWNLOADED, NIGHT_PATH, true);
    }

    @Test
    public void downloadEndingAfterAnotherSelectUpdatesTheFirstFilesSavedMap() throws Exception {
        bind("first");
        String url = MUSIC_HOST + "evening.mp3";
        service.downloadOverwriteless(url);
        String path = service.getItemPath(url);
        service.selectFile("second", false);
        host.settle();
        assertTrue(new File(path).exists());
        // Though "second" is selected before the download ends, the map saved under "first"
        // records the finished item.
        assertItem(AudioCacheMap.load(host.app, "first").getItem(url), Status.DOWNLOADED, path, true);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteLoadMergesIntoTheCurrentMapAndDeletesTheFile() throws Exception {
        withNight(new AudioCacheMap(null)).save(host.app, "merged");
        bind("target");
        service.setItemStatus(MUSIC_HOST + "morning.mp3", Status.DOWNLOADED);
        // Starts the loader with MERGE_AND_DELETE, so the saved "merged" map is folded into the
        // selected map and its file removed.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merged")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.waitFor(() -> !host.app.getFileStreamPath("merged").exists());
        // The merge adds the night item without dropping the morning item already in the target
        // map.
        assertItem(service.getItem(NIGHT), Status.DOWNLOADED, NIGHT_PATH, true);
        assertEquals(Status.DOWNLOADED, service.getItem(MUSIC_HOST + "morning.mp3").status);
        assertTrue(broadcasts.contains("LOADED"));
    }
}
