/*
 * Stand-in for the Android host: what a device's system does for the app, played under
 * Robolectric (the app's host here). It hands AudioCacheService's binder to the app when the app
 * binds it, runs each service that the app starts as Android runs an IntentService (created,
 * handed the intent, its worker thread run to the end, destroyed), and drives the main looper.
 * The tests and Launch (the README's start command) use it.
 */
package com.rentedex.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

public final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates AudioCacheService and hands its binder to whoever binds it.
     */
    public AudioCacheService bindCache() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs the started services and the main looper until nothing is left to do. The bound
     * AudioCacheService, which the records list too, is already running.
     */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) run(intent).destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Creates the service the intent names and runs its worker through the intent.
     */
    public ServiceController<? extends IntentService> run(Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
            controller.startCommand(0, 1);
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Settles until the condition holds, while background threads work; fails after 15 s.
     */
    public void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("The app did not get there in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
