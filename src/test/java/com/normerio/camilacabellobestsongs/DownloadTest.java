/*
 * Drives downloads end to end from the context menu of the track list. Each test picks a menu
 * entry on a row and lets the host's services run. It then checks the cache item, the file written
 * under the public Music folder, the row's status text, the broadcasts and the foreground state. A
 * loopback HTTP server answers track3.ogg with BODY, page.ogg with an HTML page and every other
 * path with 404. The server counts requests and can hold its answer on a latch. ShadowMediaPlayer
 * records every data source the player opens, so playback tests can check which file was played.
 */
package com.normerio.camilacabellobestsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads through the second screen's context menu (groups 11 download and play, 12 download,
 * 13 cancel, 19 delete) with AudioCacheService, FileDownloader and the cache file services run by
 * the host, against a local HTTP server that the screen's remote tracks point at.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * The cache map file the tests register with AudioCacheService and look for on disk.
     */
    private static final String CACHE = AudioService.CACHE_FILE;
    private static final String EXTRA_FROM_URI = "com.normerio.camilacabellobestsongs.extra.FROM_URI";
    private static final byte[] BODY = new byte[20000];

    /**
     * Counts every request the server receives, so tests can prove whether a download was fetched.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Every data source handed to the media player, in order; assertPlaysFile checks the last one.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Volatile because the server's thread reads it while a test sets it; null lets the server
     * answer at once.
     */
    private volatile CountDownLatch gate;
    private HttpServer server;
    private Host host;
    private ActivityController<Audio594997> screen;
    private Audio594997 a;

    @Before
    public void setUp() throws IOException
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each source is reported as 1500 ms long with no preparation delay, so playback starts
        // without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1500, 0);
        });
        // One non-zero byte makes a comparison against BODY fail for a file of zeros of the same
        // length.
        BODY[7] = 42;
        // Port 0 picks a free port, which uri() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try {
                if(gate != null) {
                    // A test that sets gate holds the answer back, for at most five seconds, until
                    // it counts the latch down.
                    gate.await(5, TimeUnit.SECONDS);
                }
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Only track3.ogg and page.ogg answer 200, and page.ogg sends HTML with a text/html
            // type. Every other path gets 404, which the error test relies on.
            byte[] body = path.equals("/page.ogg") ? "<html>Not found</html>".getBytes("UTF-8") : BODY;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.ogg") ? "text/html; charset=utf-8" : "audio/ogg");
            if(path.equals("/track3.ogg") || path.equals("/page.ogg")) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the headers with no response body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();

        // Maps registered by an earlier test would stand for a cache this process never loaded.
        AudioCacheService.registerCache(CACHE, null);
        host = new Host();
        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(Audio594997.class).setup();
        a = screen.get();
        host.run();

        // Hands the screen a playlist as its manager would, then sends the expanded broadcast so
        // the rows are built.
        Audio594997_PlaylistManager.setCurrentPlaylist(downloads("Audio594997/playlist_1"));
        expanded("Audio594997");
    }

    /**
     * The playlist a manager hands over: an asset and remote tracks on this server.
     */
    private Playlist downloads(String id)
    {
        Playlist.Builder builder = new Playlist.Builder(id, "Downloads");
        // Row 0 is a bundled asset. Rows 1 to 3 are remote: a fully served file, an HTML page and
        // a path that answers 404.
        builder.addTracks(new String[] { "track1.ogg", uri(1), uri(2), uri(3) },
                new String[] { "Track 1", "Track 3", "Page", "Missing" }, new String[0],
                new String[] { "ASSET", "STREAM", "STREAM", "STREAM" });
        return builder.build();
    }

    private void expanded(String screenName)
    {
        // screenName selects which screen's PLAYLIST_EXPANDED action is sent.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.normerio.camilacabellobestsongs."
                + screenName + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private String uri(int row)
    {
        String[] names = { "track1.ogg", "track3.ogg", "page.ogg", "missing.ogg" };
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + names[row];
    }

    private File music(String name)
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
    }

    private View row(int position)
    {
        return row(a, position);
    }

    /**
     * The row as the screen draws it next.
     */
    private static View row(Activity screen, int position)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind its visible
        // rows. Without the layout, findViewHolderForAdapterPosition could return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens the row's context menu as a long press does and picks the entry of the group.
     */
    private void pick(int group, int position)
    {
        pick(a, group, position);
    }

    private static void pick(Activity a, int group, int position)
    {
        // The row fills the menu through its own context-menu creation, as a long press would,
        // without the menu being shown.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for(int i = 0; i < menu.size(); i++) {
            if(menu.getItem(i).getGroupId() == group) {
                // Each entry carries the row position as its item id, and the test insists on it.
                assertEquals(position, menu.getItem(i).getItemId());
                a.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no entry of group " + group);
    }

    private CacheItem item(int position)
    {
        // Cache items are keyed by the track's server uri.
        return host.cacheService.getCacheItem(uri(position));
    }

    private List<Intent> listen(String action)
    {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // The filter also lists CATEGORY_DEFAULT, so intents that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive, and the receiver stays registered for the rest of
        // the test.
        return received;
    }

    /**
     * Waits until the AsyncTasks started so far have run, then delivers their results.
     */
    private static void settle() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one after another, so this countDown runs only after every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        Host.idle();
    }

    private void assertPlaysFile(File file)
    {
        // Advancing the main looper by 100 ms lets the player prepare and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(host.audioService.isPlaying());
        // The last source the player opened must be the downloaded file, not the remote uri.
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
    }

    @Test
    public void downloadShowsItsStateAndWritesTheFile() throws IOException
    {
        // Group 12 downloads without playing; row 1 is track3.ogg, the one path the server serves
        // in full.
        pick(12, 1);
        host.run();

        assertArrayEquals(BODY, Files.readAllBytes(music("track3.ogg").toPath()));
        assertEquals(music("track3.ogg").getPath(), item(1).path);
        assertTrue(item(1).flagged);
        assertEquals("DOWNLOADED", status(a, 1));
        // The finished download leaves the foreground and the map is saved.
        assertNull(shadowOf(host.cacheService).getLastForegroundNotification());
        assertTrue(host.app.getFileStreamPath(CACHE).exists());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile()
    {
        // Group 11 downloads and then plays.
        pick(11, 1);
        host.run();

        assertTrue(item(1).flagged);
        assertPlaysFile(music("track3.ogg"));
    }

    @Test
    public void downloadAndPlayPlaysAfterTheScreenIsGone()
    {
        pick(11, 1);
        // The screen is destroyed before the services run, so neither the finished download nor
        // the playback may depend on it.
        screen.pause().stop().destroy();
        host.run();

        assertEquals(CacheItem.Status.DOWNLOADED, item(1).status);
        assertPlaysFile(music("track3.ogg"));
    }

    @Test
    public void rowsFollowQueueDownloadAndDeleteOnBothScreens() throws InterruptedException
    {
        // A second screen with its own playlist uses the same cache service, so both screens must
        // show the same states.
        ActivityController<Audio594968> first = Robolectric.buildActivity(Audio594968.class).setup();
        host.run();
        Audio594968_PlaylistManager.setCurrentPlaylist(downloads("Audio594968/playlist_0"));
        expanded("Audio594968");
        for(Activity screen : new Activity[] { first.get(), a }) {
            pick(screen, 12, 1);
            // Host.idle without host.run lets the screen show the queued state before the download
            // runs.
            Host.idle();
            assertEquals("QUEUED", status(screen, 1));
            host.run();
            assertEquals("DOWNLOADED", status(screen, 1));
            // Group 19 deletes the download; settle waits for the delete's background task and its
            // result.
            pick(screen, 19, 1);
            settle();
            assertEquals("READY", status(screen, 1));
        }
        first.pause().stop().destroy();
    }

    private static String status(Activity screen, int position)
    {
        return ((TextView)row(screen, position).findViewById(R.id.row_status)).getText().toString();
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception
    {
        pick(12, 1);
        pick(12, 1); // already pending: not requested twice
        pick(13, 1);
        // Nothing has run yet, so the cancel is only recorded and the item is still QUEUED.
        assertEquals(CacheItem.Status.QUEUED, item(1).status);

        // One FileDownloader runs the requests in order, as the system does, while the server
        // holds its answer.
        Intent download = shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        // Exactly two starts were made: the repeated download pick issued none.
        assertNull(shadowOf(host.app).getNextStartedService());
        // The gate holds the server's answer, so the download is still in flight when the cancel
        // command arrives.
        gate = new CountDownLatch(1);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.get().onStartCommand(download, 0, 1);
        downloader.get().onStartCommand(cancel, 0, 2);
        gate.countDown();
        // Polls up to 100 times at 50 ms, about five seconds in all, idling the main thread each
        // round so status updates are delivered.
        for(int i = 0; i < 100 && item(1).status != CacheItem.Status.CANCELLED; i++) {
            Thread.sleep(50);
            Host.idle();
        }
        downloader.destroy();

        assertEquals(CacheItem.Status.CANCELLED, item(1).status);
        assertEquals("CANCELLED", status(a, 1));
        assertFalse(music("track3.ogg").exists());
        // Neither the final file nor its .part file may remain after a cancel.
        assertFalse(music("track3.ogg.part").exists());
        assertNull(shadowOf(host.cacheService).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileAndTheState() throws InterruptedException
    {
        pick(12, 1);
        host.run();
        // Listening starts after the download, so only the delete's broadcast is captured.
        List<Intent> deleted = listen("com.normerio.camilacabellobestsongs.AudioCache.broadcast.DELETED");

        pick(19, 1);
        settle();

        assertFalse(music("track3.ogg").exists());
        assertFalse(item(1).flagged);
        assertEquals(CacheItem.Status.READY, item(1).status);
        // The DELETED broadcast names the track's uri under FROM_URI.
        assertEquals(uri(1), deleted.get(0).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void downloadedTrackIsAlreadyInCacheAndPlaysFromItsFile()
    {
        pick(12, 1);
        host.run();
        // Requests made so far; the second pick must add none, which shows the stored file was
        // reused.
        int requests = hits.get();
        List<Intent> already = listen("com.normerio.camilacabellobestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");

        pick(11, 1);
        host.run();

        assertEquals(requests, hits.get());
        // The ALREADY_IN_CACHE broadcast reports the existing file under TO_PATH.
        assertEquals(music("track3.ogg").getPath(),
                already.get(0).getStringExtra("com.normerio.camilacabellobestsongs.extra.TO_PATH"));
        assertPlaysFile(music("track3.ogg"));
        assertNull(shadowOf(host.cacheService).getLastForegroundNotification());
    }

    @Test
    public void cacheMapSurvivesSaveAndReload()
    {
        pick(12, 1);
        host.run();
        // The process ends: the service goes, and with it the registered maps.
        host.cacheService.onDestroy();
        host.run();
        // The registration is cleared as well, so the next service has to load the map from the
        // saved file.
        AudioCacheService.registerCache(CACHE, null);

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        // Recorded before a file is chosen: kept beside the loaded ones.
        next.setItemStatus(uri(3), CacheItem.Status.QUEUED);
        next.setCurrentFile(CACHE);
        host.run();
        assertEquals(CacheItem.Status.QUEUED, next.getCacheItem(uri(3)).status);

        // The download's entry is read back from the saved file with its flag, status and path.
        CacheItem loaded = next.getCacheItem(uri(1));
        assertTrue(loaded.flagged);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
        assertEquals(music("track3.ogg").getPath(), loaded.path);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndMergedBack() throws InterruptedException
    {
        pick(12, 1);
        pick(12, 3); // fails, and gives back its foreground request all the same
        // Another cache file becomes current before the downloads end.
        host.cacheService.setCurrentFile("other_cache.dat");
        host.run();
        // With another file current, the finished download is recorded in CACHE's map and not in
        // the current one.
        assertFalse(host.cacheService.isItemCached(uri(1)));
        assertNull(shadowOf(host.cacheService).getLastForegroundNotification());

        // mergeAndDelete folds CACHE's entries into the current map, deletes the file and drops
        // its registration, as the asserts below check.
        host.cacheService.mergeAndDelete(CACHE);
        host.run();
        settle();

        assertTrue(host.cacheService.isItemCached(uri(1)));
        assertEquals(CacheItem.Status.DOWNLOADED, item(1).status);
        assertFalse(host.app.getFileStreamPath(CACHE).exists());
        assertNull(AudioCacheService.getCache(CACHE));
    }

    @Test
    public void htmlOrFailedResponseGivesError()
    {
        List<Intent> errors = listen("com.normerio.camilacabellobestsongs.AudioCache.broadcast.ERROR");
        // Row 2 returns HTML and row 3 a 404; both must end in ERROR and leave no file behind.
        pick(12, 2);
        pick(12, 3);
        host.run();

        assertEquals(CacheItem.Status.ERROR, item(2).status);
        assertEquals(CacheItem.Status.ERROR, item(3).status);
        assertFalse(item(2).flagged || item(3).flagged);
        assertFalse(music("page.ogg").exists() || music("missing.ogg").exists());
        String messages = "";
        for(Intent error : errors) {
            messages += error.getStringExtra("com.normerio.camilacabellobestsongs.extra.FILE") + " ";
        }
        // Each error broadcast carries its text under FILE. The joined text must mention both the
        // content type and the status code, and it is shown as the assertion message on failure.
        assertTrue(messages, messages.contains("text/html") && messages.contains("404"));
    }

    // The rules the downloads rest on.

    @Test
    public void withoutStorageNothingIsDownloaded()
    {
        // With storage reported as removed, the download is refused before any request is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(12, 1);
        host.run();

        assertEquals(0, hits.get());
        // No cache item is created, and no foreground notification remains.
        assertFalse(host.cacheService.hasItem(uri(1)));
        assertNull(shadowOf(host.cacheService).getLastForegroundNotification());
    }

    @Test
    public void anExistingFileIsNotOverwritten() throws IOException
    {
        // A one-byte file of the same name exists before the download starts.
        music("track3.ogg").getParentFile().mkdirs();
        try(FileOutputStream out = new FileOutputStream(music("track3.ogg"))) {
            out.write(1);
        }
        pick(12, 1);
        host.run();

        assertEquals(1, music("track3.ogg").length());
        // The new download gets a -1 suffix before the extension, and the old file keeps its
        // single byte.
        assertEquals(music("track3-1.ogg").getPath(), item(1).path);
        assertArrayEquals(BODY, Files.readAllBytes(music("track3-1.ogg").toPath()));
    }

    @Test
    public void cacheSyncKeepsPresentDownloadsAndClearsMissingOnes() throws InterruptedException
    {
        pick(12, 1);
        host.run();

        // Restarting the screen runs the cache sync; settle waits for its background check.
        screen.pause().stop().restart().resume();
        Host.idle();
        settle();
        assertTrue(item(1).flagged);

        // Deleting the file outside the cache must clear the flag on the next sync.
        assertTrue(music("track3.ogg").delete());
        screen.pause().stop().restart().resume();
        Host.idle();
        settle();
        assertFalse(item(1).flagged);
    }
}
