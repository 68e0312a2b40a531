/*
 * Callback through which a live stream's status, or the lack of one, reaches a screen.
 */
package com.normerio.camilacabellobestsongs;

/**
 * Told on the main thread a live stream's status; ShoutcastInfo.none() when it could not be read.
 */
interface ShoutcastInfoListener
{
    void onShoutcastInfo(ShoutcastInfo info);
}
