package uk.dralarix.davidoyedepo;

import android.widget.Toast;

final class Radio248784_ShowUnableToastRunnable implements Runnable {
	private final Radio248784 radio;

	Radio248784_ShowUnableToastRunnable(final Radio248784 radio) {
		this.radio = radio;
	}

	/**
	 * The progress dialog is dismissed and a long toast is shown in place of track info.
	 */
	@Override
	public final void run() {
		radio.removeDialog(Radio248784.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
