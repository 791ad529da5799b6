/*
 * Drives the Audio539524 screen under Robolectric and checks several behaviours: the track list
 * built from the expanded playlist, the cover and header sizing, the current track remembered
 * across a restart, the cancel sent when the screen is destroyed mid-expansion, the long-press
 * download menu, and the info dialog or toast for file and stream rows. start() runs before each
 * test: it calls registerCacheMap for the screen's cache file, binds a cache service through
 * AndroidHost and launches the screen. end() destroys both afterwards. The row helpers click a row
 * and then wait on a condition, because the dialog or toast appears asynchronously.
 */
package com.rentedex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio539524Test {
    private static final String MORNING = "http://localhost:8000/morning.mp3";
    private final AndroidHost host = new AndroidHost();
    private AudioCacheService cache;
    private ActivityController<Audio539524> controller;
    private Audio539524 activity;
    private ListView list;

    @Before
    public void start() {
        // Runs before bindCache and launch, so the screen's cache file is registered before the
        // service and the screen come up.
        AudioCacheService.registerCacheMap(Audio539524.CACHE_FILE, null);
        cache = host.bindCache();
        launch();
    }

    /**
     * Ends the screen and the cache service it bound, whose receivers would outlive the test.
     */
    @After
    public void end() {
        // destroyWhileExpandingCancels leaves the screen already destroyed, and this check keeps
        // the controller from running pause, stop and destroy on it a second time.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        cache.onDestroy();
    }

    private void launch() {
        // setup() takes the screen through create, start and resume and makes it visible, so the
        // list gets laid out.
        controller = Robolectric.buildActivity(Audio539524.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.tracks);
        // Rows can fill in after setup returns, so every test waits for at least one list child
        // before touching a row.
        host.waitFor(() -> list.getChildCount() > 0);
    }

    private void tap(int row, BooleanSupplier shown) {
        // The row is passed as both position and id, and the view comes from getChildAt.
        // getChildAt counts only laid-out children, so the tapped row must be on screen.
        list.performItemClick(list.getChildAt(row), row, row);
        host.waitFor(shown);
    }

    private String info(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void showsInfo(int row, String artist, String shoutcast, String description) {
        // showingTrackInfo is the signal that the info dialog is up, so the dialog fields below
        // are read only after it has been filled.
        tap(row, () -> activity.showingTrackInfo);
        assertEquals(list.getItemAtPosition(row).toString(), info(R.id.info_title));
        assertEquals("Artist: " + artist, info(R.id.info_artist));
        assertEquals(shoutcast, info(R.id.info_shoutcast));
        assertEquals(description, info(R.id.info_description));
        // Closes the screen's managed dialog by the id it was shown with; the flag then has to
        // drop once pending work settles.
        activity.dismissDialog(2);
        host.settle();
        assertFalse(activity.showingTrackInfo);
    }

    private void showsToast(int row, String text) {
        // Counting toasts first lets the wait end on a new toast even when earlier tests shown
        // ones exist, e.g. 3 already shown means waiting for a 4th.
        int toasts = ShadowToast.shownToastCount();
        tap(row, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheExpandedPlaylist() {
        String[] titles = activity.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, list.getCount());
        for (int row = 0; row < titles.length; row++) {
            assertEquals(titles[row], list.getItemAtPosition(row).toString());
        }
        // A fresh start has no current track, so no row is checked.
        assertEquals(-1, list.getCheckedItemPosition());
        int rootHeight = activity.findViewById(R.id.root).getHeight();
        ImageView cover = activity.findViewById(R.id.cover);
        // The cover is 0.3 of the root's height, truncated to an int: a root of 800 gives 240.
        assertEquals((int) (rootHeight * 0.3), cover.getHeight());
        // The width follows a 400 by 160 aspect, so a 240 high cover is 600 wide; 1.5 pixels of
        // slack absorbs rounding.
        assertEquals(cover.getHeight() * 400 / 160.0, cover.getWidth(), 1.5);
    }

    @Test
    public void aHeaderWhoseReferenceIsNoAncestorMeasures() {
        // The header's referenceView points at the track list, which is not its ancestor once the
        // header is added to the root.
        AspectRatioImageView header = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.heightRatio, "0.3")
                .addAttribute(R.attr.referenceView, "@id/tracks")
                .build());
        ((ViewGroup) activity.findViewById(R.id.root)).addView(header);
        header.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        // With an exact 200 high spec, the measured height is that spec rather than a ratio of the
        // list.
        assertEquals(200, header.getMeasuredHeight());
    }

    @Test
    public void aSecondStartShowsTheSavedCurrentTrack() {
        // Tapping a row also makes it the current track, which is what must survive the destroy
        // and the relaunch below.
        tap(2, () -> activity.showingTrackInfo);
        controller.pause().stop().destroy();
        host.settle();
        launch();
        assertEquals(2, list.getCheckedItemPosition());
    }

    @Test
    public void destroyWhileExpandingCancels() {
        // Writes EXPANDING straight into the manager's preferences, so the destroy sees an
        // expansion under way although none was started.
        activity.getSharedPreferences("com.rentedex.music.Audio539524.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        controller.pause().stop().destroy();
        Intent cancel = null;
        // Keeps the last service started, which must be the CANCEL the screen sends while it is
        // destroyed.
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            cancel = intent;
        }
        assertEquals(Audio539524_PlaylistManager.getActionPrefix() + "action.CANCEL", cancel.getAction());
    }

    @Test
    public void longPressDownloadsAFileTrackAndOffersNothingForTheStream() {
        list.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, menu.getListView().getCount());
        menu.getListView().performItemClick(null, 0, 0);
        // The first menu entry downloads, so the wait ends once the cache has a file at the
        // track's item path.
        host.waitFor(() -> new File(activity.audioCache.getItemPath(MORNING)).isFile());
        list.getChildAt(3).performLongClick();
        // Row 3 is the stream; no new dialog opens for it, so the latest dialog is still the file
        // track's menu.
        assertTrue(ShadowDialog.getLatestDialog() == menu);
    }

    @Test
    public void fileTrackInfo() {
        showsInfo(0, "", "", "A calm 440 Hz tone.");
        cache.downloadOverwriteless(MORNING);
        host.settle();
        String path = cache.getItemPath(MORNING);
        // Downloading alone adds no tags, because the shadow retriever holds no metadata for the
        // path, so the artist stays empty.
        showsInfo(0, "", "", "A calm 440 Hz tone.");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Music Host");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        showsInfo(0, "Music Host", "", "A calm 440 Hz tone.");
        assertEquals("Year: 2026", info(R.id.info_year));
        // Making the retriever throw for the cached file turns the info request into an error
        // toast, while row 1, which is not cached, still shows its info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        showsToast(0, "Unable to get track info");
        showsInfo(1, "", "", "A lower 330 Hz tone.");
    }

    @Test
    public void streamInfo() {
        // The shoutcast line joins the stream's name, genre, bitrate in kbps and current title as
        // served by the local host.
        showsInfo(3, "", "Rentedex Live (Tones, 128 kbps): Live Tone", "The music host's live stream.");
        Audio539524_PlaylistManager.getCurrentPlaylist().entries.set(3, new AudioItem("http://localhost:1/", "Gone", "", "stream"));
        // A closed port fails the connection, so StreamInfoLoader reports status -1 and the screen
        // shows the unreachable message.
        showsToast(3, "Unable to reach the stream: Connection refused");
        Audio539524_PlaylistManager.getCurrentPlaylist().entries.set(3, new AudioItem("http://localhost:8000/index.html", "Page", "", "stream"));
        // An HTML page lacks icy-metaint, so the loader reports -3 and the screen toasts that the
        // address is not a stream.
        showsToast(3, "Not a stream: http://localhost:8000/index.html");
    }
}
