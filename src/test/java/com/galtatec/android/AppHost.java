package com.galtatec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.PopupMenu;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import songbook.SongbookServer;

/**
 * Does the Android host's part around the app under Robolectric: the songbook server stand-in on
 * port 80, the PlayerService that bindService and peekService hand out, and MainActivity started
 * as the launcher starts it.
 */
public class AppHost {

    private static SongbookServer server;
    private static boolean serverDown = false;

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
        serverDown = false;
        try {
            if (server == null) server = new SongbookServer(80, Paths.get("stubs/server/songs.tsv"));
        } catch (IOException e) {
            throw new AssertionError("songbook server stand-in", e);
        }
    }

    /** Takes the server down until startServer: launch no longer starts it. */
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
        serverDown = true;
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
        if (!serverDown) startServer();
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

    /** Lets a frame pass, so views laid out anew after a change; this moves the clock by 20 ms. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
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

    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** The "state" of every PLAYBACK_STATE broadcast sent so far, in order. */
    public static List<String> playbackStates() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("com.galtatec.android.PLAYBACK_STATE".equals(intent.getAction())) states.add(intent.getStringExtra("state"));
        }
        return states;
    }

    public static String lastPlaybackState() {
        List<String> states = playbackStates();
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    /** Chooses the item with this title in the popup menu shown last, as a tap on it does. */
    public static void choosePopupItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.equals(item.getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Makes the playlist the playing list, as opening it does, and closes the download offer. */
    public void openAsPlayingList(Playlist playlist) {
        activity.setCurrentPlaylist(playlist, false);
        waitFor("the playing list", () -> !activity.progressDialog.isShowing());
        AlertDialog offer = latestDialog();
        if (offer != null && offer.isShowing()) offer.dismiss();
        idle();
    }

    /** Waits until the service plays the song at this position of the playing list. */
    public void waitUntilPlaying(int position) {
        waitFor("song " + position + " playing", () -> service.currentPosition == position
                && ("play".equals(lastPlaybackState()) || "resume".equals(lastPlaybackState())));
    }

    public static List<Long> ids(Playlist playlist) {
        List<Long> ids = new ArrayList<>();
        for (PlaylistItem item : playlist) ids.add(item.getUniqueId());
        return ids;
    }

    /** The text that the share chooser started last hands on. */
    public static String sharedText(android.app.Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Downloads the song as the app does and waits until it is complete. */
    public void download(MP3ListItem song) {
        activity.downloadItem(song);
        waitFor("the download of " + song.getCachePath(activity),
                () -> activity.getDownloadProgress(song) == MainActivity.DOWNLOAD_PROGRESS_COMPLETE);
    }

    public MP3ListItem song(int id, int versionId) {
        return activity.mp3List.get(activity.indexInMP3Source(id, versionId));
    }

    /** The view showing this text under root, as a user finds a button by its word. */
    public static View findByText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses at (x, y) of target, moves to (toX, toY) in steps and lets go, as a finger does. */
    public static void drag(View target, float x, float y, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            target.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /** The centre of view in the coordinates of its ancestor. */
    public static float[] centreIn(View ancestor, View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (View v = view; v != ancestor; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        return new float[] {x, y};
    }
}
