package com.melsano.blackpink;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info from a row's context menu: progress dialog 3, then dialog 2 with what could be read.
 * Each screen's own helper classes are driven once.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String STREAM = LocalServer.BASE + "/stream";
    /**
     * The expected multi-line texts are joined with the platform's line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private SystemHost host;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        host = new SystemHost();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
        host.close();
    }

    private <T extends Activity> T launch(Class<T> type) {
        return host.launch(type).get();
    }

    /** The row menu's Track info entry: the row position as item id, the action (6) as group. */
    private static MenuItem trackInfo(int position) {
        // The item id is the row position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        return item;
    }

    /**
     * Picks Track info for a row, checks that progress dialog 3 shows, runs the load and returns
     * dialog 2. Robolectric's removeDialog drops the dialog without dismissing it.
     */
    private Dialog showTrackInfo(Activity activity, int position) {
        activity.onContextItemSelected(trackInfo(position));
        Dialog progress = shadowOf(activity).getDialogById(3);
        // The load is only queued at this point, so the progress dialog must already be showing;
        // the load runs in settle().
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.settle();
        // The load's end removes dialog 3.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    /** The text of a dialog 2 line, or null when the line is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // The view must exist in dialog 2, or this throws a NullPointerException.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        Audio373069 activity = launch(Audio373069.class);
        // Retriever tags are kept per data source; an asset is its place in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio373069/track1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor can be closed because the key already holds the offset.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog info = showTrackInfo(activity, 0);

        assertEquals("Bundled track", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("First Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("Plays from the app", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsServerFigures() {
        // Per the assertions below: 12 listeners, 1 online, 40 peak, 100 maximum, 9 unique, 128
        // kbps. Everything after the sixth comma is the song, keeping its own comma.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Night Song, live</body></html>");
        Audio391119 activity = launch(Audio391119.class);

        Dialog info = showTrackInfo(activity, 2);

        // Track title, a blank line, then the song from the status page.
        assertEquals("Live radio" + NL + NL + "Night Song, live", text(info, R.id.title_text));
        assertEquals("Server online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A live stream", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void unreadableStatusPageIsRememberedAndNotAskedAgain() {
        // A body with no comma-separated figures cannot be read.
        server.serve("/7.html", "text/html", "<html><body>Service unavailable</body></html>");
        Audio391120 activity = launch(Audio391120.class);

        Dialog info = showTrackInfo(activity, 2);

        assertEquals(STREAM, activity.lastBadHtml);
        assertEquals("Live radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A live stream", text(info, R.id.description_text));

        // The stream last recorded as bad is not asked again, even once its page is good
        server.serve("/7.html", "text/html", "1,1,1,1,1,64,Song");
        showTrackInfo(activity, 2);
        assertEquals("", activity.trackInfoShoutcast);
    }

    @Test
    public void remoteFileShowsItsTags() {
        String uri = LocalServer.BASE + "/Audio391118/track2.mp3";
        // The key must equal the URI string the screen hands to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Audio391118 activity = launch(Audio391118.class);

        Dialog info = showTrackInfo(activity, 1);

        assertEquals("Remote track", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        // No album tag was added, so the album line is hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
        assertEquals("Streams or downloads from the server", text(info, R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        // A saved playlist names an asset that the app no longer ships, after one that it does
        Playlist saved = new Playlist.PlaylistExpander("playlist_841266_750743_391118", "Audio391118")
                .addTracks(new String[] {"track1.wav", "gone.wav"}, new String[] {"Bundled track", "Old track"},
                        new String[] {"Plays from the app", "Was bundled once"}, new String[] {"asset", "asset"})
                .build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio391118_playlist.json");
        Audio391118 activity = launch(Audio391118.class);

        // The dialog that showed the other track's info shows this one's
        showTrackInfo(activity, 0);
        Dialog info = showTrackInfo(activity, 1);

        assertEquals("Old track", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("Was bundled once", text(info, R.id.description_text));
    }

    @Test
    public void progressWithNoTrackLeftShowsErrorToast() {
        Audio391119 activity = launch(Audio391119.class);
        // Dialog 3 prepared with no lookup pending, as when it is restored after the lookup ended:
        // the screen closes it with a toast
        activity.showDialog(3);
        host.settle();

        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
