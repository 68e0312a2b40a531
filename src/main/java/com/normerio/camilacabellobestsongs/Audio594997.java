/*
 * Shows a list of audio tracks and controls playback through a bound audio service, with a
 * separate bound cache service that tracks downloads. The playlist is either built straight from
 * resource arrays or, when those arrays describe expandable tracks, loaded or expanded by a
 * playlist manager service that reports back through local broadcasts. onStart binds both services
 * and registers four local broadcast receivers, and onStop unbinds and unregisters them. The
 * receivers and the connection callbacks keep the seek bar, times, title, play/pause buttons and
 * list rows in step with the service. Row context menus set system sounds after permission checks,
 * share text, show track info through a progress dialog followed by an info dialog, and start or
 * remove downloads. Shuffle and repeat modes are stored in shared preferences, and the getters
 * read those stored values first.
 */
package com.normerio.camilacabellobestsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio594997 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is its only
     * use here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means no theme chosen yet; onCreate fills in the default, and the share actions use it to
     * name the theme when there is no track text to share.
     */
    int themeIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    /**
     * Created each time the cache service connects and cancelled in onStop, so at most one
     * reference is held; the task reads this activity's playlist and both services.
     */
    private CacheSyncTask cacheTask;
    private int toolbarSwatchColor;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text that onPrepareDialog puts into the track-info dialog (id
     * 2). onSaveInstanceState writes them and onCreate reads them back, so the dialog can be
     * rebuilt with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata lookup that is running. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared when a result arrives.
     */
    MetadataTask pendingTask;
    /**
     * The row whose info is being fetched. It is saved as "GettingTrackInfo" so a recreated screen
     * restores it, and onPrepareDialog for dialog 3 reads it to start the lookup.
     */
    AudioItem pendingItem;
    /**
     * The uri of the last live stream whose info request returned nothing, so a repeat request for
     * that uri skips the network. It is written inside the info callback and read on the UI
     * thread, and volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * permissionRequestCode holds the sound type of a request that is waiting on a permission (1
     * ringtone, 2 notification, 3 alarm), and permissionItemIndex holds its row. Both are -1 when
     * nothing is waiting, and every outcome (grant, denial, cancel) resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the track type and file arrays exist. The playlist then comes from the playlist
     * manager service instead of being built in onCreate, and onStop and onRestart save or reload
     * it.
     */
    private boolean playlistExpandable;

    /**
     * When true and both the service and a playlist are available, track 0 is started and the flag
     * is cleared, in onServiceConnected or in refreshPlaylistView.
     */
    private boolean playlistLoadPending;
    /**
     * Set true when the activity hands over a retained instance for a configuration change, and
     * reset in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner once the item is created. It is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be on screen. Its buttons clear it, and a recreated
     * screen uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * One Toast is reused, so each new message replaces the shown text instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Taken from the binder on connection. Many methods check it for null because it is null
     * before the first connection and after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is set in the cache connection callback and cleared when onStop unbinds or the
     * service disconnects; onStart binds only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheApi cacheApi;
    /**
     * serviceBound is true once connected. serviceBindPending covers the gap between bindService
     * and the callback, so onStart does not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * On connection, redraws the player UI, starts the blink if the service is paused on this
     * playlist, then reconciles the playlists. If the service holds a matching, non-empty
     * playlist, this screen adopts that instance; otherwise it hands its own list to the service.
     * A requested auto-play track, or a pending playlist start, runs only after that handoff.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the binder's reference; the code after this checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff, so the controls first show whatever the service is
            // doing at the moment of binding.
            refreshPlayerUi();

            // Blink the current time while the player is paused.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist remotePlaylist = audioService.playlist();
                if (remotePlaylist != null && remotePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and playback state,
                    // so the list highlights the track the service is really on.
                    if (playlist.matches(remotePlaylist)) {
                        playlist = remotePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(remotePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it receives this screen's
                    // list; startIndex 0 and no pending start mean nothing plays until asked.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                }

                // A track from the launch intent wins over a pending playlist start. Both are
                // cleared, so each request plays once even when the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrackAt(0);
                    playlistLoadPending = false;
                }
            }

            // The indicators are refreshed after connecting because the mode getters can fall back
            // to the service's modes when no playlist exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On cache connection, sets the current cache file, calls mergeAndDelete with the older
     * per-screen file name, then starts a CacheSyncTask. The task needs cacheService, so it starts
     * only after the service reference is stored.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio594997_cache.dat");
            cacheTask = new CacheSyncTask();
            // activity is assigned before execute because doInBackground reads the playlist and
            // both services through it.
            cacheTask.activity = Audio594997.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheApi is cleared but cacheService keeps its last reference; code that uses it
            // checks only for null.
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible to mark a paused track.
     * It starts when playback pauses, and resetBlink stops it and leaves the view visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each tick, so two ticks give one full on and off cycle.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is set
     * back to -1 once the track has been started.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These flags decide which context menu entries are added and whether share is a toolbar
     * action. Each entry is checked again when it is chosen, so clearing a flag turns the feature
     * off in both places.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; background callbacks use it to reach the views.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Moves the seek bar and current time to the service position, then reposts itself one second
     * later while the service is playing, so the updates stop on their own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.position();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // A position of -1 means the service has none; SeekBar keeps progress
                        // within its range, so this shows as 0, and the time text is reset to
                        // match.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a row: the title, then any artist, album and year in parentheses,
     * then the uri if the item has one. For example, title "Song", artist "A", no album and year
     * "2020" gives "Song (A, 2020)"; with only album "B" it gives "Song (B)". With no title the
     * uri alone is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details in parentheses after the title.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so the uri follows after one space.
                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age a saved
     * copy may have. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * receiver turns the latter into an expand. onCreate passes 0 while track info is being
     * restored, and a day otherwise.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.action.LOAD", null,
                this, Audio594997_PlaylistManager.class);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME",
                "Audio594997_playlist.json");
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Otherwise the row plays
     * through playTrackAt, which needs the bound service.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. Each entry's item id is the row index and its group id names the action
     * (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), and onContextItemSelected
     * reads both back. Nothing is added for an index the playlist rejects.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewIndex) {
        if (playlist != null && playlist.isValidIndex(viewIndex)) {
            AudioItem item = playlist.getItem(viewIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist returns an item, since the info
                // dialog needs its uri and title.
                menu.add(6, viewIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone entries are hidden on devices without a phone radio;
            // startSetRingtoneService checks this again.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, viewIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, viewIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, viewIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, viewIndex, 0, R.string.audio_context_menu_share);
            }
            Audio594968.addPlaybackAndCacheEntries(menu, item, viewIndex);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio594997_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check goes through the shared static helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * write-settings screen. Whether access was granted is checked directly with canWriteSettings,
     * and resultCode is not used. When access was granted and a sound request is waiting, the flow
     * continues to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                // Denied WRITE_SETTINGS permission.
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            } else if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                // Granted WRITE_SETTINGS permission, now check the external storage permission.
                this.ensureStorageAndSetSound(permissionRequestCode, permissionItemIndex);
            }
        }
        // Called for every request code, so results the base class started still reach it.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play and the mode indicators act directly; prev and next go to the
     * service only while it is playing this playlist, and otherwise move the local current index
     * and redraw the rows. Play, pause and stop do nothing until the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the play intent so the service starts the
                // index taken from this playlist; with no playlist, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.normerio.camilacabellobestsongs.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A press turns shuffle on from SEQUENTIAL and turns it off from any other mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle between all the modes.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each press moves to the next mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row index stored by menu.add, and the group id chooses the action. An id
     * of -1 and unknown groups go to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int audioItemIndex = item.getItemId();
        Intent intent;
        if (audioItemIndex != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs write-settings access first; with it the flow goes to the
                // storage check, and without it the user is asked and the request is stored to
                // resume in onActivityResult.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            this.ensureStorageAndSetSound(1, audioItemIndex);
                        } else {
                            requestWriteSettingsPermission(1, audioItemIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            this.ensureStorageAndSetSound(2, audioItemIndex);
                        } else {
                            requestWriteSettingsPermission(2, audioItemIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            this.ensureStorageAndSetSound(3, audioItemIndex);
                        } else {
                            requestWriteSettingsPermission(3, audioItemIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        String shareText;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(audioItemIndex);
                            if (currentItem != null) {
                                // buildNowPlayingText wraps its text in the listening_to string,
                                // and the theme name is used if the result is empty.
                                shareText = buildNowPlayingText(currentItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, themeIndex));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareText = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareText = null;
                        }
                        if (shareText != null) {
                            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Stores the row and shows the progress dialog (id 3); onPrepareDialog for that
                // dialog starts the lookup from pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads the track, then plays it. The play intent for the service is wrapped
                // in a PendingIntent and given to the cache service, which fires it once the
                // download completes. Live streams and items that cannot be downloaded are
                // skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null && audioItem.canDownload() && !audioItem.playerType.isLive()) {
                            // Download the file, then start playback.
                            int pendingIntentRequestCode = RequestCodes.next();
                            String trackTitle = audioItem.title;
                            Intent serviceIntent = new Intent("com.normerio.camilacabellobestsongs.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.normerio.camilacabellobestsongs.extra.TRACK_INDEX",
                                    audioItemIndex);
                            serviceIntent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            serviceIntent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio594997_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.normerio.camilacabellobestsongs.extra.TITLE", trackTitle);
                            }
                            // The load intent for the saved playlist file travels as a
                            // PendingIntent inside the play intent, under the PLAYLIST_LOAD_INTENT
                            // extra.
                            intent = Audio594997_PlaylistManager.createLoadIntent(this, "Audio594997_playlist.json");
                            serviceIntent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode,
                                    serviceIntent, 0);
                            if (pendingIntent != null) {
                                // When bound, the cache service is called directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent, so playback starts in both cases.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.normerio.camilacabellobestsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY", true);
                                    intent.putExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: queued on the bound service, or sent as a DOWNLOAD intent with
                // AUTOPLAY false when it is not bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null && audioItem.canDownload() && !audioItem.playerType.isLive()) {
                            if (cacheService == null) {
                                intent = new Intent("com.normerio.camilacabellobestsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the choice has no effect.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrackAt(audioItemIndex);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the service holds a matching playlist and the row is
                // selectable, so a row of another list cannot pause unrelated playback.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.playlist())
                                && playlist.isSelectable(audioItemIndex);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setPendingStart(false);
                            intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.playlist())
                                && playlist.isSelectable(audioItemIndex);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setPendingStart(false);
                            intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets a row's progress to the start. If the service is on this playlist and the
                // row is selectable, it also seeks to 0. The cache copy of the progress is reset
                // whenever the cache service is bound, and the rows are redrawn only if something
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.playlist())
                                && playlist.isSelectable(audioItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPendingStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.uriAt(audioItemIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.uriAt(audioItemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the downloaded copy, through the bound service or a DELETE intent when
                // it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.normerio.camilacabellobestsongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: controls inflated, buttons wired, list created, saved
     * state restored, launch request read, then the playlist source chosen. The list must exist
     * before refreshPlaylistView runs in the non-expandable branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio594997_activity_title);
        // Set up the music controls.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout. A failed
            // inflate hides the stub.
            controlStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlStub.inflate();
            if (controlsInflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // No null check: the audio_main layout must contain this list, and many methods later call
        // recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getDefaultTheme(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when a track-info dialog was showing or a lookup was
            // pending. For an expandable playlist, either one forces a load with maximum age 0
            // below.
            restoringTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch request is read only on a fresh start; a recreated screen has acted on it
        // already.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; otherwise onServiceConnected or refreshPlaylistView
            // plays it. A recreated screen has acted on the request already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here so a start left over from before does not carry into the new playlist.
        playlistLoadPending = false;
        // When the manager is not already loading or expanding, this screen decides where its
        // playlist comes from. If it is busy, the screen just waits for its broadcast and shows
        // the spinner while it expands.
        if (!Audio594997_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.hasResources(
                            this,
                            R.array.Audio594997_track_types,
                            R.array.Audio594997_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A maximum age of 0 forces a fresh load, which happens when track info was
                // showing or being fetched before recreation; otherwise a saved copy up to a day
                // old is accepted.
                loadPlaylistIfStale(showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Without expandable tracks the playlist is built here from the resource arrays
                // with the stored shuffle and repeat modes, using the same id that expandPlaylist
                // uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio594997/playlist_1";
                Playlist.Builder tracksBuilder = builder.withResources(
                        this,
                        R.array.Audio594997_track_files,
                        R.array.Audio594997_track_titles,
                        R.array.Audio594997_track_descriptions,
                        R.array.Audio594997_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreated screen keeps the values it
            // saved.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.hasResources(
                                this,
                                R.array.Audio594997_track_types,
                                R.array.Audio594997_track_files);
            }

            if (Audio594997_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Direct stream volume controls to audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors to the views.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown during a lookup.
     * Dialog 2 is built once and reused, and onPrepareDialog fills its fields each time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops a recreated screen from
                                // showing the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling aborts the lookup and removes the dialog, so the next showDialog(3)
                // creates a new one and runs onPrepareDialog again for the new row.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is a toolbar action while shareActionEnabled is set. The refresh item is kept only
     * when refreshNeeded is set; if a refresh started before the menu existed, the spinner is
     * shown as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference, so late callbacks find no
     * pending work.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices leave handled false, so the base class also sees them. Repeat choices count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The list position is saved first because the expanded playlist replaces the
            // adapter's data, and refreshPlaylistView restores the saved position.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Builds share text from the service's title and current uri, leaving out the no-track
            // placeholder. Without a service track it uses the local current item, and with
            // neither it names the theme.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.title();
                    if (title == null) {
                        title = "";
                    }
                    if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.currentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrent());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track on every pause, so restoreListPosition can use
     * it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; it is skipped unless showingTrackInfo is set
     * and its view exists. Dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                // An empty or missing title shows the track_has_no_title text instead.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading;
                View line;
                TextView text;
                // Artist, album, year, stream status and description each show their heading,
                // divider and text only when the value is non-empty; otherwise all three are
                // hidden, so the dialog lists only what the lookup found.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView infoScroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (infoScroller != null) {
                            // The scroll is posted so it runs after layout, when the text height
                            // is known; scrolling earlier would have no room to move. This
                            // restores the offset saved across recreation.
                            infoScroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    infoScroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the info lookup for pendingItem. Live streams get stream status unless the
            // same uri failed last time. Other tracks get tag metadata, from the packaged asset or
            // from the uri.
            case 3: {
                AudioItem item = pendingItem;
                // Nothing to look up, for example after the lookup was cancelled. The removal is
                // posted so it runs after this prepare call returns.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                if (item.playerType.isLive()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new ShoutcastInfoListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // A missing or empty result records the uri, so the next request
                                // for it shows basic info without fetching.
                                if (info == null || info == ShoutcastInfo.none()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Skip a repeated request for a stream that returned no info.
                        showTrackInfo(item, ShoutcastInfo.none());
                    }
                } else {
                    pendingItem = item;
                    final TrackMetadataListener metadataListener = new TrackMetadataListener() {
                        @Override
                        public void onMetadataLoaded(String title, String album, String artist, String year) {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // A track without a title tag falls back to the playlist title, and
                            // the stream status section stays empty for recorded tracks.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        @Override
                        public void onMetadataFailed() {
                            showTrackInfo(item, ShoutcastInfo.none());
                        }
                    };
                    // Assets are opened from the playlist folder when one is set. For example,
                    // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                    // opens "a.mp3". If the file cannot be opened, basic info is shown without a
                    // lookup.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        pendingTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.none());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem subMenuItem;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by ensureStorageAndSetSound. A grant starts
     * the service for the stored row; a denial does nothing. The stored request is cleared for
     * every code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Only expandable playlists refresh here. A status of EXPANDED runs the expansion again, and
     * SAVED reloads the file if it is more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio594997_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup, the track-info text and the menu flags so onCreate can rebuild the
     * screen. The scroll offset is read from the live dialog only while it is showing; otherwise
     * the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and the cache service, registers four local receivers, and redraws
     * the player. Each step is guarded, so a second onStart without an onStop does not register or
     * bind twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending stops a second bind while the first is still connecting. onStop
        // unbinds and clears it, whether or not the bind had completed.
        if (!serviceBound && !serviceBindPending) {
            // Bind to service with start command in order to keep service running.
            serviceBindPending = true;
            Intent intent = new Intent("com.normerio.camilacabellobestsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is started as well as bound, so it keeps running when onStop
            // unbinds.
            startService(new Intent("com.normerio.camilacabellobestsongs.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Register for audio service states
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.camilacabellobestsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.normerio.camilacabellobestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.normerio.camilacabellobestsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.normerio.camilacabellobestsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.normerio.camilacabellobestsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        // Register to get rebroadcasts of SetRingtoneService intents.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.camilacabellobestsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.normerio.camilacabellobestsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }

        // Register for playlist manager broadcasts actions
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }

        // Register for cache item changes, which the rows show.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.camilacabellobestsongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.DELETED");
            filter.addAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.LOADED");
            filter.addAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(
                        cacheReceiver,
                        filter);
            }
        }

        // Update the UI.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, both services are unbound, all receivers are
     * unregistered, and cached views are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio594997_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing these makes the next use look the views up again with findViewById.
        trackTitleView = null;

        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background color of -1 means none was found, so the controls keep their background, but
     * the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarSwatchColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the info dialog from a live stream result or from the item alone. The pending state is
     * cleared at once, and the views change in a runnable on the UI thread, because callers may be
     * background callbacks.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String description;
                    // With a result, the title becomes the item title, a blank line, then the
                    // stream's song title. The status text lists online state, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.none()) {
                        String lineEnd = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineEnd + lineEnd + info.getSongTitle() : item.title;
                        final String statusString =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String currentListenerString =
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        final String peakListenersString =
                                getString(R.string.metadata_peak_listeners, info.peakListeners);
                        final String totalListenersString =
                                getString(R.string.metadata_max_listeners, info.maxListeners);
                        final String bitrateString =
                                getString(R.string.metadata_bitrate, info.bitrate);
                        StringBuilder sb = new StringBuilder(statusString).append(lineEnd)
                                .append(currentListenerString).append(lineEnd)
                                .append(peakListenersString).append(lineEnd)
                                .append(totalListenersString).append(lineEnd)
                                .append(bitrateString);
                        description = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    trackInfoShoutcast = description;
                    // Tag fields are emptied so the sections from an earlier recorded track are
                    // hidden in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain icon and uses the inactive color; SHUFFLE keeps the icon and
     * uses the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    color = inactiveColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    color = inactiveColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on the playlist and on the player's playlist, updates the indicator,
     * saves the mode and shows the message if there is one.
     *
     * @param newMode             the new shuffle mode
     * @param notificationMessage notification message if not null
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String notificationMessage) {
        // Update the playlist (in case it wasn't created or loaded yet).
        if (playlist != null) {
            // The local playlist is shuffled as soon as shuffle is turned on.
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If the player is running, update its mode too.
        Playlist serviceList = audioService != null ? audioService.playlist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance it was just shuffled above, so only a
                // separate instance is shuffled here.
                if (playlist == null || !serviceList.isSameInstance(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        // Update the UI buttons.
        updateShuffleIndicator(newMode);

        // Save the new state to SharedPreferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", which getSavedShuffleMode reads back; commit
                // writes before returning.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Give user feedback for their action.
        if (notificationMessage != null && notificationMessage.length() > 0) {
            showToast(notificationMessage);
        }
    }

    /**
     * Picks the icon and color for the repeat indicator: OFF uses the plain icon in the inactive
     * color, ONE_TRACK the repeat-one icon, ALL_TRACKS the plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (mode) {
                case OFF:
                    color = inactiveColor;
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = activeColor;
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    color = inactiveColor;
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the player and the playlist, updates the indicator, saves the mode
     * and shows the message if there is one.
     *
     * @param newMode             the new repeat mode
     * @param notificationMessage notification message if not null
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String notificationMessage) {
        // The service is told first so the track playing now follows the new mode; the mode is
        // then stored under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (notificationMessage != null && notificationMessage.length() > 0) {
            showToast(notificationMessage);
        }
    }

    // Shows a dialog with the given message and button listeners.
    private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the button code it receives.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and while the
     * service holds this playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri returns false, so it is treated like the last failed request and nothing is
     * fetched.
     */
    private boolean isDifferentFromLastHtml(String currentRequestHtml) {
        return currentRequestHtml != null && !currentRequestHtml.equals(lastBadHtml);
    }

    /**
     * Stores the waiting sound request, then explains the need for write-settings access. OK opens
     * the system screen for this package with request code 50, and onActivityResult resumes from
     * the stored values; any other choice or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, final int indexInDataset) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = indexInDataset;

        // Ask for permission to modify the system settings.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen where the permission is granted.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.normerio.camilacabellobestsongs"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionItemIndex = -1;
                                permissionRequestCode = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionItemIndex = -1;
                        permissionRequestCode = -1;
                    }
                });
    }

    /**
     * Empty text is ignored; otherwise the shared Toast shows the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Chooses the active color from the given color, or from the toolbar theme's text color when
     * -1 is passed. The inactive color takes the theme's value when there is one, else the active
     * color. Playback buttons and times use the active color, the two mode indicators the inactive
     * one. With -1 and no toolbar theme, activeColor keeps its earlier value.
     */
    private void applyThemeColors(int adaptiveColor) {
        if (adaptiveColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                adaptiveColor = ThemeUtils.themeColorOf(ThemeUtils.themeTextColor(this, themeResId));
                activeColor = adaptiveColor;
            }
        } else {
            activeColor = adaptiveColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.colorOrDefault(ThemeUtils.themeTextColor(this, themeResId), activeColor);
        }

        ImageView imageView;
        TextView textView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /* Sets the sound once WRITE_EXTERNAL_STORAGE is granted, asking for it first if needed. */
    private void ensureStorageAndSetSound(int ringtoneType, int indexInCurrentDataset) {
        // Save the request type and item position (so we can restore them later).
        this.permissionRequestCode = ringtoneType;
        this.permissionItemIndex = indexInCurrentDataset;

        // Without storage access, either a reason is shown first or access is asked for directly.
        // The sound type is used as the request code, so onRequestPermissionsResult can tell which
        // sound to set.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // We don't have permission yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio594997.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionItemIndex = -1;
                                        permissionRequestCode = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionItemIndex = -1;
                                permissionRequestCode = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted.
            switch (ringtoneType) {
                case 1:
                    startSetRingtoneService(indexInCurrentDataset, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(indexInCurrentDataset, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(indexInCurrentDataset, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not live, and a phone
     * radio for ringtones. Each failure shows its own message; otherwise the item, the playlist
     * folder and the sound type go to the service.
     */
    private void startSetRingtoneService(final int indexInCurrentDataset, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // Warn user that ringtones cannot set if external storage is not available.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(indexInCurrentDataset)) {
                    audioItem = playlist.getItem(indexInCurrentDataset);
                }

                if (audioItem != null) {
                    if (audioItem.playerType.isLive()) {
                        // Cannot set ringtone for live stream.
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones cannot be set on a device without a phone radio.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service that sets the sound.
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.normerio.camilacabellobestsongs.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.normerio.camilacabellobestsongs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.normerio.camilacabellobestsongs.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the index, then starts it on the service once the playlist has been handed over.
     * Nothing is sent when the adapter has no item at that index or the service is not bound yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Always hand the playlist to the audio service before starting the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingStart(false);
            Intent intent =
                    new Intent(audioService.playAction(),
                            null, this, audioService.getClass());
            intent.putExtra("com.normerio.camilacabellobestsongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the title view is looked up again on the next update.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                // If the service is not connected, the same play intent is used to bind, and
                // onServiceConnected redraws the controls.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Builds the action name for app events.
    private static String getEventAction() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for messages, and throws for any other value; the
     * callers here pass only the three types below.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * statusText keeps the last title shown. It is saved across recreation and compared with the
     * no-track text before a title is replaced.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Registers a fresh builder playlist with the stored modes as the manager's current playlist,
     * then asks the manager to fill it from the four resource arrays and save it to the playlist
     * file. The result arrives as PLAYLIST_EXPANDED, which also hides the spinner.
     */
    private void expandPlaylist() {
        // Ask the playlist manager service to expand the playlist.
        Intent intent = new Intent(
                "com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio594997_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio594997/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio594997_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594997_track_files);
        intent.putExtra(
                "com.normerio.camilacabellobestsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594997_track_titles);
        intent.putExtra(
                "com.normerio.camilacabellobestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594997_track_descriptions);
        intent.putExtra(
                "com.normerio.camilacabellobestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594997_track_types);
        // File the playlist is saved to.
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME",
                "Audio594997_playlist.json");
        // Save when the playlist has been expanded.
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the refresh progress.
        showRefreshAction();
    }

    /**
     * Creates the adapter once, with this activity as its click and context-menu listener, then
     * only swaps its playlist. It restores the scroll position, then starts a requested track if
     * the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // First time through, the adapter must be created.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio594997));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Start a requested track once the player is available.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.matches(audioService.playlist());
                // Reads as isStopped() or (isPaused() and another list): a track starts when the
                // player is stopped, or paused on a different playlist, but not when it is paused
                // on this one.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playlistLoadPending) {
                boolean playlistIsPlaying = playlist.matches(audioService.playlist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was requested, so the pending flag is left as it is.
                return;
            }
            playlistLoadPending = false;
        }
    }

    /**
     * The modes are kept in a named preferences file, so every screen that opens that file shares
     * them.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.normerio.camilacabellobestsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. getSavedRepeatMode falls back to OFF when nothing is stored, so the
     * playlist and service fallbacks are reached only if the preferences object is null. An
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.repeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.shuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Reads "listIndex" from this activity's own preferences; with nothing saved the list scrolls
     * to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that matches this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.playlist());
    }

    /**
     * Below Android 6.0 write-settings access is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE
     * hides ringtone options.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks the file at
     * the service's path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Keeps the service's current track selected in the new playlist and hands the playlist to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service holds a list that differs from the old local playlist but matches the new
        // one, its current track is found in the new list. It first tries the service's index, if
        // that still points at the same track, then the item, then its uri. A service list that
        // matches neither stops here, and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.playlist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.currentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.currentItem())) {
                        AudioItem item = audioService.currentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new list's rows show the player's real
                // state.
                newPlaylist.playerState = audioService.playbackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Turns the refresh item into a spinner. If the menu is not built yet, progressWhenReady is
     * set so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        progressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the control bar. While the service plays this playlist it shows duration, position
     * and title, wires the seek bar and restarts the progress updates. Otherwise it disables the
     * seek bar, resets times and title, stops the blink and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // If player is active and is playing the current playlist, show its status.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.duration());
                    // The service title replaces the current title only when no title view is
                    // cached, no status exists, or the status is the no-track text, so an error or
                    // now-playing message stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.title());
                    }
                    // Update the seekbar and current time.
                    int position = audioService.position();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Update the max time text.
                    int duration = audioService.duration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // If audio is playing, make sure progress updater is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }
                        });
                // Check if the audio is actually playing or paused and update play/pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Player wasn't active, or was playing a different playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers this playlist as the manager's current one before sending SAVE, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        // Send save playlist to intent service.
        Intent intent = new Intent(
                "com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.action.SAVE",
                null,
                this,
                Audio594997_PlaylistManager.class);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME",
                "Audio594997_playlist.json");
        Audio594997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping alone could leave the time text hidden mid-blink, so it is made visible again.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.normerio.camilacabellobestsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.normerio.camilacabellobestsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded list replaces the local playlist, keeps
     * the chosen modes, syncs with the service and redraws; a load that failed triggers an
     * expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            // needRestartAudio is worked out before playlist is replaced, so it compares the
            // service's list with the previous local playlist. It is also true when the service
            // holds no list at all.
            if ("com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Hand the new playlist to the service only if it is idle or already playing this playlist.
                boolean needRestartAudio = audioService != null
                        && (audioService.playlist() == null || audioService.playlist().matches(playlist));
                repeatMode = Audio594997.this.getRepeatMode();
                shuffleMode = Audio594997.this.getShuffleMode();
                // The manager passes the playlist through its static current-playlist slot, not
                // through the intent.
                loadedPlaylist = Audio594997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(Audio594997.this.getShuffleMode());
                    updateRepeatIndicator(Audio594997.this.getRepeatMode());
                    // The loaded list is saved straight back; onStop skips its own save while the
                    // manager is saving.
                    savePlaylist();
                    if (needRestartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // A service paused on this playlist restarts the blink, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();

            } else if ("com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // As in the loaded case, needRestartAudio must be computed before the assignment
                // below, against the old local playlist.
                boolean needRestartAudio = audioService != null
                        && (audioService.playlist() == null || audioService.playlist().matches(playlist));
                repeatMode = Audio594997.this.getRepeatMode();
                shuffleMode = Audio594997.this.getShuffleMode();
                loadedPlaylist = Audio594997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Keep the repeat and shuffle modes the user had chosen.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(Audio594997.this.getShuffleMode());
                    updateRepeatIndicator(Audio594997.this.getRepeatMode());
                    if (needRestartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();

            } else if ("com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist has been saved.

            } else if ("com.normerio.camilacabellobestsongs.Audio594997.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.normerio.camilacabellobestsongs.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the audio service. State changes update the buttons, blink and title and redraw the
     * rows; position changes move the seek bar; text changes and errors go to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio594997.this.isPlayingCurrentPlaylist()) {
                // The service is not playing this activity's playlist; ignore it.
                return;
            }

            if ("com.normerio.camilacabellobestsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.STATE");
                intent.getIntExtra("com.normerio.camilacabellobestsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and be a PlaybackState name. Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // The player paused, so the blink starts and the play button shows.
                    case Paused:
                        // The player paused, so update the buttons and start blinking.
                        updatePlayPauseButtons(false /* playing */);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true /* playing */);
                        resetBlink();
                        break;
                    // Before sound starts the title changes and the pause button shows, so the
                    // user can stop a slow start.
                    case Preparing:
                        // Preparing for playback to begin; update UI to show that we're working on it.
                        if (audioService != null) {
                            setTrackTitleText(audioService.title());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Player has been stopped, so reset position, mark buttons appropriately,
                        // and clear the track title unless it shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        String currentStatusText = statusText;
                        if (currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Update the list view to reflect change in state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.normerio.camilacabellobestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without the position extra moves the bar to 0.
                    int position = intent.getIntExtra(
                            "com.normerio.camilacabellobestsongs.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            } else if ("com.normerio.camilacabellobestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.normerio.camilacabellobestsongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. A stopped player keeps its cleared title,
                // unless the current status is already the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.playbackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Keep the title cleared once the player has stopped.
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);

            } else if ("com.normerio.camilacabellobestsongs.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraw the rows, which show each track's cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Brings cache records into line with the files on external storage and with the player.
     * Downloaded files that vanished lose their flag or their status, queued items are queued
     * again when online, and the track the service is playing gets a playing, streaming or paused
     * status. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio594997 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null) {
                // Both checks are read once before the loop, so every item in this pass uses the
                // same values.
                boolean hasExternalStorage = NetworkFlags.hasExternalStorage();
                boolean online = NetworkFlags.isOnline();
                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.matches(activity.audioService.playlist());
                    // When the service plays another playlist, nowPlayingItem is
                    // AudioItem.empty(), and sameTrack is only acted on together with
                    // playlistMatch.
                    AudioItem nowPlayingItem = playlistMatch ? activity.audioService
                            .currentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancelling in onStop ends
                    // the pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean sameTrack = item.matchesTrack(nowPlayingItem);
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            // A flagged record had its file found before; it loses the flag when
                            // storage is missing or the file is gone.
                            if (cacheItem.flagged) {
                                // The downloaded file may have been removed from external storage.
                                if (!(hasExternalStorage && activity.cacheFileExists(cacheItem.filename))) {
                                    activity.cacheService.setItemFlag(key, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (hasExternalStorage && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.Status itemStatus = cacheItem.status;
                            if (online && itemStatus == CacheItem.Status.QUEUED) {
                                if (item.canDownload() && !item.playerType.isLive()) {
                                    // Restart queued downloads.
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((itemStatus == CacheItem.Status.PLAYING
                                    || itemStatus == CacheItem.Status.STREAMING)
                                    && !(playlistMatch && sameTrack)) {
                                activity.cacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                updated = true;
                            }
                        }

                        // The now-playing track is marked even when it has no cache record yet.
                        if (playlistMatch && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.Status.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(key, CacheItem.Status.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Update the downloaded state only.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (!activity.cacheService.hasItem(key)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                        if (cacheItem.flagged) {
                            // A flagged record whose file is still present needs no change.
                            if (hasExternalStorage && activity.cacheFileExists(cacheItem.filename)) {
                                continue;
                            }
                            activity.cacheService.setItemFlag(key, false);
                        } else {
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                continue;
                            }
                            if (hasExternalStorage && activity.cacheFileExists(cacheItem.filename)) {
                                activity.cacheService.setItemFlag(key, true);
                            } else {
                                activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    // Refresh the list to show the new cache states.
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
