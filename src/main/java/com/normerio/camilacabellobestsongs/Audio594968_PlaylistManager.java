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

/**
 * The ..PlaylistManager service handles loading, expanding and saving of playlists.
 * Playlists are loaded from a file or expanded from string array resources.
 * After expanding, a playlist can be saved to storage as a file.
 */
public class Audio594968_PlaylistManager extends IntentService {

    /**
     * The currentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcast for sending loading indications.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Playlist loader. Must be retained to have the possibility to cancel the operation.
     */
    private volatile Playlist.FileStore loader;

    /**
     * Playlist expander. Must be retained to have the possibility to cancel the operation.
     */
    private volatile Playlist.Expander expander;

    /**
     * True, if the ..PlaylistManager service has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The status of the PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Construct a new Audio594968_PlaylistManager (service).
     */
    public Audio594968_PlaylistManager() {
        // The name labels the worker thread. IntentService handles intents one at a time there, so
        // LOAD, EXPAND and SAVE never overlap within one instance.
        super("Audio594968_PlaylistManager");
    }

    /**
     * Create the intent for loading a playlist from the given file.
     *
     * @param context  The current context, i.e. activity.
     * @param filename The path to the file which shall be loaded as playlist.
     * @return The intent to be used for loading the playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(LOAD, null, context, Audio594968_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Zero disables the age check. Without this extra, onHandleIntent defaults to one day.
        intent.putExtra(MAX_AGE, ZERO);
        return intent;
    }

    /**
     * Create the playlist for the given file.
     *
     * @param filename The path to the file which shall be loaded as playlist.
     * @param maxAgeMillis The maximum age, in milliseconds which can still be
     *           treated as fresh. Zero means, the file will be loaded
     *           independent of its age.
     * @return A new Playlist or null in case of failure or cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;

        // Retain the loader for later access, for example for cancellation
        loader = new Playlist.FileStore();
        if (loader != null) {
            try {
                // Age is measured from the start of the read, so read time does not count toward
                // it.
                final long timeStarted = System.currentTimeMillis();

                loader.readFile(this, filename);

                // Loaded and not cancelled?
                if (!loader.isCancelled() && !loader.isEmpty()) {
                    // Example: maxAgeMillis 86400000 and a file 90000000 ms old gives STALE and a
                    // null result. A negative age, a timestamp after the start, is also STALE.
                    final long fileAge = timeStarted - loader.timestamp;
                    // Check if the playlist is older than specified
                    if (maxAgeMillis > ZERO && (fileAge < ZERO || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Not too old, so load it.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Lookup the status of the last run on the Audio594968.PlaylistManager service.
     *
     * @param context The application context.
     * @return The status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the persisted value rather than the field, so it reflects the last run even when
        // this instance is gone. valueOf throws IllegalArgumentException for a stored name that is
        // not a PlaylistStatus constant.
        final SharedPreferences prefs = context.getSharedPreferences(PlaylistManager_prefsfile, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PlaylistManager_preference)) {
                result = PlaylistStatus.valueOf(prefs.getString(PlaylistManager_preference, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     *
     * @return The name of Audio594968.PlaylistManager, ending with a dot.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static String getPrefsName() {
        return PlaylistManager_prefsname;
    }

    /**
     * Initialize the current playlist.
     *
     * @param playlist The loaded playlist to set as current.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the file specified by filename.
     *
     * @param filename The file name for the playlist to be saved.
     */
    private void savePlaylist(final Playlist playlistToBeSaved,
            final String filename) {
        // A null filename is broadcast with no FILENAME extra. An empty one is still included.
        if (playlistToBeSaved == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Retain the loader for later access, for example for cancellation
            loader = new Playlist.FileStore(playlistToBeSaved);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Broadcast for providing information about a successfully saved playlist file.
     *
     * @param filename The path to the file which was saved as playlist.
     */
    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(final String key,
                               final PlaylistStatus newStatus) {
        final SharedPreferences prefs = this.getSharedPreferences(PlaylistManager_prefsfile, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so the status is stored before any following
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * The field and the stored copy are updated together. Broadcasts read the field, so setStatus
     * must precede them.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus(PlaylistManager_preference,newStatus);
    }

    /**
     * Broadcast an error.
     *
     * @param filename Name of the file which could not be saved as playlist. Can be null.
     * @param resourceId Resource id of the playlist being expanded. Can be null.
     */
    private void broadcastError(final String filename,
                                final String resourceId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status is current, so callers set it first.
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if(resourceId != null) {
            broadcastIntent.putExtra(PLAYLIST, resourceId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Access the current playlist.
     *
     * @return currentPlaylist. Can be null, if no playlist is available.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the PlaylistManager is still expanding the playlist.
     *
     * @param context The current activity.
     * @return true, if expanding is still taking place.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the PlaylistManager is still loading the playlist.
     *
     * @param context The current activity.
     * @return true, if loading or expanding is still taking place.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the PlaylistManager is still saving the playlist.
     *
     * @param context The current activity.
     * @return true, if saving or expanding is still taking place.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, because an EXPAND intent can save right after expanding.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create the local broadcaster for this service
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop the loader because we're going to be destroyed,
        // but not while saving is ongoing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.FileStore.State.CANCELLED;
        }

        // Stop the expander because we're going to be destroyed.
        if (expander != null && (expander.isRunning() || expander.isWaiting())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            // Load a playlist from a file stored locally
            if (LOAD.equals(action)) {
                // Stored first, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result. Even a loaded playlist is then reported as
                    // CANCELLED_LOADING and not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success. Any failure keeps the previous current
                        // playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST, playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS distinguishes STALE, NOT_FOUND and ERROR_LOADING. An empty or
                        // cancelled read reports LOADING.
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // Expand a playlist.
            else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Id, name and metadata come from the current playlist. The intent supplies only
                // string-array resource ids.
                final Playlist currentPlaylist = Audio594968_PlaylistManager.currentPlaylist;
                if(currentPlaylist != null) {
                    final String resourceID = currentPlaylist.id;
                    // A missing extra yields id 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(FILENAME);
                    // Saving needs the flag and a non-empty name. A null name passes this test and
                    // later gets ERROR_SAVING in savePlaylist.
                    final boolean save = (!("".equals(saveFilename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)));

                    // cancelled is only ever set to true, so after CANCEL every later EXPAND in
                    // this instance reports CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            expander =
                                    new Playlist.Expander(currentPlaylist.id,currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.source = currentPlaylist.source;
                                expander.category = currentPlaylist.category;
                                expander.image = currentPlaylist.image;
                                playlist = expander.addTracks(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }

                    // Expander cancellation is checked before the result, so a cancelled run is
                    // never reported as expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, resourceID);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static field takes it
                        // only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio594968_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST, playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);

                        if (save) {
                            // Runs after the broadcast on the same thread, so listeners get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, resourceID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save a playlist
            else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes the current static playlist. If none exists, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued. CANCEL
                // therefore reaches a LOAD or EXPAND already running on the worker thread, which
                // is why these fields are volatile.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents pending, which
                // leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Differs from the preferences file name only by the trailing dot.
     */
    private final static String PlaylistManager_prefsname = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.";
    private final static String PlaylistManager_prefsfile = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager";
    private final static String PlaylistManager_preference = "STATUS";

    static final long ZERO = 0L;

    /**
     * Actions are matched with equals. Senders must use these exact constants.
     */
    static final String LOAD = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.action.LOAD";
    static final String EXPAND = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.action.EXPAND";
    static final String SAVE = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.action.SAVE";
    static final String CANCEL = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.action.CANCEL";

    static final String PLAYLIST_LOADED = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR = "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions. Sender and receiver must share these
     * constants.
     */
    static final String FILENAME = "com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME";
    static final String MAX_AGE = "com.normerio.camilacabellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String STATUS = "com.normerio.camilacabellobestsongs.PlaylistManager.extra.STATUS";
    static final String PLAYLIST = "com.normerio.camilacabellobestsongs.PlaylistManager.extra.PLAYLIST_ID";
    static final String FILES_RES_ID = "com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.normerio.camilacabellobestsongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.normerio.camilacabellobestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.normerio.camilacabellobestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING = "com.normerio.camilacabellobestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
}
