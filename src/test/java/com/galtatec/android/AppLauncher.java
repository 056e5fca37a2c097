/*
 * Runs the single start test through JUnit, prints any failure traces, stops the server and exits
 * with 0 on success or 1 otherwise. The test launches MainActivity through AppHost on a 411 by 731
 * dp xhdpi screen and prints the title, the first three drawer pages, the song count, the playing
 * list's visible rows and each playlist with its size. It then draws the whole window to
 * target/main-screen.png and shuts the host down. Native graphics mode makes that drawing produce
 * real pixels.
 */
package com.galtatec.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the songbook server stand-in, then MainActivity in Robolectric (the Android host
 * here) as the launcher opens it. Prints what the main screen shows and writes
 * target/main-screen.png. Run with: mvn -q test-compile exec:exec@launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // host.shutdown leaves the server running, so it is stopped here.
        AppHost.stopServer();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.launch();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Assumes the drawer holds at least three titles.
        for (int i = 0; i < 3; i++) System.out.println("Page " + i + ": " + drawer.getAdapter().getItem(i));
        System.out.println("Songs in the song list: " + activity.mp3List.size());
        printRows("Playing list", activity.findViewById(R.id.cardList));
        System.out.println("Playlists page:");
        for (Playlist playlist : activity.playlists) System.out.println("  " + playlist.getTitle() + " (" + playlist.size() + ")");

        View root = activity.getWindow().getDecorView();
        // The decor view spans the configured screen: 411 by 731 dp at xhdpi's density of 2 gives
        // 822 by 1462 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        host.shutdown();
    }

    private static void printRows(String name, View list) {
        RecyclerView recyclerView = (RecyclerView) list;
        System.out.println(name + ": " + recyclerView.getAdapter().getItemCount() + " songs");
        // The count above is the adapter's full count, while only the rows laid out on screen are
        // printed here.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.songNumber)).getText() + " "
                    + ((TextView) row.findViewById(R.id.Title)).getText());
        }
    }
}
