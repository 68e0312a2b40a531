/*
 * Exercises the track info entry of the row context menus on both screens. A local HTTP server
 * plays the live stream's 7.html status page, counting requests and optionally holding each
 * response until released. Robolectric's metadata retriever is fed tags keyed by asset file or
 * URL. liveScreen swaps in a one-stream playlist through the playlist manager's broadcast. Tests
 * pick the menu entry, then poll with waitFor until the support AlertDialog shows, and read its
 * fields. showLiveStream, entry and waitFor are package-visible and also used by RingtoneShareTest
 * and ShellTest.
 */
package com.normerio.camilacabellobestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Track info (job 6) through the screens' context menus: the progress dialog, then the info
 * dialog from an asset's or a remote track's metadata, or from a live stream's 7.html page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private HttpServer server;
    /**
     * Counts requests to /7.html, so a test can prove a failed page is not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opened once, in stop or by the cancel test, and it stays open after that.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Read on the server's thread, so each test's setting is visible to the handler.
     */
    private volatile int status = 200;
    /**
     * When true, each response waits up to 5 s for release, which keeps the fetch busy while the
     * progress dialog is cancelled.
     */
    private volatile boolean hold;

    @Before
    public void serve() throws Exception
    {
        // Port 0 takes any free port. liveUri reads it back, and the stream and its /7.html page
        // share this host and port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // With hold false the wait is zero and returns at once.
                release.await(hold ? 5 : 0, TimeUnit.SECONDS);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The page's comma-separated fields end with the stream title. Its "&amp;" must come
            // out as "&".
            byte[] body = "<html><body>3,1,9,50,7,128,Tone &amp; Hum</body></html>".getBytes(StandardCharsets.UTF_8);
            // The body is sent whatever the status, so a 404 still has content that must be
            // ignored.
            exchange.sendResponseHeaders(status, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The host names an opened descriptor by the file it reads, as the platform's retriever
        // would read that file.
        DataSource.setFileDescriptorTransform((fd, offset) -> fileOf(fd) + "@" + offset);
    }

    @After
    public void stop()
    {
        // Frees a handler still waiting on the latch before the server stops.
        release.countDown();
        server.stop(0);
        // Clears the transform and any metadata added, for the next test.
        DataSource.reset();
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception
    {
        Host host = new Host();
        Audio594968 activity = Robolectric.buildActivity(Audio594968.class).setup().get();
        host.run();
        // Only the asset's file and start offset enter the source's name. The descriptor can be
        // closed once the source is built.
        AssetFileDescriptor fd = activity.getAssets().openFd("audio/track1.ogg");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");

        // The progress dialog shows first; the info dialog replaces it once the tags are read.
        activity.onContextItemSelected(entry(activity, 0, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        View info = infoDialog();
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
        // Sections with no data are hidden: no album tag, and no status page for an asset.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short low tone.", text(info, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsItsTags()
    {
        // A remote track's tags are keyed by its URL. It has no artist tag, so the artist field is
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8080/track3.ogg",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8080/track3.ogg",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Host host = new Host();
        Audio594997 activity = Robolectric.buildActivity(Audio594997.class).setup().get();
        host.run();

        activity.onContextItemSelected(entry(activity, 2, 6));
        View info = infoDialog();
        assertEquals("Track 3 (remote)", text(info, R.id.title_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void liveStreamShowsItsStatusPage()
    {
        Audio594968 activity = liveScreen();
        activity.onContextItemSelected(entry(activity, 0, 6));
        View info = infoDialog();
        // Title line: the track's title, a blank line, then the page's last field with the entity
        // decoded.
        assertEquals("Live 1" + System.lineSeparator() + System.lineSeparator() + "Tone & Hum",
                text(info, R.id.title_text));
        String shoutcast = text(info, R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_status_online)));
        // 3 and 7 are the page's first and fifth fields, and 128 is its sixth.
        assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_current_listeners, 3, 7)));
        assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void failedLiveFetchIsRememberedAndNotRepeated()
    {
        // A 404 page hides the status section and records the stream URI in lastBadHtml.
        status = 404;
        Audio594968 activity = liveScreen();
        activity.onContextItemSelected(entry(activity, 0, 6));
        View info = infoDialog();
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(liveUri(), activity.lastBadHtml);

        ShadowDialog.getLatestDialog().dismiss();
        // Opening the info again reuses the recorded failure: the server still has one hit.
        activity.onContextItemSelected(entry(activity, 0, 6));
        infoDialog();
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch()
    {
        // The held response keeps the task running while the progress dialog is cancelled.
        hold = true;
        Audio594968 activity = liveScreen();
        activity.onContextItemSelected(entry(activity, 0, 6));
        MetadataTask task = activity.currentTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        Host.idle();
        // Cancelling marks the task cancelled, clears currentTask and closes the dialog while the
        // request is still held.
        assertTrue(task.isCancelled());
        assertNull(activity.currentTask);
        assertFalse(progress.isShowing());

        // After the held response completes and the task finishes, no info dialog appears: the
        // latest dialog is still the progress one.
        release.countDown();
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** The first screen with a playlist of one live stream whose server is the local one. */
    private Audio594968 liveScreen()
    {
        Host host = new Host();
        Audio594968 activity = Robolectric.buildActivity(Audio594968.class).setup().get();
        host.run();
        showLiveStream(activity, liveUri());
        return activity;
    }

    /** Gives the screen a playlist of one live stream, as the manager hands over an expanded one. */
    static void showLiveStream(Audio594968 activity, String uri)
    {
        // The playlist id and the track type "LIVE" are what the screen needs to treat this track
        // as a live stream.
        Playlist.Builder builder = new Playlist.Builder("Audio594968/playlist_0", "Live");
        builder.addTracks(new String[] { uri }, new String[] { "Live 1" }, new String[] { "A live tone." },
                new String[] { "LIVE" });
        Audio594968_PlaylistManager.setCurrentPlaylist(builder.build());
        // The screen reads the manager's current playlist only when this broadcast arrives, so the
        // playlist must be set before it is sent.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio594968_PlaylistManager.PLAYLIST_EXPANDED));
        Host.idle();
    }

    private String liveUri()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * The context menu entry of the given group, as a long press on the row builds it.
     */
    static MenuItem entry(Activity activity, int position, int group)
    {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for(int i = 0; i < menu.size(); i++) {
            if(menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The track info dialog's view once dialog 2 shows. */
    private static View infoDialog()
    {
        // The info dialog is told apart from the progress dialog by its class, the support
        // AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Field lookups start from the dialog's scroll view.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View view, int id)
    {
        TextView t = (TextView)view.findViewById(id);
        // Reading a field also asserts that it is shown, so a hidden field fails with a clear
        // message.
        assertEquals(View.VISIBLE, t.getVisibility());
        return t.getText().toString();
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    static void waitFor(BooleanSupplier condition)
    {
        // At most 250 rounds of 20 ms, about 5 s. The condition is checked before each round, so a
        // true condition returns without idling.
        for(int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch(InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Host.idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The file an open descriptor reads, by its number under /proc/self/fd. */
    private static String fileOf(FileDescriptor fd)
    {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            return new File("/proc/self/fd/" + number.getInt(fd)).getCanonicalPath();
        } catch(Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
