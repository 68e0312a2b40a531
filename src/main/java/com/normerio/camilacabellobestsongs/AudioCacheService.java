package com.normerio.camilacabellobestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Size argument given to every AudioCacheMap this service creates, read through
     * getDefaultCacheSize by the field initializer, onCreate and selectCache.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Name of the private SharedPreferences file that holds the not-found flags written by
     * markNotFound and read by isNotFound.
     */
    private static final String SERVICE_PREFS_NAME = "AudioCacheService";
    /**
     * Prefixed to a cache filename to form its boolean preference key; for example the file
     * "a.map" is flagged under "notfound_a.map".
     */
    private static final String NOT_FOUND_KEY_PREFIX = "notfound_";
    /**
     * Static, so maps registered by registerCache outlive a single service instance; created
     * lazily as a ConcurrentHashMap and null until the first registration, which is why every
     * reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Kept null instead of empty: addPending creates it on demand and every removal path sets it
     * back to null when its last key goes, so isPending and the removers test for null before use.
     */
    private Set<String> pendingDownloads;         // Set of currently-downloading or pending items
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so progress updates change the same
     * builder and post under the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Never negative: every decrement is followed by a clamp to zero, and reaching zero is what
     * triggers saveIfChanged and stopForeground.
     */
    private int foregroundCount; // Number of active foreground requests

    /**
     * currentFilename names the map file of the cache in use and is empty until a file is
     * selected. loadingFilename and savingFilename name the load or save in flight, or are empty,
     * so a repeat request for the same file is dropped; onCreate sets both to empty, so they are
     * null only before the receivers exist. queuedFilename names a load to start once a running
     * save ends.
     */
    private String currentFilename = "", loadingFilename, savingFilename,
            queuedFilename = "";
    /**
     * lastActivityTime is stamped by status changes and completed loads, lastSavedTime by a
     * confirmed save; isSaveNeeded compares them. Both start at zero, so nothing counts as unsaved
     * until the first activity.
     */
    private long lastActivityTime, lastSavedTime;

    // -----------------------------------------------------------------------
    // Nested Classes
    // -----------------------------------------------------------------------

    // Listens for messages from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader broadcasts. Every branch needs a non-empty FROM_URI, and an event
         * is applied to the map when it belongs to the current cache file (isCurrent) or the map
         * already holds the key. The branches are separate if statements, each testing a different
         * action, so one broadcast runs at most one of them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean isCurrent = false;
            // download stamps each request with the cache filename current at that moment;
            // comparing it with currentFilename tells whether the download belongs to the map in
            // use or to a file switched away from since. A missing extra leaves isCurrent false.
            String currentCacheFilename = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.AUDIO_CACHE_FILENAME");
            if (currentCacheFilename != null && currentCacheFilename.equals(currentFilename))
                isCurrent = true;


            // Downloading...
            if ("com.normerio.camilacabellobestsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The key is also added to pendingDownloads here; adding a key already in the
                    // set changes nothing, so a download started by download() stays a single
                    // entry.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);

                        // The event is re-sent under the AudioCache action, so listeners only need
                        // this service's broadcasts and never FileDownloader's own.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.normerio.camilacabellobestsongs.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

                // Downloaded ...
                if ("com.normerio.camilacabellobestsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        
                        // Handle autoplay
                        if (intent.getBooleanExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY", false)) {
                            // This PendingIntent travelled from download() through the
                            // downloader's extras. A cancelled one is ignored, and the download is
                            // still treated as finished below.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore error
                                }
                            }
                        }
                        
                        // Read before the key is removed from the set. A download of the current
                        // file counts as pending even if its key was never in the set, so the
                        // foreground count still drops for it. Example: download "u" while "a.map"
                        // is current gives pending {u} and a count of 1; DOWNLOADED tagged "a.map"
                        // makes wasPending true, the set goes back to null and the count falls to
                        // 0.
                        boolean wasPending = (isCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // DOWNLOADED goes out before the foreground bookkeeping, so listeners hear
                        // of the file even when a save and stopForeground follow right after.
                        broadcastDownloaded(fromUri, toPath);

                        // At zero, saveIfChanged starts a save only if activity is newer than the
                        // last save, and stopForeground(true) also removes the download
                        // notification.
                        if (wasPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above ran. A download tagged with another
                    // cache file is handed to AudioCacheUpdater to record in that file; the
                    // updater's SAVED broadcast then settles the pending set and the foreground
                    // count in AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // Let the updater record the download in the cache it belongs to
                        String toPath = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.TO_PATH");
                        // Here currentCacheFilename is the file taken from the broadcast, not the
                        // field. All three values must be non-empty, or nothing is forwarded.
                        if (currentCacheFilename != null && !currentCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.normerio.camilacabellobestsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the downloader broadcast is copied, AUTOPLAY and
                            // AUTOPLAY_INTENT included; the updater's SAVED handler reads those
                            // two names from its broadcast. The three explicit extras are written
                            // afterwards, so they win over any copied values with the same names.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.normerio.camilacabellobestsongs.extra.AUDIO_CACHE_FILENAME", currentCacheFilename);
                            updaterIntent.putExtra("com.normerio.camilacabellobestsongs.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.normerio.camilacabellobestsongs.extra.PATH", toPath);
                            // Started with startForegroundService, which from Android 8 requires
                            // the started service to call startForeground soon after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress...
            if ("com.normerio.camilacabellobestsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Returning ends onReceive; no later branch matches a PROGRESS action, so
                    // nothing else is skipped.
                    if (!isCurrent && !cache.hasItem(fromUri)) return;

                    // Both default to 0 when the extra is missing. The int casts below keep only
                    // the low 32 bits, so totals above 2147483647 bytes do not map onto the bar
                    // directly.
                    long progress = intent.getLongExtra("com.normerio.camilacabellobestsongs.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("com.normerio.camilacabellobestsongs.extra.TOTAL_BYTES", 0L);

                    String toPath = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.TO_PATH");
                    String toFilename = "";
                    // Keeps the text after the last '/' or, when there is none, after the last
                    // '\\'. For example "/data/files/song.mp3" gives "song.mp3", a bare "song.mp3"
                    // stays whole, and a null path leaves the text empty.
                    if (toPath != null) {
                        int sepPos = toPath.lastIndexOf('/');
                        if (sepPos < 0)
                            sepPos = toPath.lastIndexOf('\\');
                        if (sepPos >= 0)
                            toFilename = toPath.substring(sepPos + 1);
                        else
                            toFilename = toPath;
                    }

                    // Update notification for user
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFilename)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so it replaces the content of the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Cancelled...
            if ("com.normerio.camilacabellobestsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download for a cache file that is no longer current still gives back
                    // its pending entry below.
                    if (isCurrent || cache.hasItem(fromUri))
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // The count drops only for downloads of the current file or keys still in the
                    // set, so a cancel for a key this instance never tracked leaves the count
                    // alone.
                    if (isCurrent || isPending(fromUri)) {
                        // Update the total count
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Same clamp as the other paths: the count cannot go below zero, and
                        // reaching zero saves if needed and leaves the foreground.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Error...
            if ("com.normerio.camilacabellobestsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // Send error message if one was retrieved
                        String errorMessage = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.ERROR_MESSAGE");
                        // The relayed text is put in the FILE extra here, whereas
                        // broadcastErrorMessage puts the text in ERROR_MESSAGE and the key in
                        // FILE; receivers of this ERROR action therefore see both shapes. Without
                        // text, broadcastError sends ERROR with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.normerio.camilacabellobestsongs.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }

                    // Also for a download of a cache file that is no longer current.
                    if (isCurrent || isPending(fromUri)) {
                        // Update the total count
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Error and cancel give back the foreground request the same way a
                        // finished download does, so a failing download cannot keep the service in
                        // the foreground.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheSaver results. Only a result naming savingFilename counts, so a late
         * result for an earlier save is ignored. Each outcome clears savingFilename, which lets
         * the next save of that file through, and then starts the queued load if there is one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Saved...
            if ("com.normerio.camilacabellobestsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Only a successful save advances lastSavedTime; cancel and error leave it, so
                    // isSaveNeeded stays true and the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    // Handle queued cache load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // startLoader clears queuedFilename itself when it starts that load; the
                        // assignment after it also clears the name when startLoader returned early
                        // because the same file was already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // Cancelled...
            if ("com.normerio.camilacabellobestsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Handle queued cache load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // Error...
            if ("com.normerio.camilacabellobestsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();
                    savingFilename = "";

                    // Handle queued cache load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE: a plain load,
         * applied only when it names currentFilename, or a merge started by mergeAndDelete, which
         * never touches loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Loaded...
            if ("com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    if (intent.getBooleanExtra("com.normerio.camilacabellobestsongs.extra.MERGE_AND_DELETE", false)) {

                        // A merge of the current file is skipped here as well, since
                        // currentFilename may have changed after mergeAndDelete checked it. The
                        // map to merge is looked up in the static table; when none is registered
                        // under that name nothing further happens.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                
                                // Listeners are attached before the map becomes the live one, so
                                // its status changes and deletions reach this service.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // The entries of the map in use are merged into the loaded map,
                                // which then becomes the live map and is registered under
                                // currentFilename. Example: with "a.map" current and "b.map"
                                // merged, b's map gains a's entries, serves as "a.map" from now
                                // on, and "b.map" leaves the table and is deleted from disk.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                AudioCacheService.this.cache = cache;
                                registerCache(currentFilename, AudioCacheService.this.cache);
                                
                                // Delete the merged cache file
                                File tempFile = getFileStreamPath(filename);
                                String toPath = tempFile.getAbsolutePath();
                                if (tempFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result is not used
                                        }
                                    }).execute(toPath);
                                }
                                
                                // Flagged at once, so a later mergeAndDelete for the same name is
                                // refused by isNotFound whether or not the delete task has
                                // finished or succeeded.
                                markNotFound(AudioCacheService.this, filename);
                                
                                // Dispose of this cache
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                
                                // Stamping activity makes isSaveNeeded true, so the merged content
                                // is written on the next saveIfChanged.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }

                    } else {

                        // A plain LOADED for a file other than currentFilename is dropped, and
                        // loadingFilename is left unchanged.
                        if (filename.equals(currentFilename)) {
                            // selectCache with load true: when the table holds a map for the file
                            // it gets this service's listeners and the previous map's entries
                            // merged in if it is a different map. Otherwise a fresh map is made,
                            // and its startLoader call returns early because loadingFilename still
                            // names this file.
                            selectCache(filename, true);

                            // Not needed when we've already loaded
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            // Stamping activity marks the loaded map as unsaved, so the next
                            // saveIfChanged writes it back, merged entries included.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after selectCache, so any startLoader call inside it
                            // still sees this file as loading and starts no second load.
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Cancelled...
            if ("com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FILENAME");
                // Only the load in flight is reported as cancelled; a cancel for an older request
                // is ignored.
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // File not found...
            if ("com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FILENAME");
                // In merge mode the file is flagged so mergeAndDelete will not ask for it again;
                // nothing is broadcast, and loadingFilename is untouched because merges never set
                // it.
                if (intent.getBooleanExtra("com.normerio.camilacabellobestsongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {

                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Error...
            if ("com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FILENAME");
                // Merge-mode errors are dropped without a broadcast and without a not-found flag,
                // so a later mergeAndDelete may try the same file again.
                if (!intent.getBooleanExtra("com.normerio.camilacabellobestsongs.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Listens for messages from AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
         * current one. Events are keyed by KEY, the source URI, and unlike downloader events they
         * never change item status in the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Saved...
            if ("com.normerio.camilacabellobestsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.PATH");
                    
                    // Handle autoplay
                    if (intent.getBooleanExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore error
                            }
                        }
                    }
                    
                    // Read before the key is removed. Unlike FileDownloaderReceiver, only
                    // membership in the set counts here, so the foreground count drops only for
                    // keys this instance still tracks.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is broadcast even for a key that was not pending, so listeners
                    // learn of every recorded download.
                    broadcastDownloaded(key, path);

                    if (wasPending) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Cancelled...
            if ("com.normerio.camilacabellobestsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Cancel and error only settle the pending set and the foreground count; no
                    // AudioCache broadcast is sent for them.
                    if (isPending(key)) {
                        // Update the total count
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Error...
            if ("com.normerio.camilacabellobestsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {
                        // Update the total count
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Null until onCreate registers it and again after onDestroy unregisters it; the null test in
     * onCreate keeps it from being registered twice.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    

    // -----------------------------------------------------------------------
    // Resources
    // -----------------------------------------------------------------------

    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is null while unregistered; onCreate creates and registers each one only when
     * null, and onDestroy unregisters and clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;


    // -----------------------------------------------------------------------
    //  Lifecycle Management
    // -----------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder built around this instance on each bind, which lets bound
        // clients reach the public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        // Sets up the notification channel, makes sure a usable map is in place and registers the
        // four receivers. The receivers must exist before any helper service is started, or their
        // result broadcasts go unheard.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get system Notification Manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8 on. The id "audio_cache" must match the one
        // in getNotificationBuilder; the channel has low importance, stays hidden on the lock
        // screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize the cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The field initializer already created a map; it is replaced only when null or when
            // it is the shared AudioCacheMap.EMPTY instance.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Set on every create, because the field initializer passes only deleteListener;
        // statusListener is declared after the cache field and is still null when that initializer
        // runs.
        cache.statusListener = statusListener;

        // FileDownloader receiver
        if (downloaderReceiver == null) {

            // Prepare the download-complete intent filter
            IntentFilter downloaderIntentFilter = new IntentFilter("com.normerio.camilacabellobestsongs.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.normerio.camilacabellobestsongs.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.normerio.camilacabellobestsongs.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.normerio.camilacabellobestsongs.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.normerio.camilacabellobestsongs.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        // AudioCacheSaver receiver
        if (saverReceiver == null) {

            // Prepare the intent filters
            IntentFilter saverIntentFilter = new IntentFilter("com.normerio.camilacabellobestsongs.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.normerio.camilacabellobestsongs.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.normerio.camilacabellobestsongs.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Switches savingFilename from null to empty, so the saver receiver's equals check
                // compares against an empty name.
                savingFilename = "";
            }
        }

        // AudioCacheLoader receiver
        if (loaderReceiver == null) {

            // Prepare the intent filters
            IntentFilter loaderIntentFilter = new IntentFilter("com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.normerio.camilacabellobestsongs.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Same for loadingFilename, which the loader receiver and startLoader compare
                // against.
                loadingFilename = "";
            }
        }
        
        // AudioCacheUpdater receiver
        if (updaterReceiver == null) {

            // Prepare the intent filters
            IntentFilter updaterIntentFilter = new IntentFilter("com.normerio.camilacabellobestsongs.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.normerio.camilacabellobestsongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.normerio.camilacabellobestsongs.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
        
    }

    @Override
    public void onDestroy() {

        // Receivers go first, so no broadcast arriving during teardown can touch a map that is
        // about to be released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cache is still set, since startSaving needs it. The saver's result is no
        // longer heard by this instance, because its receiver is already unregistered.
        saveIfChanged();

        // Registered maps stay in the static cacheMaps after the service is gone, so the listeners
        // pointing back at this instance are cleared first, in every map that holds them.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                // Matching by identity with this instance's statusListener picks out maps still
                // wired to this service; maps wired to another instance keep their listeners.
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        // With cache null, the public accessors below fall back to their defaults: false, "" or
        // CacheItem.empty().
        cache = null;

        // Call super
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        // Call super
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        
        // Call super
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action name; an action not listed falls through and only returns
        // START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.normerio.camilacabellobestsongs.AudioCache.action.START")) {

            // Nothing to do

        } else if (action.equals("com.normerio.camilacabellobestsongs.AudioCache.action.SAVE_CACHE")) {

            // Save the cache map file

            String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename; when both are empty, saveCache
            // ignores the request.
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra("com.normerio.camilacabellobestsongs.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when activity postdates the last save;
            // without it the save always starts, unless the same file is already being saved.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
            
        } else if (action.equals("com.normerio.camilacabellobestsongs.AudioCache.action.LOAD_CACHE")) {

            // Load the cache map file

            String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // Only starts the loader. The result is applied only when its filename equals
            // currentFilename, so loading any other file this way changes nothing in the service's
            // state.
            startLoader(filename);

        } else if (action.equals("com.normerio.camilacabellobestsongs.AudioCache.action.SET_ITEM")) {

            // Nothing to do

        } else if (action.equals("com.normerio.camilacabellobestsongs.AudioCache.action.DOWNLOAD")) {

            String key = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.normerio.camilacabellobestsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY_INTENT");

            // The boolean result of download is not sent back; outcomes reach listeners through
            // AudioCache broadcasts.
            download(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.normerio.camilacabellobestsongs.AudioCache.action.DELETE")) {

            // Attempt to delete from the cache map

            String key = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI");
            deleteDownload(key);
        }

        // START_NOT_STICKY means the platform does not restart the service with a null intent
        // after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind, not onBind, when clients bind again.
        return true;
    }


    // -----------------------------------------------------------------------
    //  Properties accessors
    // -----------------------------------------------------------------------

    static int getDefaultCacheSize() {
        // Static and package-visible, so code outside an instance creates maps with the same size.
        return DEFAULT_CACHE_SIZE;
    }


    // -----------------------------------------------------------------------
    //  Public methods
    // -----------------------------------------------------------------------

    // Sets whether a local file is saved for the item.
    public void setItemFlag(String key, boolean value) {
        // Does nothing when no map is set, as after onDestroy.
        if (cache != null) {
            cache.setCached(key, value);
        }
    }

    public void setCurrentFile(String filename) {

        // An empty filename is ignored; a null one throws NullPointerException from length().
        if (filename.length() > 0) {

            if (cache != null) {
                // Selecting the file already in use is a no-op, so no save or reload happens.
                if (filename.equals(currentFilename))
                    return;

                // With no file current yet, selectCache with load true merges the entries gathered
                // so far into the map for this file, so items added before any file was chosen are
                // kept.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }

                // Save the current cache before switching.
                saveCurrentCache();
            }

            // Reached after the old map was saved under its own name, or when no map is set;
            // selecting without a merge means the new file starts from its own stored content.
            // Example: with "a.map" current, setCurrentFile("b.map") saves a, then makes and
            // registers a new map for b and starts its loader.
            selectCache(filename, false);
        }
    }

    /**
     * Adds an item to cache map and starts downloading the file from
     * the provided URL, unless overwrite is false and the item has
     * previously been downloaded to a local path.
     *
     * @param key
     * The file key
     * @param overwrite
     * Whether to overwrite previous downloads
     * @param autoplay whether to start playback when download completes
     * @param intent the pendingIntent to start after the download completes
     *
     * @return true if the download was started, is already pending or
     * the file is already in the cache, false if not
     */
    public boolean download(String key, boolean overwrite,
                            boolean autoplay, PendingIntent intent) {

        // Return true if the item is already pending.
        if (isPending(key))
            return true;

        // Create a foreground notification
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Placed after the pending check, so a repeat request for a pending key adds no foreground
        // count. From here on, every return either calls releaseForeground or leaves the count to
        // be taken back by a later downloader or updater event.
        showForegroundNotification(notification);

        // With no map, or a null or empty key, the count is given back and false returned.
        if (cache != null && key != null && key.length() > 0) {

            // Do not download if file was already downloaded and should not overwrite it.
            if (!overwrite && cache.isCached(key)) {
                String filePath = cache.getPath(key);
                // The cached flag alone is not enough: when the recorded file is missing, the code
                // falls through and downloads it again to a newly proposed path.
                if (new File(filePath).exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, filePath);
                    // Nothing is downloaded: playback starts now and the foreground request is
                    // given back.
                    if (autoplay && intent != null) {
                        try {
                            intent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore error
                        }
                    }
                    releaseForeground();
                    return true;
                }
            }

            // Only proceed if allowed.
            if (!NetworkFlags.isAvailable()) {
                // When NetworkFlags reports that network use is not available, the count is given
                // back and false returned, and the item's status is left as it was.
                releaseForeground();
                return false;
            }

            // Set the state to queued
            cache.setStatus(key, CacheItem.Status.QUEUED);

            // Make sure the download directory exists.
            new File(cache.getDirectory()).mkdirs();

            // Propose a download path for the item
            String toPath = cache.proposePath(key);
            // The proposed path is stored before the intent is built, which then reads it back
            // with getPath, so the map and the downloader agree on the target file.
            cache.setPath(key, toPath);

            // Prepare download intent
            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", key);
            downloadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.TO_PATH", cache.getPath(key));
            downloadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.ACCEPT_HEADER", "audio/*");

            // Autoplay parameters are passed back on completion
            downloadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY", autoplay);
            
            // The cache filename lets the receiver find the cache the download belongs to.
            downloadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null)
                downloadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY_INTENT", intent);

            // The downloader is always told not to overwrite; the overwrite argument of this
            // method only decides whether the already-cached shortcut above is taken.
            downloadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.OVERWRITE", false);

            // Reject HTML responses
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.normerio.camilacabellobestsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Start downloading
            startService(downloadIntent);

            // Add to the set of pending downloads
            addPending(key);

            // True means only that the request was sent; the outcome arrives later as
            // FileDownloader broadcasts, which also give back the foreground count.
            return true;
        } else {

            releaseForeground();
            return false;
        }
    }

    public boolean queueDownload(String key) {
        // No overwrite and no autoplay, so an item whose file already exists is reported as
        // already in the cache instead of being fetched again.
        return download(key, false, false, null);
    }

    public void cancelDownload(String key) {

        // Only QUEUED or DOWNLOADING items get a cancel request. The pending set and foreground
        // count are settled later, when the downloader's CANCELLED broadcast arrives, not here.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            // Cancel the download if we are currently downloading it.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // The current cache filename goes with the request, matching the tag that download
                // put on the original request.
                Intent cancelIntent = new Intent("com.normerio.camilacabellobestsongs.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", key);
                cancelIntent.putExtra("com.normerio.camilacabellobestsongs.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.normerio.camilacabellobestsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                
                startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes the local file of a cached item, if one has been downloaded.
     *
     * @param key the key/path of the item to delete
     *
     * @return true if the item is cached and its deletion was handled
     */
    public boolean deleteDownload(final String key) {

        // Also requires NetworkFlags.isAvailable. Returns true for any cached key, even when its
        // path is empty and nothing is changed.
        if (cache != null && key != null && key.length() > 0) {
            if (NetworkFlags.isAvailable()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        boolean exists = (new File(path).exists());
                        if (exists) {
                            // Deletion runs in a FileDeleteTask; the map is updated and DELETED
                            // broadcast only in its callback, so the true return comes before the
                            // outcome is known. On failure an error with the file path is
                            // broadcast and the item stays cached.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // The file is already gone, so the flags are cleared at once; no
                            // DELETED broadcast is sent on this path.
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no map, returns CacheItem.empty() instead of null.
     */
    public CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public boolean hasItem(String key) {

        if (cache != null) {
            return cache.hasItem(key);
        } else {
            return false;
        }
    }

    public boolean isItemCached(String key) {

        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    public String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    public String getItemKey(String path) {
        if (cache != null) {
            return cache.getKey(path);
        } else {
            return "";
        }
    }

    public String getCacheDirectory() {

        return (cache != null ? cache.getDirectory() : "");
    }

    public void setItemProgress(String key, int progress) {

        if (cache != null) {
            cache.setProgress(key, progress);
    }
    }

    public void setItemStatus(String key, CacheItem.Status status) {

        if (cache != null) {
            cache.setStatus(key, status);
        }
    }
    
    /**
     * Progress and status are set in one map call instead of two separate calls.
     */
    public void setItemStatusWithValue(String key, int value, CacheItem.Status status) {

        if (cache != null) {
            cache.setProgressAndStatus(key, value, status);
        }
    }

    public void mergeAndDelete(final String filename) {

        // A null filename throws from length(). Names flagged by markNotFound are refused, and so
        // is the current file, since merging it into itself would then delete the map in use.
        if (filename.length() > 0 && !isNotFound(this, filename)) {

            if (filename.equals(currentFilename))
                return;

            // loadingFilename is not set for a merge, so it neither blocks nor is blocked by a
            // plain load; the result is handled in the merge branch of AudioCacheLoaderReceiver.
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.FILENAME", filename);
            loadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }


    // -----------------------------------------------------------------------
    //  Local methods
    // -----------------------------------------------------------------------
    
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Called by AudioCacheMap for deletions it performs itself, and sends the same DELETED or
        // error broadcast as deleteDownload's callback.
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteListener, so this initializer passes a listener that is already set;
     * moving this field above it would pass null.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    /**
     * Static and context-based, so it needs no live map. apply() writes to disk in the background
     * but updates the in-memory preferences at once, so isNotFound sees the flag right away.
     */
    private static void markNotFound(Context context, String filename) {
        // Mark this file as not found, updating the SharedPreferences
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // A null or empty filename never reaches this point, so no bare prefix key is
                    // written.
                    editor.putBoolean(NOT_FOUND_KEY_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for any name never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(NOT_FOUND_KEY_PREFIX + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Every status change stamps lastActivityTime, which makes isSaveNeeded true, and is re-sent
     * as STATUS_CHANGE with the status name in STATUS and the key in FILE.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Update activity timestamp
            lastActivityTime = System.currentTimeMillis();

            // Broadcast the status change
            Intent intent = new Intent();
            intent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.normerio.camilacabellobestsongs.extra.STATUS", status.name());
            intent.putExtra("com.normerio.camilacabellobestsongs.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

        // Forwarded to the optional listener only after the broadcast has been sent.
        if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Registers and saves the map under currentFilename; saveCache does nothing when that name is
     * empty.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * Starts a background service to save the cache to the provided filename.
     *
     * @param filename
     * The cache filename
     */
    private void saveCache(String filename) {

        // Nothing happens without a filename or a map.
        if (filename != null && filename.length() > 0 && cache != null) {

            // One save per filename at a time: a second request for the file being saved is
            // dropped, not queued. A request for another file replaces savingFilename, so the
            // first save's result is then ignored by the saver receiver.
            if (filename.equals(savingFilename))
                return;

            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Registered before the saver starts, so the table holds this map under the filename
            // when AudioCacheSaver runs.
            registerCache(filename, cache);
            saveIntent.putExtra("com.normerio.camilacabellobestsongs.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * True only when activity is strictly newer than the last save. Example: activity at 1000 and
     * a save at 900 gives true; a save confirmed at 1200 gives false until the next status change.
     */
    private boolean isSaveNeeded() {
        return (lastActivityTime > lastSavedTime);
    }

    /**
     * Saves the cache if the last activity occurred after the last save.
     */
    private void saveIfChanged() {
        // Saves under currentFilename through startSaving, which follows the same rules as
        // saveCache.
        if (isSaveNeeded())
        {
            startSaving(currentFilename, cache);
        }
    }

    // -----------------------------------------------------------------------
    //  Local Methods
    // -----------------------------------------------------------------------
    
    private void showForegroundNotification(Notification notification) {
        
        // Count the foreground requests so the service leaves the
        // foreground only when all of them are finished.
        foregroundCount++;
        // startForeground is called for every request with the same id, so the notification is
        // replaced, not stacked, while the count grows.
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Optional extra receiver of status changes, called by statusListener after the broadcast;
     * null means none.
     */
    private StatusListener listener;

    /**
     * Gives back the foreground request of a download() call that starts no download.
     */
    private void releaseForeground() {
        // Same clamp-and-stop as the receivers. Example: a count of 1 drops to 0, so the service
        // saves if needed and leaves the foreground; a count of 2 drops to 1 and the service
        // stays.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * ArraySet is created on first use; adding a key already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * A null key or an absent set both give false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * An empty or null filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                // ConcurrentHashMap rejects null values, so a null map removes the entry instead
                // of being stored.
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null when the name is empty, the table does not exist yet or nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Takes the map to save as a parameter but otherwise matches saveCache: one save per filename
     * at a time, and the map is registered before the saver starts.
     */
    private void startSaving(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0 && cache != null) {

            if (filename.equals(savingFilename))
                return;

            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saveIntent.putExtra("com.normerio.camilacabellobestsongs.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }



    /**
     * Empty or null names are ignored.
     */
    void startLoader(String filename) {

        if (filename != null && filename.length() > 0) {

            // One load per filename at a time; a repeat request while it is in flight is dropped.
            if (filename.equals(loadingFilename))
                return;

            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.normerio.camilacabellobestsongs.extra.FILENAME", filename);
            // Set before the loader starts, so the loader receiver can match its result against
            // this name.
            loadingFilename = filename;
            startService(loadIntent);

            // A queued request for the same file is now covered by this load.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Makes the map registered for filename the live one, or creates and registers a new one and
     * starts its load. With load true the previous live map's entries are merged in, so items
     * gathered before the switch carry over.
     */
    private void selectCache(String filename, boolean load) {

        // This local shadows the field; the code below uses this.cache for the map in use.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {

            // Instantiate a new cache map and load. With load true, the entries of the map in use
            // are merged into it.
            AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            // Merging happens before the loader starts, so entries already known are in the new
            // map before its file content arrives.
            if (load && previous != null)
                this.cache.mergeFrom(previous);
            this.cache.statusListener = statusListener;
            registerCache(filename, this.cache);

            // Only call for loading on initial creation
            startLoader(filename);
        } else {

            // Set the new cache map
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            
            // Merge the old one if requested
            if (load && this.cache != null && cache != this.cache) {
                // The map being replaced is merged in only when it is a different object, so a map
                // is never merged into itself.
                cache.mergeFrom(this.cache);
            }
            
            // Use the new one
            this.cache = cache;
        }
        // Set last in both branches, so the file name always matches the map just installed.
        currentFilename = filename;
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE, used when no file or message is at hand.
     */
    private void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        
        Intent intent = new Intent();
        intent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath) {
        
        Intent intent = new Intent();
        intent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDeleted(String fromUri, String toPath) {
        
        Intent intent = new Intent();
        intent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the key in FILE, unlike the downloader error relay,
     * which puts the message in FILE.
     */
    private void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.normerio.camilacabellobestsongs.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The channel id here must match the channel created in onCreate, or the notification cannot
     * be posted on Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once with setOnlyAlertOnce and setOngoing, so repeated progress updates neither
        // alert the user again nor can be swiped away.
        if (notificationBuilder == null) {
            // Make a user-visible notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
