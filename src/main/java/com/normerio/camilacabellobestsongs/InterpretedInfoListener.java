/*
 * Declares the one-method callback through which interpreted track details reach a waiting caller.
 */
package com.normerio.camilacabellobestsongs;

/**
 * Told the details made out for a track; null when there are none.
 */
interface InterpretedInfoListener
{
    void onInterpretedInfo(InterpretedTrackInfo info);
}
