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
        Radio73959.clearTrackInfo(radio);
        // Here prepareTrackInfoDialog runs before the fields are set, unlike in
        // ShowTrackDetailsListener.
        Radio73959.prepareTrackInfoDialog(radio);
        radio.trackTitle = audioItem.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        Radio73959.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
