package uk.dralarix.davidoyedepo;

/**
 * A SHOUTcast server's statistics for its stream, read from its /7.html page: the stream status
 * (1 = online), the listener counts, the bitrate and the title now on air.
 */
public class ExpandedResult {
    private static final ExpandedResult EMPTY = new ExpandedResult();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one result that stands for "no statistics"; compare with ==.
     */
    public static ExpandedResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the body "current,status,peak,max,unique,bitrate,song title" of a 7.html page. Returns
     * null for anything else.
     */
    static ExpandedResult fromStatsPage(String page) {
        String body = page.replaceAll("(?is)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) return null;
        try {
            ExpandedResult result = new ExpandedResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
