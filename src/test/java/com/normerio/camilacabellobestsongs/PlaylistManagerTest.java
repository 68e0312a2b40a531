/*
 * Tests both screens' playlist managers as the screens and the Host drive them. setUp clears the
 * managers' static playlists and LocalBroadcastManager's shared instance, then registers one
 * receiver for every manager broadcast from both screens. Each broadcast is recorded as the last
 * segment of its action, with ":" and the status added when a status extra is present. Tests
 * either start a screen and let the Host run what it started, or hand one intent to host.start and
 * compare the recorded events with the status the manager stores. Helpers map a screen name to its
 * activity class, file, manager statics and resources, so each test loops over both screens.
 */
package com.normerio.camilacabellobestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The playlist managers as the screens and the host drive them: LOAD, EXPAND, SAVE, CANCEL, their
 * broadcasts and stored status, and what the screens show of the result.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The package prefix shared by the class names, actions and extras built below.
     */
    private static final String PKG = "com.normerio.camilacabellobestsongs.";
    private static final String[] SCREENS = { "Audio594968", "Audio594997" };
    private static final String FILENAME = PKG + "PlaylistManager.extra.FILENAME";
    /**
     * One day in milliseconds, the age limit used in the stale test.
     */
    private static final long DAY = 86400000L;

    /**
     * Broadcasts in the order they arrive; tests clear the list before the step they check.
     */
    private final List<String> events = new ArrayList<String>();
    private Host host;

    @Before
    public void setUp() throws Exception
    {
        // Statics outlive a test in Robolectric's sandbox: start without a playlist or old receivers.
        Audio594968_PlaylistManager.setCurrentPlaylist(null);
        Audio594997_PlaylistManager.setCurrentPlaylist(null);
        // Nulling the cached instance makes getInstance below build a new one for this test's
        // application, with no earlier receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Adding the default category lets broadcasts that carry it still match; broadcasts with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for(String s : SCREENS) {
            for(String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(PKG + s + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(PKG + "PlaylistManager.extra.STATUS");
                // For example, a PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND is recorded
                // as PLAYLIST_NOT_LOADED:NOT_FOUND.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void freshStartExpandsSavesAndListsTheTracksOnBothScreens() throws Exception
    {
        for(String s : SCREENS) {
            events.clear();
            Activity a = start(s);
            // On a fresh start no file exists, so the load reports NOT_FOUND, the playlist is
            // expanded from resources, and then it is saved.
            assertEquals(s, Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
            // The saved JSON holds the three expanded tracks under playlist.items.
            assertEquals(s, 3, saved(s).getJSONObject("playlist").getJSONArray("items").length());
            RecyclerView list = (RecyclerView)a.findViewById(R.id.recycler);
            assertEquals(s, 3, list.getAdapter().getItemCount());
            assertEquals(s, "Track 1", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
            assertEquals(s, PlaylistStatus.SAVED, status(s));
        }
    }

    @Test
    public void loadGivesFreshStaleOrErrorWithBroadcastAndStatus() throws Exception
    {
        for(String s : SCREENS) {
            Activity a = Robolectric.buildActivity(screen(s)).setup().get();
            // Discards the recorded starts before the screen's own load, so it can be run again
            // later in the test.
            Intent load = take(PKG + s + ".PlaylistManager.action.LOAD"); // the screen's, one day old at most
            host.start(load);
            // Runs the starts left over from the screen, so by the end the file exists and has
            // been saved.
            host.run(); // first run: not found, expanded, saved

            // Running the same load again finds the saved file, reports FRESH, and the screen
            // holds the very playlist the manager keeps.
            expect(s, load, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            assertEquals(s, 3, current(s).size());
            assertSame(s, current(s), field(a, "playlist"));

            JSONObject file = saved(s);
            // A timestamp one day and one minute old is past the screen's limit by one minute.
            file.put("timestamp", System.currentTimeMillis() - DAY - 60000L);
            write(s, file.toString());
            expect(s, load, "PLAYLIST_NOT_LOADED:STALE", PlaylistStatus.STALE);
            // The load intent for a finished download takes a file of any age.
            Intent anyAge = s.equals(SCREENS[0]) ? Audio594968_PlaylistManager.createLoadIntent(host.app, file(s))
                    : Audio594997_PlaylistManager.createLoadIntent(host.app, file(s));
            expect(s, anyAge, "PLAYLIST_LOADED", PlaylistStatus.FRESH);

            // Truncated JSON cannot be parsed, so the load reports ERROR_LOADING.
            write(s, "{\"timestamp\": 1, \"playlist\": [");
            expect(s, load, "PLAYLIST_NOT_LOADED:ERROR_LOADING", PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void saveWithoutPlaylistAndExpandAfterCancelReportErrors() throws Exception
    {
        for(String s : SCREENS) {
            Class<? extends Service> type = Class.forName(PKG + s + "_PlaylistManager").asSubclass(Service.class);
            // setUp cleared the current playlist, so there is nothing to save: the save reports
            // ERROR_SAVING and writes no file.
            Intent save = new Intent(PKG + s + ".PlaylistManager.action.SAVE", null, host.app, type)
                    .putExtra(FILENAME, file(s));
            expect(s, save, "ERROR:ERROR_SAVING", PlaylistStatus.ERROR_SAVING);
            assertFalse(s, host.app.getFileStreamPath(file(s)).exists());

            Service manager = Robolectric.buildService(type).create().get();
            // The cancel goes to the same instance that then handles the expand; host.start would
            // build a new instance for each intent, so both calls are made directly.
            manager.onStartCommand(new Intent(PKG + s + ".PlaylistManager.action.CANCEL", null, host.app, type), 0, 1);
            Playlist shell = new Playlist.Builder(s + "/playlist", s).build();
            setCurrent(s, shell);
            events.clear();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, new Intent(PKG + s + ".PlaylistManager.action.EXPAND", null, host.app, type));
            Host.idle();
            assertEquals(s, Collections.singletonList("ERROR:CANCELLED_EXPANDING"), events);
            assertEquals(s, PlaylistStatus.CANCELLED_EXPANDING, status(s));
            // The cancelled expand leaves the current playlist as the shell set before it.
            assertSame(s, shell, current(s));
        }
    }

    @Test
    public void playAfterDownloadWithoutSavedPlaylistPlaysFromTheExpandedOne() throws Exception
    {
        // Tracks of 1500 ms keep this test's playback short.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        for(String s : SCREENS) {
            // Each screen's playlist id, as the service is asked to play it.
            String id = s + (s.equals(SCREENS[0]) ? "/playlist_0" : "/playlist_1");
            Class<? extends Service> type = Class.forName(PKG + s + "_PlaylistManager").asSubclass(Service.class);
            Intent load = new Intent(PKG + s + ".PlaylistManager.action.LOAD", null, host.app, type).putExtra(FILENAME, file(s));
            Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, RequestCodes.next(), load, 0));
            host.start(play);
            // The load finds no saved file, so the service waits instead of playing.
            host.run(); // no saved file: the service waits
            assertFalse(s, host.audioService.isPlaying());

            // The screen's expand, as it starts it when no playlist was loaded.
            setCurrent(s, new Playlist.Builder(id, s).build());
            host.start(new Intent(PKG + s + ".PlaylistManager.action.EXPAND", null, host.app, type)
                    .putExtra(PKG + "PlaylistManager.extra.FILES_RES_ID", res(s, "track_files"))
                    .putExtra(PKG + "PlaylistManager.extra.TITLES_RES_ID", res(s, "track_titles"))
                    .putExtra(PKG + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", res(s, "track_descriptions"))
                    .putExtra(PKG + "PlaylistManager.extra.TRACK_TYPES_RES_ID", res(s, "track_types")));
            // Idling delivers the expand's broadcast, so the waiting service plays index 1, Track
            // 2.
            Host.idle();
            assertTrue(s, host.audioService.isPlaying());
            assertEquals(s, "Track 2", host.audioService.title());
            // Stops playback so that the next screen's check of isPlaying starts from a stopped
            // service.
            host.start(new Intent(AudioService.ACTION_STOP, null, host.app, AudioService.class));
        }
    }

    private int res(String s, String name)
    {
        // Resource names follow the screen, e.g. Audio594968_track_files; getIdentifier returns 0
        // when there is no such array.
        return host.app.getResources().getIdentifier(s + "_" + name, "array", host.app.getPackageName());
    }

    @Test
    public void refreshReexpandsWithProgressActionView() throws Exception
    {
        for(String s : SCREENS) {
            Activity a = start(s);
            Playlist before = (Playlist)field(a, "playlist");
            events.clear();
            // The refresh item shows a progress view until the expand and save that it starts have
            // finished.
            shadowOf(a).clickMenuItem(R.id.refresh);
            MenuItem refresh = (MenuItem)field(a, "refreshMenuItem");
            assertNotNull(s, refresh.getActionView());
            host.run();
            assertEquals(s, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
            assertNull(s, refresh.getActionView());
            // The refresh replaces the screen's playlist with a new object, the one the manager
            // now keeps.
            assertNotSame(s, before, field(a, "playlist"));
            assertSame(s, current(s), field(a, "playlist"));
            assertEquals(s, 3, ((RecyclerView)a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        }
    }

    @Test
    public void loadedPlaylistKeepsTheStoredModes() throws Exception
    {
        // Stores the modes under the preferences file that both screens read.
        host.app.getSharedPreferences(PKG + "AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        for(String s : SCREENS) {
            // The first start saves the playlist, so the second start loads it and applies the
            // stored modes.
            start(s);
            events.clear();
            Playlist loaded = (Playlist)field(start(s), "playlist");
            assertEquals(s, "PLAYLIST_LOADED", events.get(0));
            assertEquals(s, Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(s, Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        }
    }

    @Test
    public void nextAndPrevMoveTheSelectionWhenTheServicePlaysAnotherPlaylist() throws Exception
    {
        for(String s : SCREENS) {
            Activity a = start(s);
            // With the service holding another playlist, Next and Prev move only the screen's own
            // selection and the activated row.
            host.audioService.setPlaylist(new Playlist("other", new ArrayList<AudioItem>()));
            Playlist playlist = (Playlist)field(a, "playlist");
            RecyclerView list = (RecyclerView)a.findViewById(R.id.recycler);
            assertEquals(s, 0, playlist.currentIndex());
            a.findViewById(R.id.next).performClick();
            Host.idle();
            assertEquals(s, 1, playlist.currentIndex());
            assertTrue(s, list.getChildAt(1).isActivated());
            a.findViewById(R.id.prev).performClick();
            Host.idle();
            assertEquals(s, 0, playlist.currentIndex());
            assertTrue(s, list.getChildAt(0).isActivated());
        }
    }

    /**
     * Starts the screen and lets the host run what it starts.
     */
    private Activity start(String s) throws Exception
    {
        Activity a = Robolectric.buildActivity(screen(s)).setup().get();
        host.run();
        return a;
    }

    /**
     * Runs one intent on a fresh manager and checks the single broadcast and the stored status.
     */
    private void expect(String s, Intent intent, String event, PlaylistStatus status)
    {
        events.clear();
        host.start(intent);
        Host.idle();
        assertEquals(s, Collections.singletonList(event), events);
        assertEquals(s, status, status(s));
    }

    /**
     * Takes recorded starts up to the one with the action.
     */
    private Intent take(String action)
    {
        // Every recorded start before the match is consumed and lost, so later takes or runs do
        // not see it.
        for(Intent i = shadowOf(host.app).getNextStartedService(); i != null; i = shadowOf(host.app).getNextStartedService()) {
            if(action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    private static Class<? extends Activity> screen(String s) throws ClassNotFoundException
    {
        return Class.forName(PKG + s).asSubclass(Activity.class);
    }

    private static String file(String s)
    {
        return s + "_playlist.json";
    }

    private PlaylistStatus status(String s)
    {
        return s.equals(SCREENS[0]) ? Audio594968_PlaylistManager.readStatus(host.app)
                : Audio594997_PlaylistManager.readStatus(host.app);
    }

    private static Playlist current(String s)
    {
        return s.equals(SCREENS[0]) ? Audio594968_PlaylistManager.getCurrentPlaylist()
                : Audio594997_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(String s, Playlist playlist)
    {
        if(s.equals(SCREENS[0])) {
            Audio594968_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio594997_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private JSONObject saved(String s) throws Exception
    {
        File f = host.app.getFileStreamPath(file(s));
        // Reads the whole saved file as UTF-8 and parses it as one JSON object.
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private void write(String s, String text) throws Exception
    {
        // MODE_PRIVATE replaces the file's contents rather than appending to them.
        try(FileOutputStream out = host.app.openFileOutput(file(s), Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // on the screen class and not inherited.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
