/*
 * Shows the track-info dialog for an item that has no tags. It dismisses the progress dialog,
 * resets the radio's track-info fields to the item's title and description, blanks the artist,
 * album, year and stream fields, refreshes them, marks the dialog as showing, and opens it.
 */
package uk.dralarix.davidoyedepo;

final class Radio248784_ShowTrackInfoRunnable implements Runnable {
	private final Radio248784 radio;
	private final AudioItem audioItem;

	Radio248784_ShowTrackInfoRunnable(final Radio248784 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/**
	 * Unlike the details listener, prepareTrackInfo runs here before the fields are filled and
	 * before showingTrackInfo is set.
	 */
	@Override
	public final void run() {
		radio.removeDialog(Radio248784.DIALOG_GETTING_TRACK_INFO);

		radio.clearTrackInfo();
		radio.prepareTrackInfo();

		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(Radio248784.DIALOG_TRACK_INFO);
	}
}
