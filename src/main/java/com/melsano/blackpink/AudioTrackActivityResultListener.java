/*
 * Receives a MetadataLoadTask result for one item: track info goes to outer.onStreamMetadata, and
 * some error codes record the stream URI in outer.lastBadHtml.
 */
package com.melsano.blackpink;

final class AudioTrackActivityResultListener implements MetadataLoadTask.ResultCallback {

    final Audio373069 outer;
    final AudioItem item;

    AudioTrackActivityResultListener(Audio373069 outer, AudioItem item) {

        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(LoadedTrack info) {

        // The item captured at construction is passed back with the info.
        outer.onStreamMetadata(item, info);
    }

    @Override
    public void onError(String streamUri, int code) {

        // Only codes -3 and -1 keep the stream uri; other errors are dropped.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = streamUri;
        }
    }
}
