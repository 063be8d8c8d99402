package com.sellemex.musik90;

final class Audio201110$18 implements Runnable {
   final Audio201110 outer;
   final AudioItem item;

   Audio201110$18(Audio201110 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Fallback path that shows dialog 2 with only title and path. Note that updateTagsView runs
      // here before tagsLoaded is set, unlike the tag listener.
      this.outer.removeDialog(3);
      Audio201110.hideTagProgress(this.outer);
      Audio201110.updateTagsView(this.outer);
      this.outer.title = this.item.title;
      this.outer.artist = "";
      this.outer.album = "";
      this.outer.genre = "";
      this.outer.comment = "";
      this.outer.path = this.item.path;
      Audio201110.refreshTrackView(this.outer);
      this.outer.tagsLoaded = true;
      this.outer.showDialog(2);
   }
}
