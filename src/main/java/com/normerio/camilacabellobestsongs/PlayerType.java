/*
 * Names the three ways a track is played, and maps the type names stored in resource arrays to
 * constants, with STREAM as the fallback.
 */
package com.normerio.camilacabellobestsongs;

/**
 * How a track is played: a bundled asset, a remote file streamed from its uri, or a live stream
 * that has no end and no download. The names are the values of the *_track_types arrays.
 */
public enum PlayerType
{
    ASSET, STREAM, LIVE;

    public boolean isLive()
    {
        return this == LIVE;
    }

    /**
     * Unknown or empty names play as STREAM.
     */
    public static PlayerType fromName(String name)
    {
        for(PlayerType type : values()) {
            // Matching trims and ignores case, so " live " gives LIVE. A null name becomes an
            // empty name that matches no constant.
            if(type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return type;
            }
        }
        return STREAM;
    }
}
