package com.sellemex.musik90;

import android.widget.Toast;

final class Audio201110$19 implements Runnable {
   final Audio201110 outer;

   Audio201110$19(Audio201110 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      // Dismisses dialog 3 and shows a long toast instead of the track-info dialog.
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
