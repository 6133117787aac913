package uk.dralarix.davidoyedepo;

final class Radio248784_ShowTrackInfoExpandListener implements StreamInfoTask.ExpandListener {
	private final Radio248784 radio;
	private final AudioItem audioItem;

	Radio248784_ShowTrackInfoExpandListener(final Radio248784 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/**
	 * An HTTP error or a page that is not a statistics page keeps the uri in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onStreamInfoError(String uri, int error) {
		if (error == StreamInfoTask.ERROR_HTTP_STATUS)
			radio.lastBadHtml = uri;
		else if (error == StreamInfoTask.ERROR_NOT_STATS_PAGE)
			radio.lastBadHtml = uri;
	}

	@Override
	public final void onExpanded(ExpandedResult result) {
		radio.showTrackInfo(audioItem, result);
	}
}
