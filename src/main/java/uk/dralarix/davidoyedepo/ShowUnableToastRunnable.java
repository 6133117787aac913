/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched, using radio
 * as the Context.
 */
package uk.dralarix.davidoyedepo;

import android.widget.Toast;

/*package*/ final class ShowUnableToastRunnable implements Runnable {
    final Radio73959 radio;

    ShowUnableToastRunnable(Radio73959 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
