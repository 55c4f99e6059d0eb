/*
 * Robolectric tests that pin down the behaviour of small helpers, each test building its own
 * objects and checking results that follow from fixed inputs. Timed behaviour is driven by idling
 * the main looper for set durations and counting callbacks. The image tests build attribute sets
 * by hand and measure views directly, with a drawable whose intrinsic size supplies the aspect
 * ratio.
 */
package com.melsano.blackpink;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the small helpers carry for the jobs: the time display's text, the blink timer of a
 * paused track, fresh request codes, the application's static context and the image view's ratio.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timeTextForShortAndLongTracks() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65999 ms divides down to 65 whole seconds, so the fraction is dropped rather than
        // rounded up to 1:06.
        assertEquals("1:05", TimeFormat.format(65999));
        // 3599000 ms is 59 minutes 59 seconds, the last value before the hour form is used.
        assertEquals("59:59", TimeFormat.format(3599000));
        // 3725000 ms is 3725 s: 1 hour, 2 minutes, 5 seconds, with minutes padded to two digits.
        assertEquals("1:02:05", TimeFormat.format(3725000));
    }

    @Test
    public void blinkTimerStartsOnceAndStops() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        // The second start must not add a second schedule; four ticks in 2000 ms fit a single tick
        // every 500 ms.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks.get());

        // After stop, idling the same span must leave the count unchanged.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks.get());

        // A stopped timer starts again
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // One more 500 ms span after the restart gives exactly one tick.
        assertEquals(5, ticks.get());
    }

    @Test
    public void requestCodesAreFresh() {
        // Two calls in a row must never give the same code.
        assertNotEquals(IdGenerator.next(), IdGenerator.next());
    }

    @Test
    public void applicationContextIsSetAtStart() {
        // The test runner starts the application before the test, so the static context must
        // already be that same instance.
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
    }

    @Test
    public void imageHeightFollowsWidthByTheDrawablesRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustable, "fitWidth")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(100, 50));
        // With an exact width of 200 and no height limit, the 100 by 50 drawable's 2:1 ratio gives
        // a height of 200 / 2 = 100.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void imageFitsTheRatioOfItsRatioView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // This id is what the ratioId attribute below refers to, so the frame becomes the view
        // whose size bounds the image.
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // widthRatio 0.5 of the frame's 400 width allows 200, and the drawable's 2:1 ratio then
        // sets the height to 100.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustable, "fitWidth|fitHeight")
                .addAttribute(R.attr.ratioId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        frame.addView(view);
        view.setImageDrawable(drawable(100, 50));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // Half the frame's width bounds the image: 200 wide, and half that high
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // With no ratio view above it the search runs up to the window's root; as in a vertical
        // scroll container the height is unbounded, so the width bounds the image
        frame.removeView(view);
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    /**
     * The intrinsic size alone matters here; the ratio views read width over height from it.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }
}
