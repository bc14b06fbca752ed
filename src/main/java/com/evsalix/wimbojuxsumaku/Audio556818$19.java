package com.evsalix.wimbojuxsumaku;

import android.widget.Toast;

final class Audio556818$19 implements Runnable {
	final Audio556818 outer;

   	Audio556818$19(Audio556818 audio) {
      	outer = audio;
   	}


	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast; no track info dialog follows.
		outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
