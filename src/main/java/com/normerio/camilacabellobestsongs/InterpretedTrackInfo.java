/*
 * Holds three plain text fields for a track's artist, album and year, with no logic.
 */
package com.normerio.camilacabellobestsongs;

/**
 * Details made out for a track, shown in the track info dialog.
 */
class InterpretedTrackInfo
{
    public String artist;
    public String album;
    public String year;
}
