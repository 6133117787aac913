package uk.dralarix.davidoyedepo;

/**
 * Passes expansion results to Radio73959.showTrackInfo.
 */
final class ShowTrackInfoExpandListener implements StreamInfoTask.ExpandListener {
    final Radio73959 radio;
    final AudioItem audioItem;

    ShowTrackInfoExpandListener(Radio73959 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfoError(String uri, int error) {
        // Only an HTTP error or a page that is not a statistics page keeps the uri. Other codes
        // are ignored.
        if (error == StreamInfoTask.ERROR_HTTP_STATUS || error == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
            radio.lastBadHtml = uri;
        }
    }

    @Override
    public final void onExpanded(ExpandedResult expandedResult) {
        radio.showTrackInfo(audioItem, expandedResult);
    }
}
