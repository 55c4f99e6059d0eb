package com.melsano.blackpink;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource a theme attribute refers to, such as the style named by
     * R.attr.toolbar_theme, or 0 when the theme does not set the attribute.
     */
    static int getThemeResId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final value. False means the theme
        // lacks the attribute, which is reported as 0.
        if (!context.getTheme().resolveAttribute(attrResId, value, true)) {
            return 0;
        }
        // resourceId is 0 when the attribute holds a literal value rather than a resource.
        return value.resourceId;
    }

    /**
     * Returns a context whose theme is the given style applied over the context's own theme.
     */
    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Returns the theme's primary text colour (the default colour of its state list).
     */
    static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Black is the fallback when the theme sets no primary text colour.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * Returns primaryColor with the transparency of the theme's secondary text colour, so items
     * drawn with it read as a dimmer form of the primary ones. Without a secondary text colour
     * in the theme, primaryColor is returned as it is.
     */
    static int getSecondaryColor(Context themed, int primaryColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // Each path recycles the array before it returns.
        if (!a.hasValue(0)) {
            a.recycle();
            return primaryColor;
        }
        int secondaryColor = a.getColor(0, primaryColor);
        a.recycle();
        // The alpha comes from the secondary colour and the RGB from the primary. A secondary
        // 0x8A000000 with a primary 0xFF2196F3 gives 0x8A2196F3.
        return (Color.alpha(secondaryColor) << 24) | (primaryColor & 0x00FFFFFF);
    }

    /**
     * Returns the colour a theme attribute holds, or 0 (transparent) when it is not set.
     */
    static int getColor(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrResId });
        // The default 0 is fully transparent, so an unset attribute draws nothing.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
