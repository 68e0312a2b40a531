/*
 * Base for background lookups of track details, with all reporting done in one place. Subclasses
 * only return a result or null from doInBackground, and onPostExecute maps that to
 * onMetadataLoaded or onMetadataFailed. readTags turns a MediaMetadataRetriever's tags into an
 * AudioItem. forTrack adapts the Listener to a TrackMetadataListener for tasks whose result is
 * such an item.
 */
package com.normerio.camilacabellobestsongs;

import android.media.MediaMetadataRetriever;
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
        // A null listener makes the task run without reporting. HtmlFetchTask relies on this when
        // it reports through its own listener.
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
     * The title, artist, album and year that the retriever read, as an item of the given uri and
     * type.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, PlayerType type)
    {
        // extractMetadata returns null for a tag the file lacks, so title, artist, album and year
        // may each be null. The description is always empty.
        AudioItem item = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), "", type);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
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
                // The cast requires the task's result to be an AudioItem, such as one built by
                // readTags.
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
