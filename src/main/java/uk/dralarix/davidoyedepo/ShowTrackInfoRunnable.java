/*
 * Shows dialog 2 with only the AudioItem's title and description, and blanks artist, album, year
 * and the shoutcast field.
 */
package uk.dralarix.davidoyedepo;

/*package*/ final class ShowTrackInfoRunnable implements Runnable {
    final Radio73959 radio;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Radio73959 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike ShowTrackDetailsListener, this prepares the dialog before the fields are set and
        // the views are refreshed.
        radio.prepareTrackInfoDialog();
        radio.trackTitle = audioItem.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
