/*
 * Holds the figures parsed from a stream server's status line. parse builds a new instance, and
 * any body it cannot read yields the single shared EMPTY instance, whose counts are all zero and
 * whose title is empty.
 */
package com.mivorio.dev628657.app615407;

/**
 * What a stream server reports about a stream. A SHOUTcast v1 server's /7.html page holds it in
 * one line: "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle",
 * the bitrate in kbps.
 */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The shared "no info" instance; callers compare against it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a 7.html page. The song title may itself hold commas. A body with fewer
     * than seven fields, or a count that is not a number, gives empty().
     */
    static ShoutcastInfo parse(String body) {
        // trim() first drops whitespace around the page body. The limit of 7 stops splitting after
        // six commas, so "12,1,40,100,9,128,Band, Live" keeps "Band, Live" as the title.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }

        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // The half-filled object is discarded, so callers never see some counts parsed and the
            // rest left at zero.
            return EMPTY;
        }
        // Read only after every number has parsed; trim() removes spaces left after the sixth
        // comma.
        info.songTitle = fields[6].trim();

        return info;
    }

    /**
     * Never null; "" when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
