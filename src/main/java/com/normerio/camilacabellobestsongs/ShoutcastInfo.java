/*
 * Holds the listener counts, bitrate, status and current song title of one live stream. A single
 * shared NONE instance, with zeros and an empty title, marks that no data is available.
 */
package com.normerio.camilacabellobestsongs;

/**
 * A live stream's status as its Shoutcast server's 7.html page gives it. none() is the one shared
 * instance that stands for no status; callers compare it by identity.
 */
class ShoutcastInfo
{
    /**
     * Built once, so none() always returns the same object and identity comparisons hold.
     */
    private static final ShoutcastInfo NONE = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static ShoutcastInfo none()
    {
        return NONE;
    }

    /**
     * The song now playing, or "".
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
