/*
 * Removes dialog 3 from Audio201110 and shows the unable_to_get_track_info string as a long toast.
 */
package com.sellemex.musik90;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio201110 outer;

   TrackInfoErrorRunnable(Audio201110 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
