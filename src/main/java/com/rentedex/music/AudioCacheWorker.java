package com.rentedex.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Base of the audio cache's worker services. Each broadcasts its results as
 * "com.rentedex.music.(class name).broadcast.(result)", and CANCELLED instead once it was
 * stopped before its work ended.
 */
abstract class AudioCacheWorker extends IntentService {
    private static final int NOTIFICATION_ID = 1;
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    final void broadcast(String result, Bundle extras) {
        Intent intent = new Intent("com.rentedex.music." + getClass().getSimpleName() + ".broadcast." + (cancelled ? "CANCELLED" : result));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes the map to the app-private file, broadcasts SAVED, or ERROR when there is no map or
     * the write fails, with the request's extras, and leaves the foreground.
     */
    final void saveAndReport(AudioCacheMap cache, String fileName, Intent request) {
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result, request.getExtras());
        stopForeground(true);
    }

    /**
     * A service started by startForegroundService must call startForeground; it uses the
     * channel that AudioCacheService creates.
     */
    final void enterForeground() {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .build());
    }
}
