package com.galtatec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import songbook.SongbookServer;

/**
 * Does the Android host's part around the app under Robolectric: the songbook server stand-in on
 * port 80, the PlayerService that bindService and peekService hand out, and MainActivity started
 * as the launcher starts it.
 */
public class AppHost {

    private static SongbookServer server;

    public ServiceController<PlayerService> serviceController;
    public PlayerService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** The host's running services, for BroadcastReceiver.peekService. */
    @Implements(BroadcastReceiver.class)
    public static class ShadowPeekService extends ShadowBroadcastReceiver {
        static IBinder playerBinder;

        @Implementation
        protected IBinder peekService(Context context, Intent service) {
            return PlayerService.class.getName().equals(service.getComponent().getClassName()) ? playerBinder : null;
        }
    }

    public static void startServer() {
        try {
            if (server == null) server = new SongbookServer(80, Paths.get("stubs/server/songs.tsv"));
        } catch (IOException e) {
            throw new AssertionError("songbook server stand-in", e);
        }
    }

    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service, and lets bindService and peekService hand out its binder. */
    public PlayerService startService() {
        serviceController = Robolectric.buildService(PlayerService.class).create();
        service = serviceController.get();
        IBinder binder = service.onBind(new Intent(app(), PlayerService.class));
        ShadowPeekService.playerBinder = binder;
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), PlayerService.class), binder);
        return service;
    }

    /** Starts MainActivity as the launcher does and waits until the song list is loaded. */
    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public MainActivity launch(Intent intent) {
        startServer();
        if (service == null) startService();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitUntilLoaded();
        return activity;
    }

    public void waitUntilLoaded() {
        waitFor("the song list", () -> !activity.updatingMP3ListFromServer
                && (activity.progressDialog == null || !activity.progressDialog.isShowing()));
    }

    /** Ends what launch started: the activity, then the service, as the system would. */
    public void shutdown() {
        if (controller != null) controller.pause().stop().destroy();
        if (serviceController != null) serviceController.destroy();
        idle();
        controller = null;
        serviceController = null;
        service = null;
        ShadowPeekService.playerBinder = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads post their results to it. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
