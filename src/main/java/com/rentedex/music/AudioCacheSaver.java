package com.rentedex.music;

import android.content.Intent;

import java.io.IOException;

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
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result, intent.getExtras());
        stopForeground(true);
    }
}
