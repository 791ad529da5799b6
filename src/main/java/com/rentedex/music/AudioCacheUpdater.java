package com.rentedex.music;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded and pinned at PATH in the saved cache map of
 * AUDIO_CACHE_FILENAME (the registered map, else the file's) and writes it back: SAVED or ERROR,
 * with the extras it was started with.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.rentedex.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        enterForeground();
        String fileName = intent.getStringExtra("com.rentedex.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.rentedex.music.extra.KEY");
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        try {
            if (cache == null) cache = AudioCacheMap.load(this, fileName);
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (cache != null) {
            cache.setPath(key, intent.getStringExtra("com.rentedex.music.extra.PATH"));
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
        }
        saveAndReport(cache, fileName, intent);
    }
}
