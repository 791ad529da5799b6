package com.rentedex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String H = "http://localhost:8000/", B = "com.rentedex.music.AudioCache.broadcast.", X = "com.rentedex.music.extra.";
    static final String K = H + "night.mp3", P = "/tracks/night.mp3";
    final AndroidHost host = new AndroidHost();
    final List<String> got = new ArrayList<>();
    Notification shown;
    AudioCacheService s;
    // registered after the service's receivers, so on PROGRESS it sees the notification the service just updated
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            got.add(i.getAction().replace(B, ""));
            Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            if (n != null) shown = n;
        }
    };

    void bind(String file) {
        s = host.bindCache();
        IntentFilter f = new IntentFilter("com.rentedex.music.FileDownloader.broadcast.PROGRESS");
        for (String a : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED LOADED".split(" ")) f.addAction(B + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, f);
        s.selectFile(file, false);
        host.settle();
        got.clear();
    }

    @After public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        if (s != null) s.onDestroy();
    }

    static AudioCacheMap night(AudioCacheMap m) {
        m.setPath(K, P);
        m.setPinned(K, true);
        m.setStatus(K, Status.DOWNLOADED);
        return m;
    }

    static void is(CacheItem item, Status status, String path, boolean pinned) {
        assertEquals(status, item.status);
        assertEquals(path, item.path);
        assertEquals(pinned, item.pinned);
    }

    void command(String action, String file) {
        s.onStartCommand(new Intent("com.rentedex.music.AudioCache.action." + action).putExtra(X + "FILENAME", file), 0, 1);
        host.settle();
    }

    @Test public void downloadWritesPinnedFileNotifiesAndSavesTheMapThenAnswersAlreadyInCache() throws Exception {
        bind("dl");
        String url = H + "morning.mp3";
        assertTrue(s.downloadOverwriteless(url));
        assertEquals(R.id.audio_download_notification, shadowOf(s).getLastForegroundNotificationId());
        host.settle();
        String path = s.getItemPath(url);
        assertTrue(path.startsWith(s.cache.getDirectory() + "/") && new File(path).length() > 0);
        is(s.getItem(url), Status.DOWNLOADED, path, true);
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("morning.mp3"));
        assertTrue(got.contains("DOWNLOADED"));
        assertTrue(shadowOf(s).isForegroundStopped());
        is(AudioCacheMap.load(host.app, "dl").getItem(url), Status.DOWNLOADED, path, true);
        assertTrue(s.downloadOverwriteless(url));
        host.settle();
        assertTrue(got.contains("ALREADY_IN_CACHE"));
        assertEquals(1, Collections.frequency(got, "DOWNLOADED"));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test public void htmlAnswerIsAnErrorAndLeavesNoFile() {
        bind("html");
        String url = H + "index.html";
        assertTrue(s.downloadOverwriteless(url));
        host.settle();
        assertEquals(Status.ERROR, s.getItem(url).status);
        assertFalse(new File(s.getItemPath(url)).exists());
        assertTrue(got.contains("ERROR"));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test public void withoutConnectionNothingStarts() {
        bind("offline");
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(s.downloadOverwriteless(K));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(s).getLastForegroundNotification());
    }

    @Test public void deleteRemovesTheFileAndBroadcastsDeleted() {
        bind("del");
        String url = H + "evening.mp3";
        s.downloadOverwriteless(url);
        host.settle();
        String path = s.getItemPath(url);
        assertTrue(new File(path).exists());
        assertTrue(s.deleteItem(url));
        host.waitFor(() -> got.contains("DELETED"));
        assertFalse(new File(path).exists());
        is(s.getItem(url), Status.READY, path, false);
    }

    @Test public void saveCacheThenLoadCacheBringsItemsBack() {
        bind("current");
        night(s.cache);
        command("SAVE_CACHE", "kept");
        AudioCacheService.registerCacheMap("kept", null);
        command("LOAD_CACHE", "kept");
        s.selectFile("kept", false);
        is(s.getItem(K), Status.DOWNLOADED, P, true);
    }

    @Test public void selectingAFileLoadsItsSavedMap() throws Exception {
        night(new AudioCacheMap(null)).save(host.app, "selected");
        bind("selected");
        is(s.getItem(K), Status.DOWNLOADED, P, true);
    }

    @Test public void downloadEndingAfterAnotherSelectUpdatesTheFirstFilesSavedMap() throws Exception {
        bind("first");
        String url = H + "evening.mp3";
        s.downloadOverwriteless(url);
        String path = s.getItemPath(url);
        s.selectFile("second", false);
        host.settle();
        assertTrue(new File(path).exists());
        is(AudioCacheMap.load(host.app, "first").getItem(url), Status.DOWNLOADED, path, true);
        assertTrue(got.contains("DOWNLOADED"));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test public void mergeAndDeleteLoadMergesIntoTheCurrentMapAndDeletesTheFile() throws Exception {
        night(new AudioCacheMap(null)).save(host.app, "merged");
        bind("target");
        s.setItemStatus(H + "morning.mp3", Status.DOWNLOADED);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", "merged").putExtra(X + "MERGE_AND_DELETE", true));
        host.waitFor(() -> !host.app.getFileStreamPath("merged").exists());
        is(s.getItem(K), Status.DOWNLOADED, P, true);
        assertEquals(Status.DOWNLOADED, s.getItem(H + "morning.mp3").status);
        assertTrue(got.contains("LOADED"));
    }
}
