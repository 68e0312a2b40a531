/*
 * Receives either the four tag strings of a track or a single failure notice.
 */
package com.normerio.camilacabellobestsongs;

/**
 * Told on the main thread the tags an asset or remote track carries, or that none could be read.
 */
interface TrackMetadataListener
{
    void onMetadataLoaded(String title, String album, String artist, String year);

    void onMetadataFailed();
}
