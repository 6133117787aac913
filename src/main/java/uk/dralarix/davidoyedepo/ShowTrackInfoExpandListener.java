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
    public final void onStreamInfoError(String uri, int resultCode) {
        // Only result codes -3 and -1 keep the HTML. Other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            radio.lastBadHtml = uri;
        }
    }

    @Override
    public final void onExpanded(ExpandedResult expandedResult) {
        radio.showTrackInfo(audioItem, expandedResult);
    }
}
