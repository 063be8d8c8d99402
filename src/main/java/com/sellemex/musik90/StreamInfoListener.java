/*
 * Forwards stream metadata fetched for one audio item to Audio201110, and on error code -3 or -1
 * records the failing URL in its lastBadHtml field.
 */
package com.sellemex.musik90;

final class StreamInfoListener implements HtmlFetchTask.Listener {
   final Audio201110 outer;
   final AudioItem item;

   StreamInfoListener(Audio201110 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {
      this.outer.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int code) {
      if(code == -3 || code == -1) {
         this.outer.lastBadHtml = url;
      }

   }
}
