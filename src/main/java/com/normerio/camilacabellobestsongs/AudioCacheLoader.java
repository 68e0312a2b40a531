/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent reads and parses the file through readCache and registers the result unless
 * onDestroy ran meanwhile. Every request that carries an intent ends with exactly one local
 * broadcast. MERGE_AND_DELETE is not acted on here; it is only echoed, so the receiver knows what
 * to do with the loaded map.
 */
package com.normerio.camilacabellobestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into a new map and registers it
 * under that name (AudioCacheService.registerCache), then broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with the FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.normerio.camilacabellobestsongs.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.normerio.camilacabellobestsongs.extra.MERGE_AND_DELETE";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name reports ERROR, with the flag still echoed.
        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }

        try {
            AudioCacheMap cache = readCache(this, filename);
            // A service stopped during the read registers nothing.
            if (destroyed) {
                broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
                return;
            }
            AudioCacheService.registerCache(filename, cache);
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    /**
     * Reads a map that AudioCacheSaver.writeCache wrote to the named file in the app's files
     * directory. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException, JSONException {
        // AtomicFile reads the backup copy instead when a previous write was interrupted, so a
        // half-written save is not parsed.
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        // Decoded as UTF-8 to match writeCache. The map gets the default size, so a file with more
        // records loses its least recently used ones while it is being read.
        return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")),
                AudioCacheService.getDefaultCacheSize());
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        // Only receivers registered with LocalBroadcastManager in this process get the result.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
