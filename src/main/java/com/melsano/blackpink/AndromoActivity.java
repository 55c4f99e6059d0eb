package com.melsano.blackpink;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens. It sets the screen's layout through the setContentView() hook,
 * makes the layout's toolbar the action bar, shows Up when a parent screen can be reached, and
 * hands the toolbar theme's colours to the screen once the screen's onCreate is done.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Delay after creation before the screen is asked to load its ads again.
     */
    private static final long AD_LOAD_DELAY_MS = 2000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether the parent screens an activity names with getParentClassNamesArray() can
     * be reached with Up.
     */
    public static class ParentNavigator {

        public ParentNavigator() {
        }

        /**
         * The style names the navigation style of the screen; the screens here all use
         * "material", where Up in the toolbar leads to the parent screen. A parent is reachable
         * when its class is an activity of this app.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return getParentIntent(activity) != null;
        }
    }

    /**
     * Returns an intent for the first parent screen that is an activity of this app, or null.
     */
    private static Intent getParentIntent(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
        if (classNames == null) {
            return null;
        }
        for (String className : classNames) {
            if (className == null || className.length() == 0) {
                continue;
            }
            Intent intent = new Intent().setClassName(activity, className);
            if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                return intent;
            }
        }
        return null;
    }

    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens that Up leads back to; empty when there is none.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called by onCreate before anything looks for a view.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen's onCreate has finished, with the toolbar theme's primary and
     * accent colours; -1 stands for a colour the theme does not set.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's onCreate is done here, so the views the swatch colours exist.
        int primaryColor = -1;
        int accentColor = -1;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            primaryColor = getStyleColor(toolbarThemeId, R.attr.colorPrimary);
            accentColor = getStyleColor(toolbarThemeId, android.R.attr.colorAccent);
        }
        onToolbarSwatchReady(primaryColor, accentColor);

        handler.postDelayed(delayedAdLoader, AD_LOAD_DELAY_MS);
    }

    /**
     * Returns the colour the style sets for the attribute, or -1 when it sets none.
     */
    private int getStyleColor(int styleResId, int attrResId) {
        TypedArray a = obtainStyledAttributes(styleResId, new int[] { attrResId });
        int color = a.hasValue(0) ? a.getColor(0, -1) : -1;
        a.recycle();
        return color;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoader);
        super.onDestroy();
    }

    /**
     * Shows the title on the toolbar, which is the action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called a while after creation, when ads may be loaded; the screens load their banner again.
     * The base has no ads of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a screen's onCreateOptionsMenu(Menu) after it has inflated its items. The base adds
     * none; the menu is shown when it has a visible item, or always when showWhenEmpty is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
        return showWhenEmpty || menu.hasVisibleItems();
    }

    /**
     * Up leads to the first reachable parent screen.
     */
    @Override
    public Intent getParentActivityIntent() {
        Intent intent = getParentIntent(this);
        return intent != null ? intent : super.getParentActivityIntent();
    }

    /**
     * The object to keep across a configuration change; screens that override it call super.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
