/*
 * Fills the track-info fields of Radio73959 from a finished details lookup, then removes dialog 3
 * and shows dialog 2.
 */
package uk.dralarix.davidoyedepo;

final class ShowTrackDetailsListener implements TrackDetailsListener {
    final Radio73959 radio;
    final AudioItem audioItem;

    ShowTrackDetailsListener(Radio73959 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = audioItem.title;
        // A null result blanks artist, album and year. Title and description always come from the
        // AudioItem.
        if (trackDetails != null) {
            radio.trackArtist = trackDetails.artist;
            radio.trackAlbum = trackDetails.album;
            radio.trackYear = trackDetails.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
