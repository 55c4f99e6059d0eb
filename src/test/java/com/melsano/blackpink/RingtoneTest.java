/*
 * Drives the row context menu's ringtone, alarm and notification entries on Audio373069 and checks
 * what SetRingtoneService leaves behind. setUp grants the permissions, reports storage as mounted
 * and puts MediaStoreProvider in place of the media store. It also records the last segment of
 * each outcome broadcast in results. Each test opens the screen through SystemHost, builds the
 * row's menu with menuItem, selects an entry and settles. It then follows the system setting
 * through soundFile into the provider and compares file bytes. tearDown closes the host and, when
 * one was started, the server.
 */
package com.melsano.blackpink;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: a row's context menu sets the track as ringtone or alarm sound through SetRingtoneService,
 * with the storage and write-settings permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * One entry per outcome broadcast, such as "RINGTONE_SET" or "ERROR", in arrival order, so
     * assertEquals against a one-element list also rules out extra broadcasts.
     */
    private final List<String> results = new ArrayList<>();
    private SystemHost host;
    /**
     * Null in the tests that need no network, which tearDown checks for.
     */
    private LocalServer server;

    @Before
    public void setUp() {
        // The host must be built before the receiver is registered: its constructor clears the
        // LocalBroadcastManager instance, which would drop a receiver registered earlier.
        host = new SystemHost();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Puts MediaStoreProvider under the media store authority, so the service's inserts, file
        // writes and the queries in soundFile all reach its rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The filter lists both outcome actions, so a success and a failure are each recorded.
        IntentFilter filter = new IntentFilter("com.melsano.blackpink.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.melsano.blackpink.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so "...SetRingtoneService.RINGTONE_SET" is
                // stored as "RINGTONE_SET".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        // Row 0 is the bundled track: the file must land in the shared Ringtones directory as
        // track1.wav, byte for byte equal to the asset.
        Audio373069 screen = start();
        screen.onContextItemSelected(menuItem(screen, 0, R.string.audio_context_menu_ringtone));
        host.settle();

        assertEquals(List.of("RINGTONE_SET"), results);
        File file = soundFile(Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "track1.wav"), file);
        try (InputStream asset = app.getAssets().open("Audio373069/track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void remoteTrackIsDownloadedAsAlarmSound() throws Exception {
        // Five known bytes served at the remote track's path; the saved alarm file must hold
        // exactly these, so it must come from the download.
        byte[] body = {1, 2, 3, 4, 5};
        server = new LocalServer().serve("/Audio373069/track2.mp3", "audio/mpeg", body);
        Audio373069 screen = start();
        screen.onContextItemSelected(menuItem(screen, 1, R.string.audio_context_menu_alarm_sound));
        host.settle();

        assertEquals(List.of("RINGTONE_SET"), results);
        File file = soundFile(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "track2.mp3"), file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadedTrackIsCopiedFromTheCache() throws Exception {
        // The server runs but serves nothing for track2, so the bytes 7, 8, 9 in the notification
        // file can only come from the cache entry set up below.
        server = new LocalServer();
        Audio373069 screen = start();
        String url = LocalServer.BASE + "/Audio373069/track2.mp3";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cache file is written first; only then are its path and downloaded flag recorded, so
        // the map never points at a missing file.
        File download = new File(cacheMap.createPath(url));
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), new byte[] {7, 8, 9});
        cacheMap.setPath(url, download.getPath());
        cacheMap.setDownloaded(url, true);

        screen.onContextItemSelected(menuItem(screen, 1, R.string.audio_context_menu_notification_sound));
        host.settle();

        assertEquals(List.of("RINGTONE_SET"), results);
        File file = soundFile(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION);
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unreadableTrackEndsInErrorAndKeepsTheSetting() throws Exception {
        // Nothing is served for the remote track, so the download fails: one ERROR broadcast, and
        // the ringtone setting stays unset.
        server = new LocalServer();
        Audio373069 screen = start();
        screen.onContextItemSelected(menuItem(screen, 1, R.string.audio_context_menu_ringtone));
        host.settle();

        assertEquals(List.of("ERROR"), results);
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
    }

    @Test
    public void liveStreamIsRefusedWithItsToast() {
        // Row 2 is the live stream: it is refused with a toast naming the sound kind, with no
        // broadcast and no setting written.
        Audio373069 screen = start();
        screen.onContextItemSelected(menuItem(screen, 2, R.string.audio_context_menu_ringtone));
        host.settle();

        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
    }

    private Audio373069 start() {
        return host.launch(Audio373069.class).get();
    }

    /** The item the row's context menu offers under that title, as a long press builds it. */
    private static MenuItem menuItem(Audio373069 screen, int position, int title) {
        // RecyclerView creates view holders only during layout, so the window is measured and laid
        // out at 480 by 800 before asking for the row's holder.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu through the row view's own context-menu creation, as a long press does.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        String text = screen.getString(title);
        // Matches by the title's string; a screen that offers no such entry fails the test with
        // the missing title.
        for (int i = 0; i < menu.size(); i++) {
            if (text.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** The file of the media store entry that the sound setting names, marked as that sound. */
    private File soundFile(String setting, String mark) {
        // The setting holds a content URI; its row must carry the given mark as 1 and a _data path
        // naming an existing file.
        Uri uri = Uri.parse(Settings.System.getString(resolver, setting));
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA, mark}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(1));
            File file = new File(cursor.getString(0));
            assertTrue(file.isFile());
            return file;
        }
    }

    /**
     * Plays the device's media store: an inserted entry gets its file under its relative path in
     * shared storage, which openFile opens and the _data column names.
     */
    public static class MediaStoreProvider extends ContentProvider {

        /**
         * Inserted rows in order; a row's id is its position plus one.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The relative path is used as the public directory type, so a relative path naming
            // the Ringtones directory with display name track1.wav maps to track1.wav inside that
            // directory.
            File file = new File(Environment.getExternalStoragePublicDirectory(
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                    values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
            rows.add(row);
            // The id is the new row count: the first insert gets id 1, the second id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private ContentValues row(Uri uri) {
            // Turns the 1-based id back into a list index; an id with no row throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores selection and sort order and always returns exactly the one row the URI
            // names, with the requested columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // SQLite keeps a boolean as 1 or 0
                Object value = row(uri).get(projection[i]);
                // Stored booleans are returned as 1 or 0, so soundFile can read the mark with
                // getInt.
                values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(row(uri).getAsString(MediaStore.MediaColumns.DATA));
            // The directory may not exist yet, so it is created before the descriptor is opened in
            // the requested mode.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates and deletes change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
