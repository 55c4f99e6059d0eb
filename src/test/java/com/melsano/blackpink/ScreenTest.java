/*
 * Runs the same screen checks against each of the four section screens, named by class, with a
 * flag for whether the screen lists the podcast episode. setUp serves FEED from LocalServer and
 * builds a SystemHost; each test opens its screen by name through open. The static helpers row,
 * text and color read views and resources, and tint reads control filters. The checks cover the
 * title, the row titles and the control tints, then a tap on a row, then the long-press menu and
 * its Share entry.
 */
package com.melsano.blackpink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each section screen as the launcher opens it: its title, playlist and tinted controls, a tap
 * that plays a row, and the row menu with Share. The four screens are separate code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * A one-item RSS feed whose episode, "Episode one", becomes the fourth row on screens with the
     * podcast flag set.
     */
    static final String FEED = "<rss><channel><title>Show</title><item><title>Episode one</title>"
            + "<description>First</description><enclosure url=\"" + LocalServer.BASE + "/episode1.mp3\" "
            + "type=\"audio/mpeg\"/></item></channel></rss>";

    /**
     * "{0}" names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio373069", false}, {"Audio391118", true}, {"Audio391119", false}, {"Audio391120", true}});
    }

    private final String name;
    private final boolean hasPodcast;
    private SystemHost host;
    private LocalServer server;

    /**
     * The runner builds one instance per parameter row, with the class name and the podcast flag.
     */
    public ScreenTest(String name, boolean hasPodcast) {
        this.name = name;
        this.hasPodcast = hasPodcast;
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().serve("/podcast.xml", "application/rss+xml", FEED);
        host = new SystemHost();
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    /** Starts a screen the way the launcher does (as Launch) and lets it settle. */
    static Activity open(SystemHost host, String name) throws Exception {
        // Resolves the screen class by its simple name in the app package; asSubclass fails for
        // any class that is not an Activity.
        Class<? extends Activity> type = Class.forName("com.melsano.blackpink." + name).asSubclass(Activity.class);
        return host.launch(type).get();
    }

    static View row(Activity activity, int position) {
        // The screen may be too short for every row: scroll to it and lay the list out again
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        // String.valueOf turns the view's CharSequence into a String, so it can be compared with
        // assertEquals.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static int color(Activity activity, int id) {
        return activity.getResources().getColor(id, null);
    }

    /** The colour a control is tinted with (SRC_IN), as hex. */
    private static String tint(Activity activity, int id) {
        // The control must carry a PorterDuffColorFilter in SRC_IN mode; the colour comes back as
        // unpadded hex, for example "ff112233".
        PorterDuffColorFilter filter = (PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter();
        assertEquals(PorterDuff.Mode.SRC_IN, filter.getMode());
        return Integer.toHexString(filter.getColor());
    }

    @Test
    public void opensWithTitlePlaylistAndTintedControls() throws Exception {
        Activity activity = open(host, name);

        // The title is looked up by the resource name "<screen>_activity_title"; the action bar
        // and the toolbar must both show it.
        String title = activity.getString(activity.getResources().getIdentifier(
                name + "_activity_title", "string", activity.getPackageName()));
        assertEquals(title, String.valueOf(activity.getActionBar().getTitle()));
        assertEquals(title, String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));

        List<String> expected = new ArrayList<>(Arrays.asList("Bundled track", "Remote track", "Live radio"));
        if (hasPodcast) {
            expected.add("Episode one");
        }
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Each row is scrolled into view before it is read, so lists longer than the screen are
        // read in full.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(text(row(activity, i), R.id.row_title));
        }
        assertEquals(expected, rows);

        // The controls bar takes the toolbar theme's colour, its controls the theme's accent
        // (the off indicators with the theme's secondary alpha)
        View controls = activity.findViewById(R.id.music_controls);
        // The controls bar background must be the primary colour.
        assertEquals(color(activity, R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());
        int accent = color(activity, R.color.on_primary_accent);
        assertEquals(Integer.toHexString(accent), tint(activity, R.id.play));
        // & binds before |, so an accent of 0xFFAABBCC keeps 0xAABBCC and gains alpha 0x80, giving
        // "80aabbcc" for the off indicators.
        assertEquals(Integer.toHexString(0x80000000 | accent & 0xFFFFFF), tint(activity, R.id.indicator_shuffle));
    }

    @Test
    public void tapOnRowPlaysIt() throws Exception {
        Activity activity = open(host, name);

        // Row 1 is the remote track; settling lets AudioService take the start command and the
        // player prepare.
        row(activity, 1).performClick();
        host.settle();

        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
        assertEquals("Remote track", text(activity, R.id.track_title));
        // SystemHost's decoder reports 10000 ms for every source, which the screen shows as
        // "0:10".
        assertEquals("0:10", text(activity, R.id.time_total));
        // While playing, pause is shown and play is gone, and the row's status reads as playing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(activity.getString(R.string.status_playing), text(row(activity, 1), R.id.row_status));
    }

    @Test
    public void longPressOffersTheMenuAndShareSendsTheTrack() throws Exception {
        Activity activity = open(host, name);

        row(activity, 1).performLongClick();
        // The long press shows the row menu as an alert dialog titled with the track's title.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(items.getAdapter().getItem(i)));
        }
        assertEquals("Remote track", String.valueOf(shadowOf(menu).getTitle()));
        // The screen's entries, then the adapter's offline ones
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), titles.subList(0, 5));

        // Share is clicked by its position in the list and must start an ACTION_SEND whose text
        // names the track and its URL under the screen's name.
        shadowOf(menu).clickOnItem(titles.indexOf("Share"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote track " + LocalServer.BASE + "/" + name + "/track2.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
