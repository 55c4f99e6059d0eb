package com.melsano.blackpink;

/**
 * Forwards loaded track info for one item to the activity; on an error of type -3 or -1 it keeps
 * the stream uri whose status page could not be used.
 */
final class Audio391118_TrackLoadListener
   implements MetadataLoadTask.ResultCallback
{
   Audio391118_TrackLoadListener(Audio391118 activity, AudioItem item) {
      audio = activity;
      this.item = item;
   }
   @Override
   public final void onTrackInfo(LoadedTrack loadedTrack) {
      // The loaded track is passed on unchanged, together with this listener's item.
      Audio391118.loadTrackInfo(audio, item, loadedTrack);
   }
   @Override
   public final void onError(String streamUri, int errorType) {
      // Only error types -3 and -1 store the uri; every other error type is ignored.
      if (errorType == -3 || 
          errorType == -1)
      {
         // Only the latest bad uri is kept, because each later -3 or -1 error overwrites it.
         audio.lastBadHtml = streamUri;
      }
   }
   final Audio391118 audio;
   final AudioItem item;
}
