/*
 * Lists one playlist of tracks with a player bar and controls playback through a bound
 * AudioService. A bound AudioCacheService handles downloads, and a playlist manager service loads,
 * expands and saves the playlist. onCreate either builds the playlist from resource arrays or asks
 * the manager to load it, and PlaylistManagerReceiver adopts the result and reconciles it with the
 * service's playlist. onStart binds the services and onStop saves, unbinds and unregisters; in
 * between, local broadcast receivers keep the bar, rows and cache states in step with the
 * services. Row context menus set system sounds through SetRingtoneService after the settings and
 * storage permissions, share tracks, manage downloads and show a track info dialog fed by
 * background metadata tasks, while shuffle and repeat modes are stored in shared preferences and
 * read from there before the playlist's own values.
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

/**
 * Implements the click listener for the player bar's buttons and the row click and row context
 * menu callbacks of AudioListAdapter. The deprecation warnings silenced here come from the managed
 * dialog calls (showDialog, removeDialog, onCreateDialog, onPrepareDialog), ProgressDialog and
 * Resources.getDrawable(int) used below.
 */
@SuppressWarnings("deprecation")
public class Audio594968 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper sNavigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Background color from the toolbar swatch, which onToolbarSwatchReady also applies to the
     * player bar.
     */
    private int toolbarColor;
    /**
     * Last text put on the track title line by setTrackTitle. Other code compares it with the
     * no_track string to tell a real title from the placeholder, and it is saved as StatusText so
     * a recreated screen shows the same line.
     */
    private String statusText;
    /**
     * Set from the binder when audioConnection connects and set to null in onDestroy. Calls can
     * arrive before the binding completes, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection's connect and either onStop's unbind or a disconnect; onStart
     * binds the cache service again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Local broadcast receivers, created and registered in onStart and unregistered and set back
     * to null in onStop; a null field means not registered, which is how onStart avoids
     * registering the same kind twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciliation task started on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState also reads its scroll view to store how far the user
     * scrolled.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields rather than only in views so they survive
     * recreation through the instance state. An empty or null artist, album, year, stream or
     * description value hides that whole row in onPrepareDialog; trackInfoScrollY is the vertical
     * scroll offset given back to the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details the progress dialog (id 3) is fetching. Set by the track info menu
     * entry, saved as GettingTrackInfo so a recreated screen can fetch again, and set back to null
     * when a fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The metadata fetch now running, if any; cancelling the progress dialog or destroying the
     * screen cancels it with interruption allowed.
     */
    MetadataTask currentTask;
    /**
     * Uri of the last live stream whose fetch failed; onPrepareDialog skips a fetch for that same
     * uri and shows the dialog without stream details. It is volatile, so a write made on one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track type and file resource arrays exist. Then the playlist comes from the
     * playlist manager service through load, expand and save, the refresh action is offered, and
     * onStop and onRestart keep the saved copy in step.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track; the service connection or refreshList clears it once acted
     * on, and onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the platform asks for a non-configuration instance and cleared again by onPause.
     */
    private boolean retainingConfig;
    /**
     * The row list; refreshList creates its adapter, and the receivers and player bar handlers
     * redraw it when playback or cache state changes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null before the options menu exists or when the refresh action is
     * removed; the refresh spinner is shown by giving this item an action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner asked for before the menu existed, so onCreateOptionsMenu can start it;
     * saved in the instance state.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
     * loaded or can be expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; OK or cancel clears it, and onPrepareDialog fills
     * dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be a different object from the service's playlist, so the
     * code compares the two with matches() and, on connect, may adopt the service's object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the default theme; the share text falls back to that theme's
     * name.
     */
    int themeIndex = -1;
    /**
     * Ringtone request waiting on a permission: type 1 ringtone, 2 notification, 3 alarm (the
     * context menu group ids, which also serve as permission request codes), plus the row
     * position. Both go back to -1 once the request is done, refused or cancelled.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls and their text; accentColor tints the shuffle and repeat
     * indicators in their off state. applyTheme replaces both.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBinding turns true as soon as bindService is called, before the connection arrives,
     * so onStart does not bind twice and onStop also unbinds a binding still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries and the share action, checked both when the menu is built
     * and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility that the next blinker run gives the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it is tied to the looper of the thread that constructs it;
     * metadata callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The service
     * connection or refreshList plays it and sets it back to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding for the playback service. On connect it refreshes the player bar, reconciles this
     * screen's playlist with the service's and starts any requested auto-play; on disconnect it
     * only marks the binding lost.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service reaches this screen through the binder's serviceRef; the null checks
            // below cover a null result from get().
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so the bar reflects the service's current
            // state at once.
            updatePlaybackUi();

            // A paused track of this playlist keeps the time display blinking.
            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            // A non-empty service playlist that matches this one is adopted, so screen and service
            // share one object with its current index and state; a missing or empty one is
            // replaced by this playlist; a non-empty one for another list is left untouched.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.playlist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this screen resets startIndex to 0 and clears the
                        // pending start flag before playback is asked for.
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);

                        // Point the rows at the adopted object so they read the same playlist the
                        // service updates.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                }

                // An explicit track from the launch intent wins over autoPlayPending; both are
                // consumed here so a later refreshList does not start playback again.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read the stored preference first, so the indicators
            // show the saved modes whichever playlist was adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding for the download cache service. On connect it selects audio_cache.dat as the cache
     * file, calls mergeAndDelete with this screen's own cache file name, and starts a
     * CacheSyncTask, which needs the connected service and so is started from here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio594968_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio594968.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible using blinkVisible;
     * stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The loop reschedules itself only while the service reports playing, so a pause or
            // stop ends it and updatePlaybackUi starts a new one. A position of -1 means none: the
            // bar gets -1, which ProgressBar clamps to its minimum, and the label reads 0:00.
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.position();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * True only when the cache service is connected, the file name is non-empty and the file at
     * the service's path for that name exists; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Builds share text for an item: the title, then the non-empty ones of artist, album and genre
     * in brackets, then the uri. For example title Song, artist A, no album, genre Pop and uri u
     * give "Song (A, Pop) u" inside the listening_to string. With no title the uri alone is used,
     * and with neither the string gets an empty argument.
     */
    private String describeItem(AudioItem item)
    {
        String nowDoing = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // The bracket is added only when at least one field exists, and commas go only
                // between fields that exist, so a missing artist gives "Song (Album, Pop)".
                if(hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                        if(hasGenre) {
                            title += ", " + genre;
                        }
                    } else if(hasAlbum) {
                        title += album;
                        if(hasGenre) {
                            title += ", " + genre;
                        }
                    } else if(hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }

                nowDoing = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    nowDoing = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowDoing);
    }

    /**
     * Stores the request first so the permission callbacks can finish it. Without storage
     * permission it asks for it, with a rationale dialog first when the platform says one is due,
     * and returns; the answer reaches onRequestPermissionsResult with the type as request code.
     * With permission granted it sets the sound at once and clears the stored request.
     */
    private void checkStoragePermissionAndSet(int ringtoneType, int position)
    {
        pendingType = ringtoneType;
        pendingTrackIndex = position;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK asks for the permission with the stored type as request code;
                            // Cancel or any other button drops the stored request.
                            switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio594968.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // No rationale needed, so ask directly, the type again serving as request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            return;
        }

        // Menu codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
        // any other code sets nothing but still clears the stored request.
        switch(ringtoneType) {
        case 1:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing maxAge
     * in milliseconds as the max age extra. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which adopts the playlist or falls back to
     * expanding it.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.action.LOAD", null,
                this, Audio594968_PlaylistManager.class);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME", "Audio594968_playlist.json");
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real info the stream's current song follows
     * the item title after a blank line, e.g. "Radio", two line separators, then "Now Song", and
     * the details list status, listeners, peak, maximum and bitrate one per line. With null or
     * ShoutcastInfo.none() only the item title is kept and the details are empty; artist, album
     * and year are cleared in both cases and the description comes from the item.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        if(info != null && info != ShoutcastInfo.none()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A non-zero status selects the online text and zero selects offline.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from metadata callbacks. It clears the fetch state at once, then posts the dialog
     * switch to the handler: the progress dialog 3 is removed, the fields are filled, the scroll
     * goes back to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        currentTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // removeDialog discards the managed dialog rather than hiding it, so the next
                    // showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the accent color; SHUFFLE keeps the current drawable
     * and tints it with the theme color; any other value falls back to the accent look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;

            case SHUFFLE:
                color = themeColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's, shuffling an object only once: when
     * both hold the same instance, playlist.shuffle() has already reordered it, so the service
     * copy is shuffled only when it is a different object. The mode is then stored under
     * PLAYLIST_MODE, which getShuffleMode reads before anything else, and a non-empty message is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.playlist();
        } else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit returns only after writing the preferences file.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the theme color; any other value falls back to the accent
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = themeColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = themeColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on this playlist, refreshes the indicator and
     * stores the mode under REPEAT_MODE, which getRepeatMode reads first; a null or empty message
     * skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells OK from Cancel by its which argument; the cancel
     * listener covers the dialog being cancelled without a button, such as by back press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing and its playlist matches this one;
     * otherwise the play button shows. Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the uri of the last failed fetch, true otherwise: after a failure on
     * uri x, hasNewHtml(x) is false while any other uri gives true.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request, then offers to open the system screen where the user lets this app
     * change system settings. OK starts that screen with request code 50, which onActivityResult
     * uses to resume the request; Cancel or dismissing drops it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        pendingType = ringtoneType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.normerio.camilacabellobestsongs"));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. When the service holds a playlist
        // not equal to this screen's, the new one is handed over only if it matches the service's;
        // otherwise the method returns and the service keeps its own.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.playlist();
            if(servicePlaylist != null) {
                Playlist.reset();
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find where the service is in the new list: the service playlist's current
                    // index when its item is the service's current track, else the current track
                    // looked up in the new list by item and then by uri. For example, if the
                    // service plays b.mp3 and the new list holds b.mp3 at 5, the new current index
                    // becomes 5; an index not valid in the new list leaves its current index
                    // alone.
                    int trackIndex = servicePlaylist.currentIndex();
                    if(trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.currentItem())) {
                        AudioItem item = audioService.currentItem();
                        if(item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copy the playback state so the new playlist reports what the service is doing.
                newPlaylist.playerState = audioService.playbackState();
            }
            // With no service playlist at all, the new playlist is handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing; one Toast is kept and its text replaced rather than a new
     * toast made per message.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text color of the toolbar theme; if that theme attribute does not resolve,
     * themeColor keeps its previous value. accentColor is the toolbar theme's text color with
     * themeColor as default, or themeColor itself when the attribute does not resolve. Play,
     * pause, previous, next and the title and time labels take themeColor; the shuffle and repeat
     * indicators take accentColor.
     */
    private void applyTheme(int color)
    {
        if(color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                color = ThemeUtils.themeColorOf(ThemeUtils.themeTextColor(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        accentColor = themeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            accentColor = ThemeUtils.colorOrDefault(ThemeUtils.themeTextColor(this, themeResId), themeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView v = (TextView)findViewById(R.id.track_title);
        if(v != null) {
            v.setTextColor(themeColor);
        }
        v = (TextView)findViewById(R.id.time_current);
        if(v != null) {
            v.setTextColor(themeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if(view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if(view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (TextView)findViewById(R.id.time_total);
        if(v != null) {
            v.setTextColor(themeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position names an
     * item, the item is not a live stream and, for a ringtone, the device has a phone; each failed
     * check shows its own toast and stops. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem audio = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(audio != null) {
                    if(audio.playerType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.normerio.camilacabellobestsongs.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.normerio.camilacabellobestsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.normerio.camilacabellobestsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeTotal(String text)
    {
        if(timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Makes index current in this playlist, then, if the adapter has an item there and the service
     * is set, hands the playlist to the service and starts it with the PLAY action and the index.
     * trackTitleView is set to null so setTrackTitle looks the view up again. If the service is
     * not bound at the moment, the same intent binds it and the connection refreshes the bar;
     * otherwise the bar updates at once.
     */
    private void playTrack(int index)
    {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingStart(false);

            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.normerio.camilacabellobestsongs.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTimeCurrent(String text)
    {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expects a RingtoneManager type, not the 1 to 3 menu code (TYPE_ALARM is 4); any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int resId;
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Also stores the text in statusText, which other code compares against the no_track string
     * and which is saved in the instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Describes this screen's playlist (id, automatic expand mode, current shuffle and repeat
     * modes, owner class), registers it as the manager's current playlist, and asks the manager
     * service to fill it from the track file, title, description and type arrays and save it to
     * the playlist file afterward. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until then.
     */
    void expandPlaylist()
    {
        Intent intent = new Intent("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio594968_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio594968/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio594968_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594968_track_files);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594968_track_titles);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594968_track_descriptions);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594968_track_types);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME", "Audio594968_playlist.json");
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Does nothing before onCreate has found the list. Creates the adapter on first call and later
     * only gives it the current playlist, then scrolls to the saved row.
     */
    protected void refreshList()
    {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594968));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both a playlist and a service; without them the request waits for the
        // service connection. A requested track, or the first track when autoPlayPending is set,
        // starts only if the service is preparing or is paused on another playlist, and the
        // request is consumed either way.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean inPlaylist = playlist.matches(audioService.playlist());
                if(audioService.isPreparing() || (audioService.isPaused() && !inPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if(!autoPlayPending) {
                    return;
                }
                boolean inPlaylist = playlist.matches(audioService.playlist());
                if(audioService.isPreparing() || (audioService.isPaused() && !inPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences used for the list position, which is tied to
     * this activity class; it holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.normerio.camilacabellobestsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins: loadRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when the preferences object is null.
     * getShuffleMode follows the same order with SEQUENTIAL as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.repeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.shuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the row saved by saveListPosition from this activity's own preferences; with nothing
     * stored it scrolls to the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int selectedIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible
     * (RecyclerView.NO_POSITION), together with the playlist's player state and current track.
     */
    private void saveListPosition()
    {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whatever the playback state; the
     * player bar and the playback receiver act only in that case.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.playlist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions count as granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE, as on a device without
     * a phone radio, rules one out. The ringtone menu entry and setRingtone depend on it.
     */
    private boolean hasPhone()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and every other state do not.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present the spinner starts now; before the menu exists startProgress
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgress = false;
    }

    /**
     * Looks the seek bar up on every call because onStop drops it. When the service plays this
     * playlist the bar is enabled and the seek listener installed; if a track is loaded, the
     * maximum becomes the duration, the title is filled when none or only no_track is shown,
     * position and both times are set, and the once-a-second updater starts if playing. Otherwise
     * bar, times and title go back to the idle look, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.duration());

                    if(trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.title());
                    }

                    int position = audioService.position();
                    String timeString;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setTimeCurrent(timeString);
                    int duration = audioService.duration();
                    setTimeTotal(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag from the user seeks only while the service still plays this playlist, and
                // the time label follows it; changes made by setProgress in code are not from the
                // user and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                        {
                            if(fromUser && audioService != null) {
                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar)
                        {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No matching playback: reset the bar to its idle look.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's current playlist and asks the manager
     * service to write it to the playlist file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.action.SAVE", null,
                this, Audio594968_PlaylistManager.class);
        intent.putExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.FILENAME", "Audio594968_playlist.json");
        Audio594968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only once the time label has been looked up, and leaves it visible so stopping during a
     * hidden phase does not leave the time blank.
     */
    private void stopBlinking()
    {
        if(blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position means no row and is ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The entries that onContextItemSelected handles in groups 11 to 19: playback of the track,
     * and for a downloadable track its download, queue, cancel and delete.
     */
    static void addPlaybackAndCacheEntries(ContextMenu menu, AudioItem item, int position)
    {
        // Group ids name the action and item ids carry the row position, which
        // onContextItemSelected reads back as the track index.
        menu.add(15, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
        // Download entries appear only for items that can be downloaded.
        if(item != null && item.canDownload()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds nothing for an invalid position. The header shows the track title when there is
        // an item, and the track info entry needs one; the ringtone entry also needs a phone; each
        // other entry follows its flag.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            addPlaybackAndCacheEntries(menu, item, position);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio594968_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sNavigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Request 50 is the system settings screen opened by requestWriteSettingsPermission. If
        // the user granted the permission, the stored request goes on to the storage permission
        // step; otherwise it is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist, with player type 0.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.normerio.camilacabellobestsongs.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            // Pause and stop go to the service whatever playlist it plays.
            if(audioService != null) {
                startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // When the service plays this playlist the service moves to the previous track;
            // otherwise only this playlist's selection moves and the rows are redrawn. Next works
            // the same way.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes, with a toast naming the new
            // one.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
            // each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set when the menu was built; -1 goes to the base class.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
        // Stores the item and shows the progress dialog 3; onPrepareDialog starts the fetch and
        // later swaps it for the info dialog 2.
        case 6: // track info
            if(playlist != null) {
                AudioItem audio = playlist.getItem(position);
                if(audio != null) {
                    pendingItem = audio;
                    showDialog(3);
                }
            }
            break;

        // Without permission to change system settings, ask for that first; either way the storage
        // permission step follows before setRingtone runs. Groups 2 and 3 do the same for the
        // notification and alarm sounds.
        case 1:
            if(ringtoneEnabled) {
                if(canWriteSettings()) {
                    checkStoragePermissionAndSet(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

        case 2:
            if(notificationEnabled) {
                if(canWriteSettings()) {
                    checkStoragePermissionAndSet(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

        case 3:
            if(alarmEnabled) {
                if(canWriteSettings()) {
                    checkStoragePermissionAndSet(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

        // Shares describeItem's text as plain text through ACTION_SEND; a missing item or playlist
        // gives a toast instead.
        case 4:
            if(shareEnabled) {
                Intent shareIntent = null;
                if(playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if(audio != null) {
                        String subject = describeItem(audio);
                        if(subject.length() == 0) {
                            subject = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Builds a PLAY intent for AudioService carrying the row index, player type 0, playlist
        // id, the manager's prefs name, the title and a PendingIntent that reloads the playlist
        // file, then passes it, wrapped in a PendingIntent, as the download's autoplay intent.
        // Live streams and items that cannot be downloaded are skipped.
        case 11: // download, then play
            if(playlist != null) {
                AudioItem audio = playlist.getItem(position);
                if(audio != null && audio.canDownload() && !audio.playerType.isLive()) {
                    // Each PendingIntent gets its own code from RequestCodes.next():
                    // PendingIntents that differ only in extras count as equal, so a shared code
                    // would hand back an earlier one with its old extras.
                    int requestCode = RequestCodes.next();
                    String title = audio.title;

                    Intent playIntent = new Intent("com.normerio.camilacabellobestsongs.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.normerio.camilacabellobestsongs.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYER_TYPE", 0);
                    if(playlist != null) {
                        playIntent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio594968_PlaylistManager.getPrefsName());
                    if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.normerio.camilacabellobestsongs.extra.TITLE", title);
                    }
                    Intent loadPlaylistIntent = Audio594968_PlaylistManager.createLoadIntent(this, "Audio594968_playlist.json");
                    playIntent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(autoplayIntent != null) {
                        // A connected cache service takes the download directly; otherwise the
                        // service is started with a DOWNLOAD intent carrying the same uri and
                        // autoplay intent.
                        if(audioCacheService != null) {
                            audioCacheService.download(audio.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.normerio.camilacabellobestsongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY", true);
                            intent.putExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Queues the item without autoplay, directly when the cache service is connected and
        // through a DOWNLOAD intent otherwise; live streams and items that cannot be downloaded
        // are skipped.
        case 12: // queue download
            if(playlist != null) {
                AudioItem audio = playlist.getItem(position);
                if(audio != null && audio.canDownload() && !audio.playerType.isLive()) {
                    if(audioCacheService == null) {
                        Intent intent = new Intent("com.normerio.camilacabellobestsongs.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", audio.uri);
                        intent.putExtra("com.normerio.camilacabellobestsongs.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.queueDownload(audio.uri);
                    }
                }
            }
            break;

        // Cancelling needs the connected cache service; without it nothing happens.
        case 13: // cancel download
            if(playlist != null && audioCacheService != null) {
                AudioItem audio = playlist.getItem(position);
                if(audio != null) {
                    audioCacheService.cancelDownload(audio.uri);
                }
            }
            break;

        // Groups 14 and 15 play the row's track.
        case 14:
        case 15: // play
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the service plays this playlist and the row is selectable;
        // the intents carry no track index.
        case 16: // pause
            if(audioService != null && playlist != null && playlist.matches(audioService.playlist())
                && playlist.isSelectable(position)) {
                audioService.startIndex = 0;
                audioService.setPendingStart(false);
                startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17: // stop
            if(audioService != null && playlist != null && playlist.matches(audioService.playlist())
                && playlist.isSelectable(position)) {
                audioService.startIndex = 0;
                audioService.setPendingStart(false);
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
            break;

        // When the service plays this playlist and the row is selectable, the service's current
        // track seeks to 0 and the row's saved progress is cleared; otherwise only the saved
        // progress is cleared, if the cache service is connected. Rows redraw only when something
        // changed.
        case 18: // restart
            if(audioService != null && playlist != null) {
                boolean updated = false;
                if(playlist.matches(audioService.playlist()) && playlist.isSelectable(position)) {
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.uriAt(position), 0);
                    }
                    updated = true;
                } else if(audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.uriAt(position), 0);
                    updated = true;
                }
                if(updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the row's download, directly when the cache service is connected and through a
        // DELETE intent otherwise.
        case 19: // delete download
            if(playlist != null) {
                AudioItem audio = playlist.getItem(position);
                if(audio != null) {
                    if(audioCacheService == null) {
                        Intent intent = new Intent("com.normerio.camilacabellobestsongs.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.normerio.camilacabellobestsongs.extra.FROM_URI", audio.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteDownload(audio.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its checks skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio594968_activity_title);

        // Inflates the player bar into its stub; if inflation gives nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id given in the inflated layout, which onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every player bar button reports to onClick, and each is optional in the layout.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Fixed size tells RecyclerView that row changes do not change its own size, so it can
        // skip measuring itself again.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeIndex == -1) {
            themeIndex = ThemeHelper.getDefaultTheme(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog and title state written by onSaveInstanceState. A saved pendingItem
        // means a fetch was running, which counts as restoring track info; managed dialogs shown
        // before recreation come back through onPrepareDialog, which reads these fields.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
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
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null && savedInstanceState == null) {
            // Consumed once the service binds or the list refreshes, and not read again on
            // recreation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When no load is running: with the resource arrays present the saved playlist is loaded
        // through the manager service; otherwise the playlist is built here through withResources
        // with the stored modes and shown at once.
        if(!Audio594968_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResources(this, R.array.Audio594968_track_types, R.array.Audio594968_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;
                // Accept a cached playlist up to one day old, unless restoring track info.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio594968/playlist_0";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio594968_track_files,
                        R.array.Audio594968_track_titles, R.array.Audio594968_track_descriptions,
                        R.array.Audio594968_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A load is already running and its broadcast will deliver the playlist. On a fresh
            // start the flags come from the resource check, after recreation from the saved state;
            // the spinner resumes if the manager is expanding.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasResources(this, R.array.Audio594968_track_types,
                        R.array.Audio594968_track_files);
            }
            if(Audio594968_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        // -1 derives the first colors from the toolbar theme; onToolbarSwatchReady applies them
        // again with the swatch's text color.
        applyTheme(-1);
    }

    /**
     * Builds managed dialog 2 (track info) and dialog 3 (metadata progress); other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id) {
        case 2: // track info
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its rows
            // and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int which)
                        {
                            // OK and cancel both mark the dialog closed, so onPrepareDialog stops
                            // filling it and the saved state no longer restores it.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .create();
            break;

        case 3: // fetching metadata
            ProgressDialog metadataDialog = new ProgressDialog(this);
            dialog = metadataDialog;
            metadataDialog.setMessage(getString(R.string.getting_track_info));
            metadataDialog.setIndeterminate(true);
            // Cancelling while a fetch runs stops the task, drops the item and discards the dialog
            // so the next showDialog(3) builds a new one.
            metadataDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes a permanent toolbar action with its icon, or is removed entirely.
        if(shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a spinner asked for before
        // the menu existed starts now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled and the service reference dropped before the base class
        // finishes.
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId()) {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the scroll position, then expands the playlist again from resources.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Repeat entries need a playlist; without one they fall through to the base class.
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // Share text: with a loaded service track, listening_to with its title (unless that is
        // no_track) followed by the track uri; otherwise the playlist's current item through
        // describeItem; if still empty, listening_to with the theme name.
        case R.id.share:
            String subject = "";
            if(audioService != null && audioService.hasTrack()) {
                String titleText = audioService.title();
                if(titleText != null && titleText.length() > 0
                    && !titleText.equals(getString(R.string.no_track))) {
                    subject = getString(R.string.listening_to, titleText);
                }

                AudioItem audio = audioService.currentItem();
                if(audio != null && audio.hasUri()) {
                    if(subject.length() > 0) {
                        subject += " ";
                    }
                    subject += audio.uri;
                }
            } else if(playlist != null && playlist.currentIndex() != -1) {
                subject = describeItem(playlist.getCurrent());
            }
            if(subject.length() == 0) {
                subject = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(share);

            handled = true;
            break;

        // Shuffle entries leave handled false, so the call still falls through to the base class.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Stop is handled even without a service.
        case R.id.stop:
            if(audioService != null) {
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause so refreshList can scroll back to the same row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the fields each time it is shown, and only while it is meant
        // to be showing and its view exists.
        if(id == 2) {
            if(!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(t != null) {
                // A missing or empty title shows track_has_no_title.
                t.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Each optional section (artist, album, year, stream details, description) shows its
            // heading, divider line and text only when its value is non-empty, and hides all three
            // otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            t = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(heading != null) { heading.setVisibility(View.VISIBLE); }
                if(line != null) { line.setVisibility(View.VISIBLE); }
                if(t != null) {
                    t.setText(trackInfoArtist);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) { heading.setVisibility(View.GONE); }
                if(line != null) { line.setVisibility(View.GONE); }
                if(t != null) { t.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            t = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(heading != null) { heading.setVisibility(View.VISIBLE); }
                if(line != null) { line.setVisibility(View.VISIBLE); }
                if(t != null) {
                    t.setText(trackInfoAlbum);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) { heading.setVisibility(View.GONE); }
                if(line != null) { line.setVisibility(View.GONE); }
                if(t != null) { t.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            t = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(heading != null) { heading.setVisibility(View.VISIBLE); }
                if(line != null) { line.setVisibility(View.VISIBLE); }
                if(t != null) {
                    t.setText(trackInfoYear);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) { heading.setVisibility(View.GONE); }
                if(line != null) { line.setVisibility(View.GONE); }
                if(t != null) { t.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(heading != null) { heading.setVisibility(View.VISIBLE); }
                if(line != null) { line.setVisibility(View.VISIBLE); }
                if(t != null) {
                    t.setText(trackInfoShoutcast);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if(heading != null) { heading.setVisibility(View.GONE); }
                if(line != null) { line.setVisibility(View.GONE); }
                if(t != null) { t.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            t = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(heading != null) { heading.setVisibility(View.VISIBLE); }
                if(line != null) { line.setVisibility(View.VISIBLE); }
                if(t != null) {
                    t.setText(trackInfoDescription);
                    t.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once the dialog is laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(heading != null) { heading.setVisibility(View.GONE); }
                if(line != null) { line.setVisibility(View.GONE); }
                if(t != null) { t.setVisibility(View.GONE); }
            }
        } else if(id == 3) {
            // Dialog 3 starts the fetch for pendingItem; with no item the dialog is removed on the
            // handler's next pass.
            final AudioItem item = pendingItem;
            if(item != null) {
                // Live streams are fetched from the item's uri by HtmlFetchTask unless that uri
                // failed last time, in which case dialog 2 shows at once without stream details. A
                // failure records the uri and also shows the dialog without details.
                if(item.playerType.isLive()) {
                    if(hasNewHtml(item.uri)) {
                        pendingItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(Object result)
                            {
                                showTrackInfo(item, (ShoutcastInfo)result);
                            }

                            @Override
                            public void onMetadataFailed()
                            {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.none());
                            }
                        });
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.none());
                    return;
                }

                pendingItem = item;
                // For other tracks the listener fills title, artist and album from the result and
                // shows dialog 2, while a failure only removes the progress dialog; both clear the
                // fetch state and post their dialog changes to the handler.
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(Object result)
                    {
                        // A result that is not an AudioItem falls back to the item itself; year
                        // and stream details stay empty and the description comes from the item.
                        final AudioItem metadata = result instanceof AudioItem ? (AudioItem)result : item;
                        currentTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = metadata.title;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onMetadataFailed()
                    {
                        currentTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };
                // Assets open under the playlist folder: folder music and file a.mp3 give
                // music/a.mp3, while a null or empty folder leaves a.mp3. openFd throws
                // IOException for a missing asset or one stored compressed, which ends the fetch
                // and removes the progress dialog.
                if(item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentTask = task;
                    try {
                        String filename = item.uri;
                        String playlistDir = playlist.folder;
                        String path = playlistDir != null && !"".equals(playlistDir) ? playlistDir + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its uri by RemoteMetadataTask.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                currentTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before the menu
     * shows; a repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch(repeatMode) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(resId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the pending types used as request codes by
        // checkStoragePermissionAndSet; a granted answer sets the sound for the stored row with
        // the matching RingtoneManager type. The stored request is cleared after any answer,
        // including other codes passed to the base class.
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist the manager's saved status decides: EXPANDED expands again,
        // SAVED loads the saved file with a one-day max age, and any other status does nothing.
        if(playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio594968_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause clears this mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The keys written here match the reads in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending; onCreate treats its presence as a fetch to
        // restore.
        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action, starts the cache service so that its downloads outlive this
     * screen, and registers the four local receivers. The null checks stop a repeated start from
     * binding or registering twice, and onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; audioConnection fills audioService when
        // it connects.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.normerio.camilacabellobestsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            startService(new Intent("com.normerio.camilacabellobestsongs.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The playback receiver takes state, now-playing text, position, track change and error
        // broadcasts.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.camilacabellobestsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.normerio.camilacabellobestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.normerio.camilacabellobestsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.normerio.camilacabellobestsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.normerio.camilacabellobestsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.camilacabellobestsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.normerio.camilacabellobestsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.camilacabellobestsongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.DELETED");
            filter.addAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.LOADED");
            filter.addAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.normerio.camilacabellobestsongs.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // The receivers were off while stopped, so the bar is rebuilt from the service state;
        // before the service connects this gives the idle look, and the connection refreshes it
        // again.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is written out unless the manager is already saving it.
        if(playlistExpandable && !Audio594968_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // serviceBinding counts too, since bindService was already called for a binding not yet
        // connected.
        if(serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any deferred request for it.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // -1 means no background color, so the player bar keeps its background; the text color
        // goes to applyTheme, where -1 means use the toolbar theme.
        if(bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.normerio.camilacabellobestsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.normerio.camilacabellobestsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist field changes: true when the service has no
                // playlist or plays one matching the old list, in which case the service is given
                // the new one below.
                boolean needRestartAudio = audioService != null
                        && (audioService.playlist() == null || audioService.playlist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist keeps the user's current repeat and shuffle modes, is
                // reconciled with the service, shown in the list and saved again.
                Playlist loaded = Audio594968_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if(needRestartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // A paused track of this playlist starts the time blinking, as on connect.
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is built again from resources.
            if("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, except that it is not saved again here (the expand request
            // asked the manager to save after expanding), nothing starts blinking, and the spinner
            // stops.
            if("com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needRestartAudio = audioService != null
                        && (audioService.playlist() == null || audioService.playlist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio594968_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(needRestartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // For ERROR, only the ERROR_EXPANDING status needs work here: it stops the spinner;
            // PLAYLIST_SAVED takes no action.
            if(!"com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.normerio.camilacabellobestsongs.Audio594968.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.normerio.camilacabellobestsongs.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    switch(PlaylistStatus.valueOf(statusName)) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * The rows show each track's cache state: any change to an item redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so playback of
            // another list does not change this bar.
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.normerio.camilacabellobestsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.STATE");
                intent.getIntExtra("com.normerio.camilacabellobestsongs.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the service's title, the pause button and a zeroed position.
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.title());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");
                    break;

                // Stopped zeroes the bar and time, shows play and empties the title unless it is
                // no_track; a null seek bar is looked up again first.
                case Stopped:
                    if(seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");

                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Playing rebuilds the whole bar, which also restarts the once-a-second updater.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows play and starts the time blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if(blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and time only once the bar is known.
            if("com.normerio.camilacabellobestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.normerio.camilacabellobestsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
                return;
            }
            // Empty or missing text shows no_track.
            if("com.normerio.camilacabellobestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    // A stopped track keeps the title line empty.
                    if(audioService != null && audioService.playbackState() == AudioService.PlaybackState.Stopped
                               && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // An error message replaces the title; TRACK_CHANGED takes no action here.
            if(!"com.normerio.camilacabellobestsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.normerio.camilacabellobestsongs.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.normerio.camilacabellobestsongs.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with storage and playback.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the task reads the playlist and both services through it from its
         * background thread.
         */
        Audio594968 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Nothing to do without a playlist and a connected cache service.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean hasExternalStorage = NetworkFlags.hasExternalStorage();
                boolean online = NetworkFlags.isOnline();
                // With the playback service, for each item with a cache entry: a flagged entry
                // whose file is gone or whose storage is missing is unflagged, and an unflagged
                // DOWNLOADED entry is flagged if its file exists or reset to NONE otherwise.
                // Queued entries are queued again when online, and PLAYING or STREAMING entries
                // that are not the service's current track become STOPPED.
                if(activity.audioService != null) {
                    boolean matches = activity.playlist.matches(activity.audioService.playlist());
                    // When the service plays another playlist, current is AudioItem.empty(), so no
                    // item counts as the same track.
                    AudioItem current = matches ? activity.audioService.currentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameTrack = item.matchesTrack(current);
                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if(cacheItem.flagged) {
                                if(!(hasExternalStorage && activity.isCachedFileAvailable(cacheItem.filename))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if(hasExternalStorage && activity.isCachedFileAvailable(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // For example, an entry still QUEUED while online is queued again if
                            // it can be downloaded and is not live.
                            if(online && status == CacheItem.Status.QUEUED) {
                                if(item.canDownload() && !item.playerType.isLive()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!matches || !sameTrack)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused, whether or not it has a cache entry.
                        if(matches && sameTrack) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                updated = true;
                            } else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run: a flagged entry whose
                    // file is gone is unflagged, and an unflagged DOWNLOADED entry is flagged or
                    // reset; entries that already agree are skipped without marking a change.
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if(cacheItem.flagged) {
                                if(hasExternalStorage && activity.isCachedFileAvailable(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if(hasExternalStorage && activity.isCachedFileAvailable(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            // Tells onPostExecute whether any entry changed.
            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // Runs on the main thread; rows are redrawn only when something changed and the task
            // was not cancelled.
            Boolean updated = (Boolean)o;
            if(!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
