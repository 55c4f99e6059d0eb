/*
 * Passes a metadata load result for one item to the activity. On error it only records the stream
 * URI, and only for two of the error codes.
 */
package com.melsano.blackpink;

final class TrackLoadListener implements MetadataLoadTask.ResultCallback {
    final Audio391120 activity;
    final AudioItem item;

    TrackLoadListener(Audio391120 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(LoadedTrack track) {
        // Display is handed to the activity's static helper, together with this item and the
        // loaded track.
        Audio391120.showTrackMetadata(this.activity, this.item, track);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // keep the stream uri for these error codes
        if(code == -3 || code == -1) {
            this.activity.lastBadHtml = streamUri;
        }

    }
}
