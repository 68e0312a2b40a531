/*
 * Holds one audio cache record in final fields. A null path or status becomes "" or NONE, the file
 * name is derived from the path, and empty() returns one shared record for unknown items.
 */
package com.normerio.camilacabellobestsongs;

/**
 * The audio cache's record of one item: where its download lives, whether that download is kept,
 * its download or playback status and its stored playback progress. A record never changes;
 * AudioCacheMap stores a new one for each change, so a caller may read one on any thread.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * One instance serves every unknown item because none of its fields can change.
     */
    private static final CacheItem EMPTY = new CacheItem("", false, Status.NONE, 0);

    /** Full local path of the download, "" before one is proposed. */
    public final String path;
    /** Name of the downloaded file: the last segment of path. */
    public final String filename;
    /** True while a downloaded local file is kept for the item. */
    public final boolean flagged;
    public final Status status;
    /** Stored playback progress; a restart sets it back to 0. */
    public final int progress;

    CacheItem(String path, boolean flagged, Status status, int progress) {
        this.path = (path != null ? path : "");
        // "/sdcard/music/a.mp3" gives "a.mp3". A path without '/' has lastIndexOf -1 and keeps the
        // whole path, and "" gives "".
        this.filename = this.path.substring(this.path.lastIndexOf('/') + 1);
        this.flagged = flagged;
        // A null status is stored as NONE, so status is never null.
        this.status = (status != null ? status : Status.NONE);
        this.progress = progress;
    }

    /**
     * The shared record of an item the cache does not know: no path, not flagged, NONE.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
