/*
 * Handles SET_DOWNLOADED requests one at a time on an IntentService worker thread, entering the
 * foreground first as AudioCacheSaver does. It prefers the map that AudioCacheService has
 * registered under the filename and falls back to AudioCacheLoader.readCache. It then applies
 * three setters and saves through AudioCacheSaver.writeCache, so its file format is the same as
 * the loader's and the saver's. Every handled request ends in one local broadcast that copies all
 * of the request's extras.
 */
package com.normerio.camilacabellobestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED takes
 * AUDIO_CACHE_FILENAME, KEY and PATH: the map registered under that filename, or else the one read
 * from its file (a new one if there is no file), gets the item's path, the downloaded flag and the
 * DOWNLOADED status, and is saved to the file. SAVED, CANCELLED or ERROR is broadcast with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.normerio.camilacabellobestsongs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.normerio.camilacabellobestsongs.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.normerio.camilacabellobestsongs.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.normerio.camilacabellobestsongs.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.normerio.camilacabellobestsongs.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.normerio.camilacabellobestsongs.extra.KEY";
    private static final String EXTRA_PATH = "com.normerio.camilacabellobestsongs.extra.PATH";
    // Not the id of AudioCacheService's download notification, which must outlive this service.
    private static final int NOTIFICATION_ID = 0x5a7e0002;

    /**
     * Set by onDestroy on the main thread and read by the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this with startForegroundService.
        AudioCacheSaver.startForegroundIfRequired(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions, and a null intent, are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // A missing or empty filename, key or path reports ERROR without touching the file.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }

        try {
            // A registered map is updated too, so it does not hide the record when that file is
            // selected again.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet starts as an empty map of the default size,
                    // with no delete listener.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (destroyed) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // On a registered map each setter takes the lock separately and may call its
            // listeners. The status listener hears DOWNLOADED if the status was different. Adding
            // a new key to a full map evicts the least recently used record and deletes its
            // download.
            cache.setPath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written in both cases, so the record is on disk by the time SAVED is
            // broadcast.
            AudioCacheSaver.writeCache(this, filename, cache);
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // A file that cannot be read is left as it is rather than overwritten.
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets the receiver read KEY, PATH and the autoplay extras from the
        // result without keeping the request.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
