package com.rentedex.music;

import android.app.Application;
import android.content.Context;

/**
 * The app's process: hands its context to the parts that have no other way to get one
 * ({@link NetworkChecker} and the cache directory of {@link AudioCacheMap}).
 */
public class MusicApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
