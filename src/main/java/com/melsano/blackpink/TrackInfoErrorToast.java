/*
 * Runnable that removes the metadata progress dialog and reports, in a long toast, that track info
 * could not be fetched.
 */
package com.melsano.blackpink;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio391120 activity;

    TrackInfoErrorToast(Audio391120 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio391120.DIALOG_GET_METADATA);
        // Dismisses dialog 3 and shows the failure as a toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
