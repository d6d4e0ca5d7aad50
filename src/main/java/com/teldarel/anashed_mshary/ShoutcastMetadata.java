/*
 * Parses the status line of a Shoutcast v1 7.html page into public counters and a title. parse
 * returns a new object or null, and empty() returns one shared instance for callers that need a
 * non-null value.
 */
package com.teldarel.anashed_mshary;

/**
 * A Shoutcast v1 server's status: its 7.html page holds one line,
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    /**
     * 1 while the stream is on the air, 0 when it is not.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    /**
     * Starts as "" so that empty() and parsed objects never return a null title.
     */
    private String songTitle = "";

    /**
     * The one object that stands for no status.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The status in a 7.html page, or null when the page holds no status line.
     */
    static ShoutcastMetadata parse(String html) {
        // Tags are removed before splitting. "<html><body>3,1,5,100,2,128,A, B</body></html>"
        // becomes "3,1,5,100,2,128,A, B".
        String text = html.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 leaves any further commas inside the title, so the example above gives the
        // title "A, B".
        String[] fields = text.split(",", 7);
        // Fewer than six commas means no status line, which covers an HTML error page or a
        // stream's bytes.
        if (fields.length < 7)
            return null;
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric counter rejects the whole line, and the caller then returns the page
            // as text.
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
