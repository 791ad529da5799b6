/*
 * The app's start under Robolectric, the README's start command: AndroidHost plays the device.
 * It starts Audio539524, waits until the playlist shows, prints the screen's rows (the current
 * track marked *) and writes target/screen.png. -Dtap=N taps row N and prints what that shows;
 * -Ddownload=N and -Ddelete=N long-press row N and pick Download or Delete. The app's private
 * files are kept in target/app-files between starts, as a device keeps them.
 */
package com.rentedex.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        Path kept = Paths.get("target/app-files");
        copy(kept, host.app.getFilesDir().toPath());
        host.bindCache();
        ActivityController<Audio539524> controller = Robolectric.buildActivity(Audio539524.class).setup();
        Audio539524 activity = controller.get();
        ListView list = activity.findViewById(R.id.tracks);
        host.waitFor(() -> list.getChildCount() > 0);
        for (int row = 0; row < list.getCount(); row++) {
            System.out.println((list.isItemChecked(row) ? "* " : "  ") + row + " " + list.getItemAtPosition(row));
        }
        String tap = System.getProperty("tap");
        if (tap != null) {
            int row = Integer.parseInt(tap);
            list.performItemClick(list.getChildAt(row), row, row);
            host.waitFor(() -> activity.showingTrackInfo || (ShadowToast.getLatestToast() != null));
            if (activity.showingTrackInfo) {
                System.out.println("Track info:");
                for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year, R.id.info_shoutcast, R.id.info_description}) {
                    System.out.println("  " + ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText());
                }
            } else {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        String download = System.getProperty("download");
        if (download != null) {
            int row = Integer.parseInt(download);
            String file = ((AudioItem) list.getItemAtPosition(row)).file;
            if (pick(list, row, 0)) {
                host.waitFor(() -> new File(activity.audioCache.getItemPath(file)).isFile());
                System.out.println("Downloaded to the cache: " + new File(activity.audioCache.getItemPath(file)).getName() + " (kept in target/app-files/tracks)");
            }
        }
        String delete = System.getProperty("delete");
        if (delete != null) {
            int row = Integer.parseInt(delete);
            File cached = new File(activity.audioCache.getItemPath(((AudioItem) list.getItemAtPosition(row)).file));
            boolean wasCached = cached.isFile();
            if (pick(list, row, 1)) {
                host.waitFor(() -> !cached.exists());
                System.out.println(wasCached ? "Deleted from the cache: " + cached.getName() + " is gone" : "No cached file to delete");
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        controller.pause().stop().destroy();
        host.settle();
        copy(host.app.getFilesDir().toPath(), kept);
    }

    /**
     * Long-presses the row and picks the item of its menu (0 Download, 1 Delete); says so when the
     * row offers no menu.
     */
    private static boolean pick(ListView list, int row, int item) {
        Dialog before = ShadowDialog.getLatestDialog();
        list.getChildAt(row).performLongClick();
        if (ShadowDialog.getLatestDialog() == before) {
            System.out.println("Row " + row + " offers no Download or Delete menu");
            return false;
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        return true;
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
