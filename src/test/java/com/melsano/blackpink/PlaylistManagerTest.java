/*
 * Drives the four playlist manager services with the same intents their screens build: LOAD with
 * an age limit, SAVE, EXPAND and CANCEL. Each Section bundles a manager class with its static
 * playlist accessors, its status query and the four resource arrays its expansion reads. setUp
 * registers one local receiver for every section's five broadcast names, and run clears what it
 * collected, starts the intent, settles the host and reports each broadcast as "NAME STATUS".
 * Playlists are saved as JSON files in the app's files directory. Podcast feeds come from a
 * loopback server on port 8089. tearDown sets every static playlist back to null because those
 * outlive a single test.
 */
package com.melsano.blackpink;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The four playlist managers (job 9) driven with the intents their screens build, and a screen's
 * list from its manager's expansion with the refresh item (jobs 1 and 4).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key used in these intents, FILENAME, STATUS, MAX_AGE_MILLISECS and the others,
     * is this prefix followed by the key's name.
     */
    private static final String EXTRA = "com.melsano.blackpink.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 3,600,000, the limit the screens pass with LOAD.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * A feed with two episodes whose enclosures point at the loopback server as ep1.mp3 and
     * ep2.mp3.
     */
    static final String FEED = "<rss><channel><title>Show</title>" + episode(1, "one") + episode(2, "two") + "</channel></rss>";

    static String episode(int n, String title) {
        return "<item><title>Episode " + title + "</title><enclosure url=\"http://localhost:8089/ep" + n
                + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    /** One section: its manager, the static playlist it is handed, its status query, its track arrays */
    static final class Section {
        final String number;
        final Class<? extends Service> manager;
        /**
         * Setter and getter for the static playlist the section's manager works on. Each manager
         * names these differently, so they are passed in as method references.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Always four ids, in this order: files, titles, descriptions, track types. expandIntent
         * reads them by index 0 to 3.
         */
        final int[] arrays;

        Section(String number, Class<? extends Service> manager, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status, int... arrays) {
            this.number = number;
            this.manager = manager;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.status = status;
            this.arrays = arrays;
        }

        String file() {
            return "Audio" + number + "_playlist.json";
        }

        Intent intent(Context ctx, String action) {
            // For section 391120 the action is
            // "com.melsano.blackpink.Audio391120.PlaylistManager.action.LOAD" and the filename
            // "Audio391120_playlist.json". The explicit manager class makes the intent start that
            // service.
            return new Intent("com.melsano.blackpink.Audio" + number + ".PlaylistManager.action." + action, null, ctx, manager)
                    .putExtra(EXTRA + "FILENAME", file());
        }

        String broadcast(String name) {
            return "com.melsano.blackpink.Audio" + number + ".PlaylistManager.broadcast." + name;
        }

        /** As the screen's expandPlaylist(): hands over the unexpanded playlist, then the EXPAND intent */
        Intent expandIntent(Context ctx) {
            // The path for 391120 is "Audio391120/playlist_841266_750743_391120", which later
            // becomes the expanded playlist's id and folder.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
            expander.path = "Audio" + number + "/playlist_841266_750743_" + number;
            expander.ownerClassName = "com.melsano.blackpink.Audio" + number;
            // The unexpanded playlist is put in the manager's static field before the intent is
            // built, because the EXPAND intent carries only resource ids and no playlist.
            setPlaylist.accept(expander.build());
            return intent(ctx, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
    }

    static final Section S373069 = new Section("373069", Audio373069_PlaylistManager.class,
            Audio373069_PlaylistManager::setCurrentPlaylist, Audio373069_PlaylistManager::getCurrentPlaylist,
            Audio373069_PlaylistManager::getStatus, R.array.Audio373069_track_files, R.array.Audio373069_track_titles,
            R.array.Audio373069_track_descriptions, R.array.Audio373069_track_types);
    static final Section S391118 = new Section("391118", Audio391118_PlaylistManager.class,
            Audio391118_PlaylistManager::setLastPlaylist, Audio391118_PlaylistManager::getLastPlaylist,
            Audio391118_PlaylistManager::getStatus, R.array.Audio391118_track_files, R.array.Audio391118_track_titles,
            R.array.Audio391118_track_descriptions, R.array.Audio391118_track_types);
    static final Section S391119 = new Section("391119", Audio391119_PlaylistManager.class,
            Audio391119_PlaylistManager::setPlaylist, Audio391119_PlaylistManager::getPlaylist,
            Audio391119_PlaylistManager::getState, R.array.Audio391119_track_files, R.array.Audio391119_track_titles,
            R.array.Audio391119_track_descriptions, R.array.Audio391119_track_types);
    static final Section S391120 = new Section("391120", Audio391120_PlaylistManager.class,
            Audio391120_PlaylistManager::setCurrentPlaylist, Audio391120_PlaylistManager::getCurrentPlaylist,
            Audio391120_PlaylistManager::getStatus, R.array.Audio391120_track_files, R.array.Audio391120_track_titles,
            R.array.Audio391120_track_descriptions, R.array.Audio391120_track_types);
    static final Section[] SECTIONS = {S373069, S391118, S391119, S391120};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private SystemHost host;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        host = new SystemHost();
        IntentFilter filter = new IntentFilter();
        // With DEFAULT listed as a category, broadcasts that carry that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Section section : SECTIONS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(section.broadcast(name));
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
        if (server != null) {
            server.close();
        }
        for (Section section : SECTIONS) {
            // Clears each manager's static playlist so that the next test does not start with this
            // test's playlist.
            section.setPlaylist.accept(null);
        }
    }

    /** Runs the intent and returns the broadcasts it gave, as "NAME STATUS" */
    private List<String> run(Section section, Intent intent) {
        broadcasts.clear();
        app.startService(intent);
        host.settle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips the section's broadcast prefix from the action. For example,
            // ".../broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND", and a broadcast without a STATUS gives just its
            // name.
            String name = broadcast.getAction().substring(section.broadcast("").length());
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            names.add(status != null ? name + " " + status : name);
        }
        return names;
    }

    /** The screens' LOAD intent; a started intent is delivered once, so each run gets a new one */
    private Intent load(Section section, long maxAge) {
        return section.intent(app, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private boolean saved(Section section) {
        return new File(app.getFilesDir(), section.file()).exists();
    }

    /** Dates the saved file the given hours back, as if it had been written then */
    private void age(Section section, int hours) throws Exception {
        File file = new File(app.getFilesDir(), section.file());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The long literal keeps the product from overflowing int. For 23 hours it is 82,800,000
        // ms, under ONE_DAY's 86,400,000, and for 25 hours it is 90,000,000 ms, over it.
        json.put("lastModifiedMillis", System.currentTimeMillis() - hours * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private PlaylistStatus status(Section section) {
        // The Application is a ContextWrapper, so it is a valid argument to each manager's status
        // function.
        return section.status.apply(app);
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Puts type, URI, title and album for each item into one string, so two playlists can
            // be compared with a single list equality.
            uris.add(item.type + " " + item.uri + " " + item.title + " " + item.album);
        }
        return uris;
    }

    /**
     * LOAD with the screens' one-day limit: missing, fresh, stale; the load intent without a
     * limit takes a stale file; a broken file is an error.
     */
    @Test
    public void loadTellsFreshStaleAndMissingFiles() throws Exception {
        for (Section section : SECTIONS) {
            // The section number is the assertion message, so a failure names the manager it came
            // from.
            assertEquals(section.number, List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(section, load(section, ONE_DAY)));
            assertEquals(PlaylistStatus.NOT_FOUND, status(section));

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("playlist_" + section.number, "Audio" + section.number);
            expander.addTracks(new String[] {"track1.wav"}, new String[] {"One"}, new String[] {"d"}, new String[] {"asset"});
            section.setPlaylist.accept(expander.build());
            assertEquals(List.of("PLAYLIST_SAVED"), run(section, section.intent(app, "SAVE")));
            // Clearing the static playlist makes the following loads read the saved file rather
            // than find the playlist already in memory.
            section.setPlaylist.accept(null);

            age(section, 23);
            assertEquals(section.number, List.of("PLAYLIST_LOADED"), run(section, load(section, ONE_DAY)));
            assertEquals(PlaylistStatus.FRESH, status(section));
            assertEquals("playlist_" + section.number, section.getPlaylist.get().id);
            assertEquals("track1.wav", section.getPlaylist.get().getItem(0).uri);

            age(section, 25);
            section.setPlaylist.accept(null);
            // A stale file is reported as STALE and leaves no playlist loaded.
            assertEquals(section.number, List.of("PLAYLIST_NOT_LOADED STALE"), run(section, load(section, ONE_DAY)));
            assertEquals(PlaylistStatus.STALE, status(section));
            assertNull(section.getPlaylist.get());

            // A max age of 0 loads the stale file anyway.
            assertEquals(section.number, List.of("PLAYLIST_LOADED"), run(section, load(section, 0L)));

            // A file that is not a playlist ends the load (a LOADING status left behind keeps the screen waiting)
            Files.write(new File(app.getFilesDir(), section.file()).toPath(), "{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
            assertEquals(section.number, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(section, load(section, 0L)));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(section));
        }
    }

    /**
     * EXPAND (fetching the podcast feed, then saving) and LOAD give the same tracks; the playback
     * service that plays the unexpanded playlist takes the expanded one
     */
    @Test
    public void expandSaveThenLoadGivesTheSameTracks() throws Exception {
        server = new LocalServer().serve("/podcast.xml", "application/rss+xml", FEED);
        AudioService player = host.service(AudioService.class);
        for (Section section : SECTIONS) {
            Intent expand = section.expandIntent(app);
            // The player is given the unexpanded playlist first. assertSame further down shows
            // that it holds the expanded object afterwards.
            player.setPlaylist(section.getPlaylist.get());
            assertEquals(section.number, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(section, expand));
            assertEquals(PlaylistStatus.SAVED, status(section));
            Playlist expanded = section.getPlaylist.get();
            assertSame(section.number, expanded, player.getPlaylist());
            assertEquals("playlist_841266_750743_" + section.number, expanded.id);
            assertEquals("Audio" + section.number, expanded.folder);
            List<String> tracks = uris(expanded);
            // The two podcast sections add the feed's two episodes after their three bundled
            // tracks, giving five. Their album is the feed title, "Show".
            boolean podcast = section == S391118 || section == S391120;
            assertEquals(tracks.toString(), podcast ? 5 : 3, tracks.size());
            if (podcast) {
                assertEquals("FILE http://localhost:8089/ep1.mp3 Episode one Show", tracks.get(3));
                assertEquals("FILE http://localhost:8089/ep2.mp3 Episode two Show", tracks.get(4));
            }

            section.setPlaylist.accept(null);
            assertEquals(List.of("PLAYLIST_LOADED"), run(section, load(section, ONE_DAY)));
            Playlist loaded = section.getPlaylist.get();
            assertEquals(tracks, uris(loaded));
            // Besides equal track strings, the loaded playlist must also match the expanded one by
            // its own matches check.
            assertTrue(loaded.matches(expanded));
        }
    }

    /**
     * CANCEL reaches a running expansion (it comes while the feed is fetched, with a LOAD queued
     * behind): neither expands, saves nor loads, and each reports itself cancelled.
     */
    @Test
    public void cancelStopsARunningExpansionAndTheQueuedLoad() throws Exception {
        Section section = S391120;
        // A raw HttpServer is used so the handler can act while the feed is being fetched. It
        // delivers a LOAD and then a CANCEL straight to the manager through onStartCommand, with
        // start ids 101 and 102, and only then sends the feed.
        HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        feed.createContext("/podcast.xml", exchange -> {
            Service manager = host.service(section.manager);
            manager.onStartCommand(load(section, 0L), 0, 101);
            manager.onStartCommand(section.intent(app, "CANCEL"), 0, 102);
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feed.start();
        try {
            Intent expand = section.expandIntent(app);
            Playlist unexpanded = section.getPlaylist.get();
            // Both the running expansion and the queued load report themselves cancelled, and the
            // static playlist is still the unexpanded object.
            assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), run(section, expand));
            assertSame(unexpanded, section.getPlaylist.get());
        } finally {
            feed.stop(0);
        }
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status(section));
        // Nothing is saved, so no playlist file exists.
        assertFalse(saved(section));
    }

    /** An EXPAND still queued when a CANCEL came neither expands nor saves, and reports itself cancelled */
    @Test
    public void expandQueuedBehindCancelIsCancelled() {
        for (Section section : SECTIONS) {
            // A CANCEL with nothing running broadcasts nothing, yet the EXPAND that follows it
            // still reports CANCELLED_EXPANDING.
            assertEquals(List.of(), run(section, section.intent(app, "CANCEL")));
            List<String> reports = run(section, section.expandIntent(app));
            assertEquals(section.number, "ERROR CANCELLED_EXPANDING", reports.get(0));
            assertFalse(reports.contains("PLAYLIST_EXPANDED"));
            // The unexpanded playlist built by expandIntent stays empty because no expansion ran.
            assertEquals(0, section.getPlaylist.get().size());
            assertFalse(saved(section));
        }
    }

    /** A section screen with a podcast feed lists the feed's episodes; refresh expands it again with the spinner */
    @Test
    public void screenListsTheExpandedFeedAndRefreshExpandsAgain() throws Exception {
        server = new LocalServer().serve("/podcast.xml", "application/rss+xml", FEED);
        Activity activity = host.launch(Audio391120.class).get();
        // Launching the screen expands its playlist from the feed into three bundled tracks and
        // two episodes, and saves the file.
        assertEquals(List.of("Bundled track", "Remote track", "Live radio", "Episode one", "Episode two"), rows(activity));
        assertTrue(saved(S391120));

        // Serving a third episode at the same path changes what the next fetch returns.
        server.serve("/podcast.xml", "application/rss+xml", FEED.replace("</channel>", episode(3, "three") + "</channel>"));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // The refresh item's action view, the spinner, is expanded while the expansion runs and
        // must be collapsed again once the host settles.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, rows(activity).size());
        assertEquals("Episode three", rows(activity).get(5));
    }

    /** A busy status left behind by a process that ended mid-expansion does not keep the screen waiting */
    @Test
    public void screenExpandsAgainAfterTheProcessEndedMidExpansion() throws Exception {
        server = new LocalServer().serve("/podcast.xml", "application/rss+xml", FEED);
        // commit writes the leftover EXPANDING status before the screen starts, as if an earlier
        // process had died mid-expansion.
        app.getSharedPreferences("com.melsano.blackpink.Audio391120.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        Activity activity = host.launch(Audio391120.class).get();
        assertEquals(5, rows(activity).size());
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A 2000-pixel-tall layout attaches every row. The count check below fails if any row was
        // left off-screen.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()));
        }
        assertEquals(list.getAdapter().getItemCount(), titles.size());
        return titles;
    }
}
