/*
 * Keeps one MediaPlayer for the current track of the held playlist and moves it through Preparing,
 * Playing, Paused and Stopped. Commands arrive as start intents in onStartCommand or as calls
 * through the binder. Every state change is mirrored into the playlist's playerState and broadcast
 * locally. A PLAY for a playlist not yet held stores a pending request and fires the playlist's
 * load intent; onPlaylistLoaded and onPlaylistExpanded then reach the live instance through a weak
 * reference and post the play to the main thread. Player callbacks compare their MediaPlayer with
 * the current one, so a released player cannot change state.
 */
package com.normerio.camilacabellobestsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist that a screen hands over, one track at a time, with MediaPlayer. A bundled
 * asset plays from its file descriptor, a downloaded track from its cached file, anything else
 * streams from its uri. State changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.normerio.camilacabellobestsongs.audio.action.START";
    static final String ACTION_PLAY = "com.normerio.camilacabellobestsongs.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.normerio.camilacabellobestsongs.audio.action.PAUSE";
    static final String ACTION_STOP = "com.normerio.camilacabellobestsongs.audio.action.STOP";
    static final String ACTION_NEXT = "com.normerio.camilacabellobestsongs.audio.action.NEXT";
    static final String ACTION_PREV = "com.normerio.camilacabellobestsongs.audio.action.PREV";

    static final String EXTRA_TRACK_INDEX = "com.normerio.camilacabellobestsongs.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.normerio.camilacabellobestsongs.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.normerio.camilacabellobestsongs.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.normerio.camilacabellobestsongs.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.normerio.camilacabellobestsongs.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.normerio.camilacabellobestsongs.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.normerio.camilacabellobestsongs.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.normerio.camilacabellobestsongs.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.normerio.camilacabellobestsongs.extra.ERROR_MESSAGE";

    static final String STATE_CHANGED = "com.normerio.camilacabellobestsongs.broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "com.normerio.camilacabellobestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = "com.normerio.camilacabellobestsongs.broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = "com.normerio.camilacabellobestsongs.broadcast.TRACK_CHANGED";
    static final String ERROR = "com.normerio.camilacabellobestsongs.broadcast.ERROR";

    /**
     * The cache map that downloads are recorded in, as the screens name it.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Lets the static callbacks reach the live service without keeping a destroyed one alive;
     * onCreate sets it and onDestroy clears it.
     */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /**
     * The position, in milliseconds, that the next prepared track starts at.
     */
    public int startIndex;

    /**
     * Set while a PLAY waits for its playlist; pendingPlaylistId and pendingTrackIndex say which
     * playlist and which track play once it arrives.
     */
    private boolean pendingStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True when the current track's data source is its remote uri; play resets it for each track.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;
    /**
     * Moves work from the managers' threads onto the main thread, where play creates the player
     * and its callbacks run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Called by a playlist manager once it loaded a playlist: a PLAY request that waits for it
     * plays now.
     */
    static void onPlaylistLoaded(Playlist loaded)
    {
        AudioService service = running.get();
        if(service != null && loaded != null) {
            service.playPending(loaded);
        }
    }

    /**
     * Called by a playlist manager with the playlist it expanded.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        AudioService service = running.get();
        // An expanded playlist with no tracks is ignored, so the request stays pending.
        if(service != null && expanded != null && expanded.size() > 0) {
            service.playPending(expanded);
        }
    }

    /**
     * The managers call from their worker thread; the player and its callbacks belong to the main
     * thread, so the check and the play run there.
     */
    private void playPending(final Playlist candidate)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A playlist with another id, or one that arrives when nothing is pending, is
                // dropped. pendingStart is cleared before playing, so a second delivery of the
                // same playlist does not restart the track.
                if(pendingStart && candidate.id != null && candidate.id.equals(pendingPlaylistId)) {
                    setPlaylist(candidate);
                    setPendingStart(false);
                    play(pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if(ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if(ACTION_PAUSE.equals(action)) {
            pause();
        } else if(ACTION_STOP.equals(action)) {
            stop();
        } else if(ACTION_NEXT.equals(action)) {
            // next and previous move the playlist's current index and report whether there was a
            // track to move to; only then does the new current track play.
            if(playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                play(playlist.currentIndex());
            }
        } else if(ACTION_PREV.equals(action)) {
            if(playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // waiting to be delivered.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for another playlist than the one held (as sent after a download) asks its manager
     * to load that playlist and plays once the manager hands it over. A PLAY of the paused track
     * resumes it.
     */
    private void onPlayIntent(Intent intent)
    {
        // A PLAY without a track index plays the first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: with playlist "A" held, a PLAY for "B" with a load intent waits for B. A PLAY
        // for "A", or one without an id or a load intent, plays the index from the held playlist.
        if(playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            setPendingStart(true);
            try {
                loadIntent.send();
            } catch(PendingIntent.CanceledException e) {
                // The load intent can no longer be sent, so nothing will deliver the playlist; the
                // wait ends and the screens get an error.
                setPendingStart(false);
                broadcastError(getString(R.string.error_unable_to_start_audio_service));
            }
            return;
        }
        // Resuming keeps the paused position. Any other index, or a track that is not paused, is
        // prepared again from the start.
        if(state == PlaybackState.Paused && player != null && playlist != null && index == playlist.currentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        play(index);
    }

    private void play(int index)
    {
        // The old player is released first, so at most one player exists and its late callbacks
        // fail the mp == player checks.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no playlist, or no item at that index, playback ends as Stopped without an error.
        if(item == null) {
            currentItem = null;
            setState(PlaybackState.Stopped);
            return;
        }
        // The index is stored before setState, so the state copy written into the playlist and the
        // TRACK_CHANGED listeners both see the new current track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(TRACK_CHANGED));
        broadcastNowPlaying();
        try {
            // The source is chosen in this order: a bundled asset, then a downloaded file that
            // still exists, then the remote uri.
            String cachedPath = cachedPath(item);
            streaming = false;
            if(item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder: folder "songs" and uri
                // "a.mp3" open "songs/a.mp3". Without a folder, the uri is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed even when setDataSource throws.
                    fd.close();
                }
            } else if(cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparation runs asynchronously, so the state stays Preparing until onPrepared and a
            // network stream does not block the main thread here.
            player.prepareAsync();
        } catch(IOException | RuntimeException e) {
            // A bad path, uri or player state ends in fail, which releases the player and reports
            // the track.
            fail(item);
        }
    }

    /**
     * The downloaded file of the item, null when it is not in the cache.
     */
    private static String cachedPath(AudioItem item)
    {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if(cache != null && item.hasUri() && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            // A record whose file was deleted falls back to streaming instead of failing.
            if(path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if(mp != player) {
            return;
        }
        // startIndex applies to one track only; it is cleared once used, so the next track starts
        // at 0.
        if(startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Applies the repeat and shuffle rules of the playlist: the next track plays, or playback
     * stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if(mp != player) {
            return;
        }
        // When next reports no track, stop releases the player and broadcasts Stopped.
        if(playlist != null && playlist.next(Playlist.Trigger.COMPLETION)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if(mp == player && currentItem != null) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it and playback does not advance to the next track.
        return true;
    }

    private void fail(AudioItem item)
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The message names the track by its title, or by its uri when the title is empty, as
        // title() does.
        broadcastError(getString(R.string.error_unable_to_play, item.title != null && item.title.length() > 0
                ? item.title : item.uri));
    }

    private void pause()
    {
        // Only a playing track pauses; a PAUSE while preparing is ignored, so that track still
        // starts once prepared.
        if(player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        // The field is nulled after release, so hasTrack, position and duration report no track.
        if(player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Another instance may already have replaced the reference, so only this service's own
        // entry is cleared.
        if(running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if(playlist != null) {
            // The list adapter reads this copy to show the current track's state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcastNowPlaying()
    {
        Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, title());
        broadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist playlist()
    {
        return playlist;
    }

    /**
     * The service's repeat mode follows the playlist handed over.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        if(playlist != null) {
            // A null playlist keeps the previous repeat mode.
            repeatMode = playlist.repeatMode;
        }
    }

    public void setPendingStart(boolean pending)
    {
        pendingStart = pending;
    }

    public PlaybackState playbackState()
    {
        return state;
    }

    public AudioItem currentItem()
    {
        return currentItem;
    }

    /**
     * The playing track's position in milliseconds, -1 without a prepared track.
     */
    public int position()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, -1 without a prepared track.
     */
    public int duration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * The now playing text: the track's title, else its uri; empty without a track.
     */
    public String title()
    {
        if(currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public boolean hasTrack()
    {
        // A preparing player is excluded, so position and duration are only asked of a prepared
        // player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing()
    {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track plays from its remote uri.
     */
    public boolean isStreaming()
    {
        // The flag outlives a stop, so the state is checked too.
        return streaming && state != PlaybackState.Stopped;
    }

    public void seekTo(int millis)
    {
        if(hasTrack()) {
            // No seek is made and nothing is sent while preparing or stopped.
            player.seekTo(millis);
            Intent intent = new Intent(POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        if(playlist != null) {
            // Both copies are written, so the mode holds while the playlist is held and also while
            // there is none.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode repeatMode()
    {
        // The held playlist's own mode wins over the field.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode shuffleMode()
    {
        // Without a playlist, playback counts as sequential.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let a bound client build intents for onStartCommand without the
     * package-private constants.
     */
    public String playAction()
    {
        return ACTION_PLAY;
    }

    public String pauseAction()
    {
        return ACTION_PAUSE;
    }

    public String stopAction()
    {
        return ACTION_STOP;
    }

    public String nextAction()
    {
        return ACTION_NEXT;
    }

    public String prevAction()
    {
        return ACTION_PREV;
    }
}
