/*
 * Runs playlist loading, expanding and saving as background jobs that IntentService handles one at
 * a time on a worker thread, and reports each outcome as a local broadcast whose action starts
 * with the shared prefix. Progress is kept as a PlaylistStatus in a volatile field and also in
 * private shared preferences, so the static helpers can read it from any context without a running
 * service. The loaded or expanded playlist lives in a static field that the expand and save jobs
 * read, so a load (or setCurrentPlaylist) has to happen before them. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the active loader and expander and then stops the
 * service.
 */
package com.normerio.camilacabellobestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594997_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the single STATUS key, written by writeStatus and
     * read by readStatus.
     */
    static final String PREFS_NAME = "com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager";
    static final String BROADCAST_PREFIX = "com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared by every instance and by the
     * static getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save; volatile so onStartCommand and onDestroy on the main thread
     * see the instance the worker is using.
     */
    private volatile Playlist.FileStore loader;
    private volatile Playlist.Expander expander;
    /**
     * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
     * them for the broadcast to carry the right status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    static final String ACTION_LOAD =
                    "com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
                    "com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
                    "com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
                    "com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.action.CANCEL";

    public Audio594997_PlaylistManager() {
        super("Audio594997_PlaylistManager");
    }

    /**
     * Updates the in-memory field and the persisted copy together, so the service and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Gives UNKNOWN when no status has been stored; a stored name that is no constant of
     * PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written by any instance,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return BROADCAST_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594997_PlaylistManager.class);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or the read was cancelled. With a
     * one-day limit (86,400,000 ms), a file saved 90,000,000 ms before the start gives STALE; a
     * timestamp later than the start gives a negative age and is also STALE. A cancelled read that
     * did not fail leaves the status at LOADING and returns null, and the caller then reports the
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        loader = new Playlist.FileStore();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long savedTime = loader.timestamp;
                    long age = startTime - savedTime;
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return ret;
                        }
                    }
                    ret = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent stores it in the static
                    // field.
                    AudioService.onPlaylistLoaded(ret);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, null or empty filename, or an IOException all end at ERROR_SAVING plus an
     * error broadcast; only a completed write returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.FileStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING because broadcastError reads the status field set
        // just above.
        broadcastError(filename, null);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus on another thread right afterwards
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always sent; the filename and playlist id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any job runs, since onCreate precedes onHandleIntent and every broadcast
        // method uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is not flagged cancelled, so a write in progress is
        // left to finish; an active expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.FileStore.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isWaiting() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole job,
            // including the invalid-filename path.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the extra is missing; createLoadIntent always sends
                // 0.
                final long maxAgeMillis = intent.getLongExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result. The expander check also covers an
                    // expander left cancelled by an earlier expand in this instance.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        responseIntent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME", filename);
                        responseIntent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    } else {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        responseIntent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.STATUS", status.name());
                        responseIntent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = currentPlaylist.id;
                Playlist expandedPlaylist = null;
                // The four resource ids default to 0 and go straight to getStringArray, so callers
                // must supply valid string-array ids.
                final int filesId = intent.getIntExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent.getIntExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A missing (null) filename still reads the
                // flag, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean doSave = !"".equals(filename) ? intent.getBooleanExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                // A cancel that arrived earlier stops the job before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks runs, so onStartCommand or
                            // onDestroy can cancel it while tracks are being added.
                            expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.name = currentPlaylist.name;
                                expander.source = currentPlaylist.source;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                // The new playlist keeps the id, name, source, description and
                                // category of the current one and adds the tracks built from the
                                // four parallel arrays.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancelled expander is reported as cancelled even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist. The static field is replaced with it
                    // only further down.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio594997_PlaylistManager.currentPlaylist = expandedPlaylist;
                    responseIntent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                    // Saving runs only after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                    if (doSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel ones included, is still passed on and queued; onHandleIntent does
        // nothing for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
