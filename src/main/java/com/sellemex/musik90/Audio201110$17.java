package com.sellemex.musik90;

final class Audio201110$17 implements TagsListener {
   final Audio201110 outer;
   final AudioItem item;

   Audio201110$17(Audio201110 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTags(TrackTags tags) {
      // Dismisses dialog 3 before dialog 2 is shown. Title and path always come from the item, and
      // missing tags blank artist, album and genre.
      this.outer.removeDialog(3);
      Audio201110.hideTagProgress(this.outer);
      this.outer.title = this.item.title;
      if(tags != null) {
         this.outer.artist = tags.artist;
         this.outer.album = tags.album;
         this.outer.genre = tags.genre;
      } else {
         this.outer.artist = "";
         this.outer.album = "";
         this.outer.genre = "";
      }

      this.outer.comment = "";
      this.outer.path = this.item.path;
      Audio201110.refreshTrackView(this.outer);
      // Set before updateTagsView so the tags view sees the loaded state.
      this.outer.tagsLoaded = true;
      Audio201110.updateTagsView(this.outer);
      this.outer.showDialog(2);
   }
}
