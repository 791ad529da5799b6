package com.rentedex.music;

import android.content.Intent;

/**
 * Writes the cache map registered under FILENAME to that app-private file: SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground();
        String fileName = intent.getStringExtra("com.rentedex.music.extra.FILENAME");
        saveAndReport(AudioCacheService.getCacheMap(fileName), fileName, intent);
    }
}
