/*
 * Starts the activity named by the "activity" system property under Robolectric, lays its window
 * out at 480 by 800 pixels and prints the screen title, each list row, the track texts and the
 * visible controls. It then draws the laid-out window into a bitmap of the same size and writes it
 * as a PNG under target/. Any view the screen lacks prints as "-" or is left out of the output.
 */
package com.melsano.blackpink;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts one screen the way the launcher does and shows what it shows: not a test, it asserts
 * nothing. Run: mvn -q test -Dtest=Launch -Dactivity=Audio373069 (or Audio391118, Audio391119,
 * Audio391120); the screenshot goes to target/&lt;activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // With no -Dactivity on the command line, the first-commit screen Audio373069 is launched.
        String name = System.getProperty("activity", "Audio373069");
        SystemHost host = new SystemHost();
        // Class.forName throws for a name with no such class, and asSubclass throws a
        // ClassCastException for a class that is not an Activity, so a mistyped property fails
        // here before anything is launched.
        Class<? extends Activity> type = Class.forName("com.melsano.blackpink." + name).asSubclass(Activity.class);
        Activity activity = host.launch(type).get();

        View root = activity.getWindow().getDecorView();
        // Measuring and then laying out the decor view at exact sizes is what makes the
        // RecyclerView attach its row views. Without it, getChildCount below would find no rows
        // and the drawing would be empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("SCREEN   " + name + ": " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The null check sits in the loop condition, so a screen without a list prints no ROW
        // lines.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("ROW " + i + "    " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + " | " + text(row, R.id.row_status) + (row.isActivated() ? " (current)" : ""));
        }
        System.out.println("TRACK    " + text(root, R.id.track_title) + "  " + text(root, R.id.time_current)
                + " / " + text(root, R.id.time_total));
        // Each control is printed by its resource entry name, for example "play", and only while
        // it is VISIBLE. On a playing screen, for instance, pause is listed and play is not.
        int[] controls = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        StringBuilder shown = new StringBuilder("CONTROLS");
        for (int id : controls) {
            View control = root.findViewById(id);
            if (control != null && control.getVisibility() == View.VISIBLE) {
                shown.append("  ").append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(shown);

        // The bitmap matches the 480 by 800 layout, so the whole window fits. The NATIVE graphics
        // mode on the class is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // Returns "-" both when the id is absent and when the view is not a TextView.
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "-";
    }
}
