package com.melsano.blackpink;

import android.content.Context;

/**
 * Names the source that shared text refers to ("Listening to %s") when there is no track to name.
 * A source id is the string resource of its name; the default source is the app itself.
 */
final class ShareUtils {

    private ShareUtils() {
    }

    static int getDefaultSourceId(Context context) {
        // The context is not used: the default source is always the app's name.
        return R.string.app_name;
    }

    static String getSourceName(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}
