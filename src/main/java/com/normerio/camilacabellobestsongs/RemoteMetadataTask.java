/*
 * Reads a remote track's tags on a background thread with MediaMetadataRetriever and hands them to
 * the listener through MetadataTask. A missing uri or an unreadable source yields null instead of
 * an exception.
 */
package com.normerio.camilacabellobestsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a remote track from its uri into an AudioItem.
 */
class RemoteMetadataTask extends MetadataTask<String>
{
    RemoteMetadataTask(MetadataTask.Listener listener)
    {
        super(listener);
    }

    /**
     * Adapts a TrackMetadataListener through MetadataTask.forTrack, so both listener kinds run the
     * same task code.
     */
    RemoteMetadataTask(TrackMetadataListener listener)
    {
        this(MetadataTask.forTrack(listener));
    }

    @Override
    protected Object doInBackground(String... params)
    {
        // A null or empty params array, or a null or empty first entry, means there is nothing to
        // read; null is returned as for a failed read.
        if(params == null || params.length == 0 || params[0] == null || params[0].length() == 0) {
            return null;
        }
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is the one meant for network uris, and an empty map sends no
            // extra headers. An unreachable or unsupported source fails with a RuntimeException,
            // which is caught below.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever, uri, PlayerType.STREAM);
        } catch(RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The retriever is released on every path; a failure to release is only logged.
                retriever.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
