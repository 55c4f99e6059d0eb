/*
 * Runs the same playback tests against three screens, each opened through ScreenTest.open on a new
 * SystemHost that is closed after the test. Each action, whether a row or button click or an
 * options-menu choice, is followed by host.settle() before the assertions read the AudioService
 * state and the screen's views. Time-based behaviour, such as the paused display blinking or a
 * track running to its end, is driven by advancing the main looper's clock. The shuffle and repeat
 * test also reads the shared preferences the modes are kept in and opens a second screen on the
 * same host.
 */
package com.melsano.blackpink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import static com.melsano.blackpink.ScreenTest.open;
import static com.melsano.blackpink.ScreenTest.row;
import static com.melsano.blackpink.ScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through each first-commit screen (separate code each): the controls, completion by the
 * repeat mode, a source that fails, the shuffle and repeat buttons and the options menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The {0} in the Parameters name shows each screen's name as the test name.
        return Arrays.asList(new Object[][] {{"Audio373069"}, {"Audio391119"}, {"Audio391120"}});
    }

    private final String name;
    private SystemHost host;
    private Activity activity;

    public PlaybackTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        host = new SystemHost();
        activity = open(host, name);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Reads the state from the AudioService instance held by the host, not from the screen.
     */
    private AudioService.State state() {
        return host.service(AudioService.class).getState();
    }

    private String title() {
        return text(activity, R.id.track_title);
    }

    /**
     * Each click is followed by host.settle(), so the assertions after it see the click's result.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Starts the track at that list position by clicking its row.
     */
    private void play(int position) {
        row(activity, position).performClick();
        host.settle();
    }

    private static Menu optionsMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Chooses an options-menu entry (a submenu's too) as a tap on it does. */
    private void choose(int id) {
        // assertTrue makes the test fail if no menu item with that id handled the action, instead
        // of carrying on unnoticed.
        assertTrue(optionsMenu(activity).performIdentifierAction(id, 0));
        host.settle();
    }

    /**
     * Advances the main looper's clock by the given milliseconds and runs the delayed tasks that
     * fall due within that span.
     */
    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pausePlayNextAndPreviousButtons() {
        play(0);
        assertEquals(AudioService.State.Playing, state());
        assertEquals("Bundled track", title());

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, state());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The time display blinks while paused
        View time = activity.findViewById(R.id.time_current);
        // Visibility is sampled at 600 ms and again at 1100 ms after the pause, and it must have
        // changed between the two samples.
        elapse(600);
        int shown = time.getVisibility();
        elapse(500);
        assertNotEquals(shown, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, state());
        assertEquals("Bundled track", title());
        // After play resumes, the time display must be visible again rather than stuck in a
        // blinked-off state.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals(AudioService.State.Playing, state());
        assertEquals("Remote track", title());

        click(R.id.prev);
        assertEquals(AudioService.State.Playing, state());
        assertEquals("Bundled track", title());
        // Prev after next must come back to index 0, not just to a track with the same title.
        assertEquals(0, host.service(AudioService.class).getPlaylist().getCurrentIndex());
    }

    @Test
    public void completionGoesOnByTheRepeatMode() {
        // The last position comes from the adapter's count, so the test works whatever the length
        // of the screen's playlist.
        int last = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;

        // All tracks: after the last the first
        choose(R.id.repeat_mode_all);
        play(last);
        // Waiting a second past TRACK_MILLIS lets the shadow player reach the end of the track.
        // The settle that follows lets the completion handling pick the next track.
        elapse(SystemHost.TRACK_MILLIS + 1000);
        host.settle();
        assertEquals(AudioService.State.Playing, state());
        assertEquals("Bundled track", title());

        // One track: the same one again
        choose(R.id.repeat_mode_single);
        play(last);
        elapse(SystemHost.TRACK_MILLIS + 1000);
        host.settle();
        assertEquals(AudioService.State.Playing, state());
        // With single repeat the same index, last, plays again.
        assertEquals(last, host.service(AudioService.class).getPlaylist().getCurrentIndex());

        // Off: after the last track playback stops
        choose(R.id.repeat_mode_off);
        play(last);
        elapse(SystemHost.TRACK_MILLIS + 1000);
        host.settle();
        assertEquals(AudioService.State.Stopped, state());
        // Once stopped, the track title is cleared to an empty string.
        assertEquals("", title());
    }

    @Test
    public void sourceThatFailsShowsTheError() {
        // Makes the shadow MediaPlayer throw this IOException when it is given this URI, the
        // second row's remote source on the LocalServer address.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LocalServer.BASE + "/" + name + "/track2.mp3"),
                new IOException("no such file"));

        play(1);

        // A failed source leaves the service Stopped, puts the error in the title and shows the
        // play button again.
        assertEquals(AudioService.State.Stopped, state());
        assertEquals("Unable to play Remote track", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndHoldForAllScreens() throws Exception {
        // Repeat cycles on each click: the first click sets single-track repeat and the second
        // sets all tracks. The service must end on ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());

        // The modes are stored in preferences named after AudioActivity, so every screen reads the
        // same values.
        SharedPreferences prefs = activity.getSharedPreferences("com.melsano.blackpink.AudioActivity",
                Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        // Another screen opens with the same modes checked in its menu
        Activity other = open(host, name.equals("Audio373069") ? "Audio391119" : "Audio373069");
        Menu menu = optionsMenu(other);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void seekBarMovesPlaybackAndShareSendsWhatIsPlaying() {
        play(1);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a user's drag would. A
        // position of 5000 ms shows as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.settle();
        assertEquals(5000, host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:05", text(activity, R.id.time_current));

        choose(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must name the playing track and contain its URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Remote track"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/" + name + "/track2.mp3"));
    }

    @Test
    public void stopFromTheOptionsMenu() {
        play(0);
        assertEquals(AudioService.State.Playing, state());

        choose(R.id.stop);

        assertEquals(AudioService.State.Stopped, state());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("", title());
    }
}
