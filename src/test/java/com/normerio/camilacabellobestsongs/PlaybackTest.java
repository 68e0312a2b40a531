/*
 * Drives the Audio594968 screen, and in places Audio594997, against a Host's real AudioService.
 * The tests check what the service plays and what the controls, toasts, stored preferences and
 * options menu show. setUp makes every track report 65 s, builds the Host and the screen, and runs
 * the starts the screen made. Each click runs the host again, so service commands and their
 * broadcasts reach the screen before the assertions. Time moves only through advance, which idles
 * the main looper for a set span, so progress, pause blinking and track completion happen at known
 * points. Shuffle tests first call seedAShuffledOrder so the shuffled order is known.
 */
package com.normerio.camilacabellobestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Playback through the first screen's music controls and the real AudioService (job 3), repeat
 * and shuffle (job 4), and play after a download with no screen (job 10).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /** Every track lasts 65 s, shown as 1:05. */
    private static final int DURATION = 65000;

    /**
     * A fresh Host per test, so the services begin with no playlist from an earlier test.
     */
    private Host host;
    /**
     * Reassigned by the tests that destroy and rebuild the screen; screen is kept in step with it.
     */
    private ActivityController<Audio594968> controller;
    private Audio594968 screen;

    @Before
    public void setUp()
    {
        // Every data source reports a 65000 ms length and no preparation delay, so play starts at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host = new Host();
        controller = Robolectric.buildActivity(Audio594968.class).setup();
        screen = controller.get();
        // Lets the screen's bind and playlist load finish before any test touches the controls.
        host.run();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        // Runs the host after each click because the controls send their commands to the service
        // as starts.
        host.run();
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id)
    {
        return screen.findViewById(id).getVisibility();
    }

    private static void advance(long millis)
    {
        // Moves the main looper's clock forward by the given time and runs every task that falls
        // due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void rowTapPlaysTrackAndShowsTitleTimesAndProgress()
    {
        // RecyclerView creates rows only after layout, so the list is measured and laid out before
        // its first row is clicked.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1200);
        list.getChildAt(0).performClick();
        host.run();

        assertTrue(host.audioService.isPlaying());
        assertEquals(0, host.audioService.playlist().currentIndex());
        assertEquals("Track 1", text(R.id.track_title));
        // A length of 65000 ms is 65 s, shown as 1:05.
        assertEquals("1:05", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(DURATION, bar.getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        // Progress is checked as at least 1000 rather than equal, so an update slightly past the
        // mark still passes.
        assertTrue(bar.getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksPlayResumesStopClears()
    {
        click(R.id.play);
        advance(1000);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        int pausedAt = host.audioService.position();
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused the elapsed time blinks every 500 ms: hidden at 500 ms, shown at 1000 ms,
        // hidden again at 1500 ms.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        // The position stays where it was paused through the blinking.
        assertEquals(pausedAt, host.audioService.position());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // Resuming continues from the pause point; the 500 ms margin covers any time that passes
        // during the clicks' runs.
        assertTrue(host.audioService.position() >= pausedAt && host.audioService.position() < pausedAt + 500);

        click(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void nextAndPrevMoveTheServiceAndTheTitle()
    {
        click(R.id.play);
        click(R.id.next);
        assertEquals(1, host.audioService.playlist().currentIndex());
        assertEquals("Track 2", host.audioService.currentItem().title);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));

        click(R.id.prev);
        assertEquals(0, host.audioService.playlist().currentIndex());
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer()
    {
        click(R.id.play);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; 30000 ms is shown as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        // Only idles, because the seek goes straight to the service and needs no start to be run.
        Host.idle();
        assertEquals(30000, host.audioService.position());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesWithToastAndTintAndOffPlaysInListOrder()
    {
        // Fixes the shuffle so that a shuffled Next would go to index 2, which makes the later
        // list-order steps to 1 and then 2 meaningful.
        seedAShuffledOrder();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The tint with shuffle off, kept to compare against after each toggle.
        ColorFilter sequential = ((android.widget.ImageView)shuffle).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.shuffleMode());
        assertNotEquals(sequential, ((android.widget.ImageView)shuffle).getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_on));

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.shuffleMode());
        assertEquals(sequential, ((android.widget.ImageView)shuffle).getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_off));

        click(R.id.play);
        click(R.id.next);
        assertEquals(1, host.audioService.playlist().currentIndex());
        click(R.id.next);
        assertEquals(2, host.audioService.playlist().currentIndex());
    }

    @Test
    public void loadedPlaylistUnderShufflePlaysAShuffledOrder()
    {
        controller.pause().stop().destroy(); // saves the playlist as SEQUENTIAL
        // Shuffle turned on since, as the other screen stores it.
        screen.getSharedPreferences("com.normerio.camilacabellobestsongs.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // The rebuilt screen reads the stored SHUFFLE mode and applies it to the playlist it
        // loads.
        controller = Robolectric.buildActivity(Audio594968.class).setup();
        screen = controller.get();
        host.run();
        assertTrue(checked(R.id.shuffle_mode_on));

        // With the seeded order [0, 2, 1], Next from the first track lands on index 2, where list
        // order would give 1.
        seedAShuffledOrder();
        click(R.id.play);
        click(R.id.next);
        assertEquals(2, host.audioService.playlist().currentIndex());
        assertEquals("Track 3", text(R.id.track_title));
    }

    /**
     * Draws seeds until a shuffle of three tracks from the first plays [0, 2, 1], so the list order
     * and the shuffled one differ at the first Next.
     */
    private static void seedAShuffledOrder()
    {
        Playlist probe;
        do {
            // Each pass resets Playlist before building the probe, and the loop repeats until the
            // probe's first Next reaches index 2.
            Playlist.reset();
            Playlist.Builder builder = new Playlist.Builder("probe", "probe");
            builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            probe = builder.addTracks(new String[] { "a", "b", "c" }, new String[0], new String[0], new String[0]).build();
            // One Next from the first track shows the second slot of the shuffled order.
            probe.next(Playlist.Trigger.MANUAL);
        } while(probe.currentIndex() != 2);
    }

    @Test
    public void repeatCyclesWithToastsPrefsServiceAndMenu()
    {
        // Starting from OFF, each click moves one step through ONE_TRACK, ALL_TRACKS and back to
        // OFF; each row holds the mode, its toast text and the menu item that should be checked.
        Object[][] cycle = {
            {Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song, R.id.repeat_mode_single},
            {Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs, R.id.repeat_mode_all},
            {Playlist.RepeatMode.OFF, R.string.repeat_is_off, R.id.repeat_mode_off},
        };
        for(Object[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString((Integer)step[1]), ShadowToast.getTextOfLatestToast());
            // The mode is stored by its enum name under REPEAT_MODE in the preferences file named
            // for AudioActivity.
            assertEquals(((Playlist.RepeatMode)step[0]).name(), screen.getSharedPreferences(
                    "com.normerio.camilacabellobestsongs.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
            assertEquals(step[0], host.audioService.repeatMode());
            assertEquals(step[0], host.audioService.playlist().repeatMode);
            assertTrue(checked((Integer)step[2]));
        }
    }

    /** Whether the options menu, as the screen prepares it, checks the item. */
    private boolean checked(int itemId)
    {
        // Invalidating makes the screen prepare its menu again, and idling delivers that before
        // the item is read.
        screen.invalidateOptionsMenu();
        Host.idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(itemId).isChecked();
    }

    @Test
    public void completionStopsAfterLastOrRepeatsOneOrWraps()
    {
        // Play, Next, Next reaches the last of three tracks; going 1 s past its 65 s end with
        // repeat off stops playback.
        click(R.id.play);
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, host.audioService.playlist().currentIndex());
        advance(DURATION + 1000);
        assertTrue(host.audioService.isStopped());

        // With ONE_TRACK the same index starts again after it ends, so the position falls back
        // below the track's length.
        click(R.id.indicator_repeat); // ONE_TRACK
        click(R.id.play);
        assertEquals(2, host.audioService.playlist().currentIndex());
        advance(DURATION + 1000);
        assertTrue(host.audioService.isPlaying());
        assertEquals(2, host.audioService.playlist().currentIndex());
        assertTrue(host.audioService.position() < DURATION);

        // The repeated track is already about 1 s in, so 65 s more ends it, and ALL_TRACKS wraps
        // from index 2 to 0.
        click(R.id.indicator_repeat); // ALL_TRACKS
        advance(DURATION);
        assertTrue(host.audioService.isPlaying());
        assertEquals(0, host.audioService.playlist().currentIndex());
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void trackThatCannotPlayShowsItsError()
    {
        String error = screen.getString(R.string.error_unable_to_play, "Track 1");
        // With no media info the data source cannot play, so the service stops and the title shows
        // the error for Track 1.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        click(R.id.play);
        assertTrue(host.audioService.isStopped());
        assertEquals(error, text(R.id.track_title));

        // An error the player reports while playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            // Playback will report an error 500 ms in.
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        // Stop first so that the next play prepares the track again with the new provider.
        click(R.id.stop);
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // After 1000 ms the error at 500 ms has fired and stopped playback.
        advance(1000);
        assertTrue(host.audioService.isStopped());
        assertEquals(error, text(R.id.track_title));
    }

    @Test
    public void anotherScreensPlaybackLeavesThisScreensControls()
    {
        // The second screen binds the same shared service as this one.
        Audio594997 other = Robolectric.buildActivity(Audio594997.class).setup().get();
        host.run();
        other.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        // The service now holds the other screen's playlist, not this screen's.
        assertEquals("Audio594997/playlist_1", host.audioService.playlist().id);
        assertEquals("Track 1", ((TextView)other.findViewById(R.id.track_title)).getText().toString());

        // After one tick this screen resets its controls to no track, because the service is
        // playing a playlist that is not its own.
        advance(1000);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void requestedTrackPlaysOnceAndNotAgainAfterRecreation() throws Exception
    {
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 asks the screen to play index 1 once it is connected.
        Intent intent = new Intent(screen, Audio594997.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio594997> first = Robolectric.buildActivity(Audio594997.class, intent).setup();
        host.run();
        assertEquals(1, host.audioService.playlist().currentIndex());
        // Next moves the playback to index 2.
        first.get().findViewById(R.id.next).performClick();
        host.run();

        // Recreated, with the playlist loaded before the service connects.
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved).stop().destroy();
        // Binding with START now fails, so the rebuilt screen is not connected by the host; the
        // test connects it by hand after its playlist has loaded.
        shadowOf(host.app).declareActionUnbindable(AudioService.ACTION_START);
        ActivityController<Audio594997> again = Robolectric.buildActivity(Audio594997.class, intent).setup(saved);
        host.run();
        // The screen's private connection is reached by reflection so onServiceConnected can be
        // called at the chosen moment.
        Field connection = Audio594997.class.getDeclaredField("playerConnection");
        connection.setAccessible(true);
        ((ServiceConnection)connection.get(again.get())).onServiceConnected(
                new ComponentName(host.app, AudioService.class), host.audioService.onBind(intent));
        host.run();

        // The index is still 2: the AutoPlayTrack extra, still in the intent, did not play track 1
        // again.
        assertEquals(2, host.audioService.playlist().currentIndex());
        again.pause().stop().destroy();
    }

    @Test
    public void playIntentAfterDownloadLoadsThePlaylistAndPlays()
    {
        // Destroying the screen and running lets it unbind, and a fresh Host then supplies new
        // services with no playlist.
        controller.pause().stop().destroy();
        host.run();
        Host fresh = new Host();
        Context context = fresh.app;

        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio594968/playlist_0");
        // Names the preferences of the playlist manager that the service should use.
        play.putExtra("com.normerio.camilacabellobestsongs.extra.PLAYLIST_MANAGER_PREFIX",
                Audio594968_PlaylistManager.getPrefsName());
        play.putExtra(AudioService.EXTRA_TITLE, "Track 2");
        // The service fires this load intent to get the playlist named by EXTRA_PLAYLIST_ID, since
        // it has none of its own.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, RequestCodes.next(),
                Audio594968_PlaylistManager.createLoadIntent(context, "Audio594968_playlist.json"), 0));
        context.startService(play);
        // Runs the play start, then the load start it sends, and the broadcasts that let playback
        // begin.
        fresh.run();

        assertTrue(fresh.audioService.isPlaying());
        assertEquals("Audio594968/playlist_0", fresh.audioService.playlist().id);
        assertEquals("Track 2", fresh.audioService.title());
    }
}
