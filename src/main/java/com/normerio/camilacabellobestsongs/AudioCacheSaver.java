/*
 * Writes one registered cache map to disk as a foreground IntentService. onStartCommand enters the
 * foreground before the request is queued. onHandleIntent then looks up the map by filename,
 * serialises it through writeCache and reports the outcome with one local broadcast. writeCache
 * and startForegroundIfRequired are static so that AudioCacheUpdater can reuse them, and
 * AudioCacheLoader.readCache reads what writeCache writes.
 */
package com.normerio.camilacabellobestsongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.getCache) as JSON to the file
 * of that name in the app's files directory, then broadcasts SAVED, CANCELLED or ERROR with the
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.normerio.camilacabellobestsongs.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.normerio.camilacabellobestsongs.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.normerio.camilacabellobestsongs.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.normerio.camilacabellobestsongs.extra.FILENAME";
    // Not the id of AudioCacheService's download notification, which must outlive this service.
    private static final int NOTIFICATION_ID = 0x5a7e0001;

    /**
     * Written by onDestroy on the main thread and read by the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Entering the foreground here happens on the main thread as soon as each request arrives,
     * rather than when the worker thread gets to it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this with startForegroundService.
        startForegroundIfRequired(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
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
        // A missing or empty name reports ERROR.
        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }

        // No registered map (it was unregistered) or a stopped service leaves nothing to save.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null || destroyed) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }

        try {
            writeCache(this, filename, cache);
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    /**
     * Writes the map as JSON to the named file in the app's files directory. The old file stays
     * whole until the new one is complete.
     */
    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // Serialising before startWrite means a JSON failure leaves the old file untouched. UTF-8
        // matches AudioCacheLoader.readCache.
        byte[] data = cache.toJson().toString().getBytes("UTF-8");
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
        } catch (IOException e) {
            // failWrite discards the partial file and keeps the previous version; the exception
            // still reaches the caller.
            file.failWrite(out);
            throw e;
        }
        // finishWrite makes the new file the current one only after every byte has been written.
        file.finishWrite(out);
    }

    /**
     * From Android O a service started with startForegroundService must enter the foreground.
     * It uses AudioCacheService's notification channel.
     */
    static void startForegroundIfRequired(Service service, int notificationId) {
        // Below Android O the service runs without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each request repeats this with the same id, so the one notification is updated, and
            // setOnlyAlertOnce keeps it from alerting again.
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
            service.startForeground(notificationId, notification);
        }
    }

    private void broadcast(String action, String filename) {
        // Local broadcasts reach only receivers in this process.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
