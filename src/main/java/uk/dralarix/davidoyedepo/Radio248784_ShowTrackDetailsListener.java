package uk.dralarix.davidoyedepo;

final class Radio248784_ShowTrackDetailsListener implements TrackDetailsListener {
	private final Radio248784 radio;
	private final AudioItem audioItem;

	Radio248784_ShowTrackDetailsListener(final Radio248784 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/**
	 * The progress dialog is replaced by track info. When details is null, artist, album and year are blanked.
	 * showingTrackInfo is set before prepareTrackInfo runs.
	 */
	@Override
	public final void onTrackDetails(TrackDetails details) {
		radio.removeDialog(Radio248784.DIALOG_GETTING_TRACK_INFO);

		radio.clearTrackInfo();
		radio.trackInfoTitle = audioItem.title;
		if (details != null) {
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(Radio248784.DIALOG_TRACK_INFO);
	}
}
