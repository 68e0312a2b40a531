package com.normerio.camilacabellobestsongs;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details. doInBackground returns the result, or null when the
 * lookup failed; the listener hears of it on the main thread. A cancelled task reports nothing.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object>
{
    /**
     * Told the result of a lookup on the main thread.
     */
    interface Listener
    {
        void onMetadataLoaded(Object result);

        void onMetadataFailed();
    }

    private final Listener listener;

    MetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if(listener == null) {
            return;
        }
        if(result != null) {
            listener.onMetadataLoaded(result);
        } else {
            listener.onMetadataFailed();
        }
    }

    /**
     * Serves a TrackMetadataListener from a task whose result is an AudioItem.
     */
    static Listener forTrack(final TrackMetadataListener trackListener)
    {
        return new Listener()
        {
            @Override
            public void onMetadataLoaded(Object result)
            {
                AudioItem item = (AudioItem)result;
                trackListener.onMetadataLoaded(item.title, item.album, item.artist, item.year);
            }

            @Override
            public void onMetadataFailed()
            {
                trackListener.onMetadataFailed();
            }
        };
    }
}
