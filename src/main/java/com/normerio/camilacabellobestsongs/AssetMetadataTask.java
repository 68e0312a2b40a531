/*
 * Reads the tags of one bundled asset from a file descriptor. The second constructor adapts a
 * TrackMetadataListener through MetadataTask.forTrack, so both kinds of listener share the first
 * constructor.
 */
package com.normerio.camilacabellobestsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads title, artist, album and year of a bundled asset into an AudioItem. The descriptor is
 * closed when the task is done with it.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    AssetMetadataTask(MetadataTask.Listener listener)
    {
        super(listener);
    }

    AssetMetadataTask(TrackMetadataListener listener)
    {
        this(MetadataTask.forTrack(listener));
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params)
    {
        if(params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes within the descriptor's file rather
            // than reading that file from its start.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever, "", PlayerType.ASSET);
        } catch(RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Each close has its own try, so a failing release still closes the descriptor. A
            // missing descriptor or a failed read returns null.
            try {
                retriever.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
