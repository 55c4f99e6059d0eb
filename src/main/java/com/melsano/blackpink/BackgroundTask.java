package com.melsano.blackpink;

import android.os.AsyncTask;

/**
 * Base of the track-info load tasks. The activities keep the running task in one field of this
 * type, whatever its parameter, so that they can cancel it.
 */
abstract class BackgroundTask<P> extends AsyncTask<P, Void, Object> {
}
