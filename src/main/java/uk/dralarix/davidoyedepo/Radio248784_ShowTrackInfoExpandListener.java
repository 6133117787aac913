package uk.dralarix.davidoyedepo;

final class Radio248784_ShowTrackInfoExpandListener implements StreamInfoTask.ExpandListener {
	private final Radio248784 radio;
	private final AudioItem audioItem;

	Radio248784_ShowTrackInfoExpandListener(final Radio248784 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/**
	 * Error codes -3 and -1 keep the received text in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onStreamInfoError(String received, int err) {
		if (err == -3)
			radio.lastBadHtml = received;
		else if (err == -1)
			radio.lastBadHtml = received;
	}

	@Override
	public final void onExpanded(ExpandedResult result) {
		radio.showTrackInfo(audioItem, result);
	}
}
