package com.melsano.blackpink;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline actions of a row's menu (groups 11-19) and the cache service behind them: download,
 * cancel, refusal of an HTML answer, delete, download and play, save and load of the cache map,
 * the merge of a screen's own cache file and the updater. Each screen has its own copy of the
 * menu handling, so the actions are spread over Audio373069, Audio391119 and Audio391120.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * These are the bytes the server sends as audio/mpeg. A downloaded file must match them byte
     * for byte.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6};
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private SystemHost host;
    private LocalServer server;
    /**
     * Every launched screen is kept here so restart can tear them all down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new SystemHost();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        // server is null when setUp failed before creating it.
        if (server != null) {
            server.close();
        }
        host.close();
    }

    @Test
    public void downloadIsStoredShownAndLoadedBackAfterRestart() throws Exception {
        String url = serveTrack("Audio373069");
        Activity screen = start(Audio373069.class);
        // Row 1 is the track served at track2.mp3. Before a download it shows no status.
        assertEquals("", status(screen, 1));

        // Group 12 starts the download.
        select(screen, 1, 12);

        File file = new File(app.getFilesDir(), "audio_cache/track2.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("Downloaded", status(screen, 1));
        // Once the track is downloaded, the row offers 14 and delete (19) in place of 11 and 12.
        assertEquals(Arrays.asList(14, 19), cacheGroups(screen, 1));

        // The map was saved; a new service after the process ends loads it for the screen
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());
        // Nothing in memory survives this, so the status below can only come from the saved file.
        restart();
        screen = start(Audio373069.class);
        assertEquals("Downloaded", status(screen, 1));
        assertEquals(file.getPath(), host.service(AudioCacheService.class).getFilePath(url));
    }

    /** While the download waits, the row offers cancel; the downloader then drops it. */
    @Test
    public void cancelStopsTheQueuedDownload() throws Exception {
        String url = serveTrack("Audio373069");
        Activity screen = start(Audio373069.class);

        // pick does not settle, and idling only the main looper leaves the download queued, so the
        // row can be checked mid-way.
        pick(screen, 1, 12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Queued", status(screen, 1));
        assertEquals(Arrays.asList(13, 14), cacheGroups(screen, 1));
        pick(screen, 1, 13);
        // Settling lets the downloader reach the cancelled entry.
        host.settle();

        assertFalse(new File(app.getFilesDir(), "audio_cache/track2.mp3").exists());
        assertEquals(CacheItem.Status.CANCELLED, host.service(AudioCacheService.class).getCacheItem(url).status);
        assertEquals("", status(screen, 1));
        assertEquals(Arrays.asList(11, 12, 14), cacheGroups(screen, 1));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String url = LocalServer.BASE + "/Audio373069/track2.mp3";
        // The answer is HTML under an .mp3 path, and it must be refused for its content type.
        server.serve("/Audio373069/track2.mp3", "text/html; charset=utf-8", "<html>Not here</html>");
        Activity screen = start(Audio373069.class);
        listenForErrors();

        select(screen, 1, 12);

        assertFalse(new File(app.getFilesDir(), "audio_cache/track2.mp3").exists());
        assertEquals(1, errors.size());
        // The FILE extra of the error names the content type that was refused.
        assertTrue(errors.get(0).getStringExtra("com.melsano.blackpink.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, host.service(AudioCacheService.class).getCacheItem(url).status);
        assertEquals("", status(screen, 1));
        assertEquals(Arrays.asList(11, 12, 14), cacheGroups(screen, 1));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = serveTrack("Audio391119");
        Activity screen = start(Audio391119.class);
        select(screen, 1, 12);
        File file = new File(app.getFilesDir(), "audio_cache/track2.mp3");
        assertTrue(file.exists());

        select(screen, 1, 19);

        assertFalse(file.exists());
        assertFalse(host.service(AudioCacheService.class).isCached(url));
        assertEquals("", status(screen, 1));
        assertEquals(Arrays.asList(11, 12, 14), cacheGroups(screen, 1));
    }

    @Test
    public void downloadAndPlayStartsTheServiceOnTheFile() throws Exception {
        String url = serveTrack("Audio391120");
        Activity screen = start(Audio391120.class);

        select(screen, 1, 11);

        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(url, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertTrue(new File(app.getFilesDir(), "audio_cache/track2.mp3").exists());
        assertEquals("Playing \u00b7 Downloaded", status(screen, 1));
    }

    /** Download and play while the player holds another section's list: this section's list is loaded for it */
    @Test
    public void downloadAndPlayTakesOverFromAnotherSection() throws Exception {
        String url = serveTrack("Audio373069");
        // Playing row 0 of Audio391119 leaves the player holding that section's list.
        row(start(Audio391119.class), 0).performClick();
        host.settle();
        Activity screen = start(Audio373069.class);

        select(screen, 1, 11);

        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(url, player.getCurrentItem().uri);
    }

    /**
     * Each screen merges its own older cache file into the shared map, which is saved at once, and
     * deletes it: the shared entry wins, but keeps the file the older one knows.
     */
    @Test
    public void screenCacheFileIsMergedIntoTheSharedMapAndDeleted() throws Exception {
        String url = LocalServer.BASE + "/Audio373069/track2.mp3";
        String other = LocalServer.BASE + "/Audio373069/other.mp3";
        File dir = new File(app.getFilesDir(), "audio_cache");
        dir.mkdirs();
        File file = new File(dir, "track2.mp3");
        Files.write(file.toPath(), AUDIO);
        // The screen's own file knows the download; the shared one has a position for it and
        // another track
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPath(url, file.getPath());
        own.setDownloaded(url, true);
        own.setStatus(url, CacheItem.Status.DOWNLOADED);
        own.save(app, "Audio373069_cache.dat");
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setValue(url, 3000);
        shared.setStatus(url, CacheItem.Status.STOPPED);
        shared.setValue(other, 1000);
        shared.save(app, CACHE_FILE);

        Activity screen = start(Audio373069.class);

        AudioCacheService cache = host.service(AudioCacheService.class);
        CacheItem merged = cache.getCacheItem(url);
        assertTrue(merged.hasFile);
        // The position comes from the shared entry, while the file comes from the screen's own
        // entry.
        assertEquals(3000, merged.position);
        assertEquals(file.getPath(), cache.getFilePath(url));
        assertEquals(1000, cache.getCacheItem(other).position);
        assertEquals("Downloaded", status(screen, 1));
        assertFalse(app.getFileStreamPath("Audio373069_cache.dat").exists());
        // Once the screen's file is deleted, it is marked under notfound_ plus the file name in
        // the service's preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio373069_cache.dat", false));
        // The merged map is on disk already, without a restart.
        assertTrue(AudioCacheMap.load(app, CACHE_FILE).isCached(url));
    }

    /** A download that ends after the service moved to another cache file goes to the updater. */
    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String url = serveTrack("Audio373069");
        Activity screen = start(Audio373069.class);
        // Without settling, the download is still running when the service switches file.
        pick(screen, 1, 12);
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchFile("other_cache.dat");
        host.settle();

        // The current map no longer tracks the track, so the result can only be in the file the
        // download began under.
        assertFalse(cache.isTracked(url));
        AudioCacheMap saved = AudioCacheMap.load(app, CACHE_FILE);
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        assertTrue(new File(saved.getPath(url)).exists());
        assertEquals("Downloaded", status(screen, 1));
    }

    /** A request for a file that is already downloaded ends at once: the notification goes. */
    @Test
    public void downloadOfACachedFileEndsAtOnce() throws Exception {
        String url = serveTrack("Audio373069");
        Activity screen = start(Audio373069.class);
        select(screen, 1, 12);
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Downloading an already cached track reports true and stops the foreground notification.
        assertTrue(cache.downloadFile(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** A file loaded while another one is current can be loaded again. */
    @Test
    public void fileThatIsNotCurrentLoadsAgain() throws Exception {
        String url = LocalServer.BASE + "/Audio373069/track2.mp3";
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioCacheMap map = new AudioCacheMap(null);
        // The same file is loaded twice with different positions. Only the second load's 2000 may
        // survive.
        for (int position : new int[] {1000, 2000}) {
            map.setValue(url, position);
            map.save(app, "other_cache.dat");
            app.startService(new Intent("com.melsano.blackpink.AudioCache.action.LOAD_CACHE", null, app,
                    AudioCacheService.class).putExtra("com.melsano.blackpink.extra.FILENAME", "other_cache.dat"));
            host.settle();
        }

        cache.switchFile("other_cache.dat");
        assertEquals(2000, cache.getCacheItem(url).position);
    }

    /** A change made while the previous file's save runs is not taken as saved by it. */
    @Test
    public void changeDuringTheSaveOfThePreviousFileIsSavedLater() throws Exception {
        String url = LocalServer.BASE + "/Audio373069/track2.mp3";
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Settling here makes CACHE_FILE the current file, so the next switch saves it while the
        // change below is made.
        cache.switchFile(CACHE_FILE);
        host.settle();
        cache.switchFile("other_cache.dat");
        cache.setFileStatus(url, CacheItem.Status.STOPPED);
        host.settle();

        restart();
        // The change must reach other_cache.dat on disk and survive the restart.
        assertEquals(CacheItem.Status.STOPPED, AudioCacheMap.load(app, "other_cache.dat").getStatus(url));
    }

    private String serveTrack(String section) {
        server.serve("/" + section + "/track2.mp3", "audio/mpeg", AUDIO);
        return LocalServer.BASE + "/" + section + "/track2.mp3";
    }

    private Activity start(Class<? extends Activity> type) {
        ActivityController<? extends Activity> controller = host.launch(type);
        screens.add(controller);
        return controller.get();
    }

    /**
     * The screens stop, the services end (what they start on the way out runs to the end) and a
     * new process starts with nothing in memory.
     */
    private void restart() {
        // Screens go first, then settling runs what they started. After closing the host, settling
        // again runs what the services started on the way out.
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        screens.clear();
        host.settle();
        host.close();
        host.settle();
        host = new SystemHost();
    }

    private View row(Activity screen, int position) {
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out the window makes the RecyclerView bind rows. Otherwise
        // findViewHolderForAdapterPosition returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private String status(Activity screen, int position) {
        TextView view = row(screen, position).findViewById(R.id.row_status);
        // A hidden status view counts as no status.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "";
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder menu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /** The offline groups (11-19) the row's menu offers. */
    private List<Integer> cacheGroups(Activity screen, int position) {
        ContextMenuBuilder menu = menu(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            int group = menu.getItem(i).getGroupId();
            if (group >= 11 && group <= 19) {
                groups.add(group);
            }
        }
        return groups;
    }

    /** Picks the menu entry of the group, as a tap on it does, and lets everything settle. */
    private void select(Activity screen, int position, int group) {
        pick(screen, position, group);
        host.settle();
    }

    private void pick(Activity screen, int position, int group) {
        ContextMenuBuilder menu = menu(screen, position);
        MenuItem item = null;
        // If a group has several entries, the last one is picked.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                item = menu.getItem(i);
            }
        }
        assertNotNull("menu entry of group " + group, item);
        // The screen must report the entry as handled.
        assertTrue(screen.onContextItemSelected(item));
    }

    private void listenForErrors() {
        IntentFilter filter = new IntentFilter("com.melsano.blackpink.AudioCache.broadcast.ERROR");
        // The filter lists CATEGORY_DEFAULT. An intent carrying a category the filter lacks would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
    }
}
