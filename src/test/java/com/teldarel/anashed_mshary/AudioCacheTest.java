/*
 * Robolectric tests of AudioCacheService. Each test gets a fresh AppHost and the service instance
 * it bound, opens the screen or the cache file, triggers actions through the screen's context menu
 * items or service intents, and waits with runUntil for a state or broadcast. They check the
 * cache's states and broadcasts, the files on disk, the saved audio_cache.dat, the foreground
 * notification and the merge of the screen's old Audio467243_cache.dat. tearDown closes the host,
 * which clears the registered maps so no state leaks into the next test.
 */
package com.teldarel.anashed_mshary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "com.teldarel.anashed_mshary.AudioCache.broadcast.";
    private static final String EXTRA = "com.teldarel.anashed_mshary.extra.";
    /**
     * Served by the MediaServer that AppHost starts from stubs/media-server/files, so the download
     * can be compared with the file on disk.
     */
    private static final String ONE = "http://localhost:8765/nasheed_one.wav";
    private AppHost host;
    private AudioCacheService cache;
    private Audio467243 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void open() {
        screen = host.launch().get();
        // Opening the screen makes the cache service open audio_cache.dat; menu actions are only
        // sent after that.
        host.runUntil(() -> "audio_cache.dat".equals(cache.currentFile));
    }

    private void download(int track) {
        // Group 12 with the track as id, after which the wait watches the item for the URL of
        // track 1 until it is DOWNLOADED.
        screen.onContextItemSelected(AppHost.contextItem(12, track));
        host.runUntil(() -> cache.getItem(ONE).state == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void downloadingATrackStoresTheWholeFileAndSavesTheCache() throws Exception {
        open();
        // Recorders are set up before the download, since broadcasts sent before record aren't
        // caught.
        List<Intent> states = host.record(CACHE + "STATUS_CHANGE");
        List<Intent> saved = host.record(CACHE + "SAVED");
        List<Intent> progress = host.record("com.teldarel.anashed_mshary.FileDownloader.broadcast.PROGRESS");
        download(1);
        List<String> seen = new ArrayList<>();
        // Only status broadcasts for this URL count, so other items' changes don't disturb the
        // expected order.
        for (Intent intent : states)
            if (ONE.equals(intent.getStringExtra(EXTRA + "FILE")))
                seen.add(intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen);
        File file = new File(cache.getFilePath(ONE));
        // Byte-for-byte equal to the served file, so the whole body was written.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media-server/files/nasheed_one.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        // A finished download leaves no .part file next to the track.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        Intent last = progress.get(progress.size() - 1);
        // The last progress broadcast reports the full size as both total and progress.
        assertEquals(file.length(), last.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(file.length(), last.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        // Saving happens after the download completes, so the test waits for it before reading the
        // file back.
        host.runUntil(() -> saved.size() == 1);
        try (java.io.InputStream in = host.app.openFileInput("audio_cache.dat")) {
            assertTrue(AudioCacheMap.readFrom(in).isCached(ONE));
        }
        // Once no download is left, the service drops its foreground state.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void playOfflineDownloadsThenPlaysTheLocalCopy() {
        open();
        AudioService player = host.service(AudioService.class);
        // Group 11 plays track 1; the player must end up on index 1, not streaming, with the cache
        // holding the file.
        screen.onContextItemSelected(AppHost.contextItem(11, 1));
        host.runUntil(() -> player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertFalse(player.isStreaming());
        assertTrue(cache.hasFile(ONE));
    }

    @Test
    public void cancellingADownloadStopsIt() {
        open();
        // Group 13 right after 12 cancels before the download finishes: neither the track nor its
        // .part file is left, and the URL is no longer pending.
        screen.onContextItemSelected(AppHost.contextItem(12, 1));
        screen.onContextItemSelected(AppHost.contextItem(13, 1));
        host.runUntil(() -> cache.getItem(ONE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(ONE)).exists());
        assertFalse(new File(cache.getFilePath(ONE) + ".part").exists());
        assertFalse(cache.isPending(ONE));
    }

    @Test
    public void restartResetsTheSavedProgress() {
        open();
        download(1);
        // A saved position of 1500 is set by hand, and group 18 must put it back to 0 at once,
        // with no waiting.
        cache.setProgress(ONE, 1500);
        screen.onContextItemSelected(AppHost.contextItem(18, 1));
        assertEquals(0, cache.getItem(ONE).progress);
    }

    @Test
    public void deletingRemovesTheDownloadedFile() {
        open();
        download(1);
        List<Intent> deleted = host.record(CACHE + "DELETED");
        // Group 19 deletes; the DELETED broadcast marks when the file and the cache's record are
        // gone.
        screen.onContextItemSelected(AppHost.contextItem(19, 1));
        host.runUntil(() -> deleted.size() == 1);
        assertFalse(new File(cache.getFilePath(ONE)).exists());
        assertFalse(cache.hasFile(ONE));
    }

    @Test
    public void theScreensOldCacheFileIsMergedOnceAndDeleted() throws Exception {
        // The old map is written straight to the screen's own file, so opening the screen has to
        // find, merge and delete it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(ONE, CacheItem.CacheState.STOPPED);
        try (OutputStream out = host.app.openFileOutput("Audio467243_cache.dat", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }
        open();
        host.runUntil(() -> !host.app.getFileStreamPath("Audio467243_cache.dat").exists());
        // The STOPPED state from the old file survives the merge into the service's map.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(ONE).state);
        assertTrue(AudioCacheService.isCacheLoaded(cache, "Audio467243_cache.dat"));
    }

    @Test
    public void theNextScreensCacheSyncNoticesAFileThatHasGone() {
        ActivityController<Audio467243> controller = host.launch();
        screen = controller.get();
        host.runUntil(() -> "audio_cache.dat".equals(cache.currentFile));
        download(1);
        // The first screen is destroyed before the file is deleted behind the cache's back, so
        // only the second screen's launch can notice the gap.
        controller.pause().stop().destroy();
        new File(cache.getFilePath(ONE)).delete();
        host.launch();
        host.runUntil(() -> !cache.hasFile(ONE));
    }

    @Test
    public void aRefusedContentTypeIsAnError() {
        List<Intent> errors = host.record(CACHE + "ERROR");
        // 7.html is served as text/html, and a download of it must fail on its content type.
        Intent request = new Intent("com.teldarel.anashed_mshary.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        request.putExtra(EXTRA + "FROM_URI", "http://localhost:8765/7.html");
        host.app.startService(request);
        host.runUntil(() -> !errors.isEmpty());
        assertEquals("The server sent text/html, not audio", errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("http://localhost:8765/7.html", errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://localhost:8765/7.html").state);
        // A refused download leaves no file at the track's path.
        assertFalse(new File(cache.getFilePath("http://localhost:8765/7.html")).exists());
    }

    @Test
    public void aPendingDownloadIsNotStartedTwiceAndFinishesCountDown() {
        // The cache is opened directly, and deliver runs the starts that openFile requested.
        cache.openFile("audio_cache.dat", true);
        host.deliver();
        // Two requests for the same URL both return true, yet the loop below counts only one
        // FileDownloader start.
        assertTrue(cache.download(ONE));
        assertTrue(cache.download(ONE));
        int downloaders = 0;
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName()))
                downloaders++;
            // Each intent is delivered by hand after counting, so the downloader still runs.
            host.deliver(intent);
        }
        assertEquals(1, downloaders);
        host.runUntil(() -> cache.hasFile(ONE) && !cache.isPending(ONE));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A track already on disk starts no download and leaves no notification behind.
        assertTrue(cache.download(ONE));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theCacheIsSavedAndLoadedBack() {
        cache.openFile("audio_cache.dat", true);
        // The state is set in memory and then saved through the SAVE_CACHE intent, which
        // broadcasts SAVED.
        cache.cacheMap.setCached(ONE, true);
        cache.setProgress(ONE, 700);
        List<Intent> done = host.record(CACHE + "SAVED", CACHE + "LOADED");
        Intent save = new Intent("com.teldarel.anashed_mshary.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        host.app.startService(save);
        host.runUntil(() -> done.size() == 1);
        // Clearing the registration forces LOAD_CACHE to read the file back rather than reuse the
        // map in memory.
        AudioCacheService.registerMap("audio_cache.dat", null);
        host.app.startService(new Intent("com.teldarel.anashed_mshary.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.runUntil(() -> done.size() == 2);
        CacheItem item = AudioCacheService.getMap("audio_cache.dat").getItem(ONE);
        // After the round trip, the cached flag shows as backedUp and the progress of 700 is kept.
        assertTrue(item.backedUp);
        assertEquals(700, item.progress);
    }

    @Test
    public void aCacheFileLoadedBeforeItIsOpenLoadsAgainOnceOpen() throws Exception {
        // An empty map is written to disk so that LOAD_CACHE has a file to read.
        try (OutputStream out = host.app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            new AudioCacheMap(null).writeTo(out);
        }
        List<Intent> replies = host.record("com.teldarel.anashed_mshary.AudioCacheLoader.broadcast.LOADED");
        List<Intent> loaded = host.record(CACHE + "LOADED");
        Intent load = new Intent("com.teldarel.anashed_mshary.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        load.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        host.app.startService(load);
        // Before openFile, the loader replies but the service broadcasts no LOADED.
        host.runUntil(() -> replies.size() == 1);
        cache.openFile("audio_cache.dat", true);
        // The same intent sent again after openFile must now end in the service's LOADED
        // broadcast.
        host.app.startService(load);
        host.runUntil(() -> loaded.size() == 1);
    }

    @Test
    public void mergingKeepsTheOtherMapsItemsUnlessOnlyThisOneHasAFile() {
        AudioCacheMap mine = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        // a is DOWNLOADED and backedUp only in mine, b is NONE in mine but QUEUED in other, and c
        // exists only in other.
        mine.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        mine.getItem("a").backedUp = true;
        mine.setStatus("b", CacheItem.CacheState.NONE);
        other.setStatus("a", CacheItem.CacheState.NONE);
        other.setStatus("b", CacheItem.CacheState.QUEUED);
        other.setStatus("c", CacheItem.CacheState.READY);
        mine.merge(other);
        // a keeps mine's DOWNLOADED over other's NONE, b takes other's QUEUED, and c is added from
        // other.
        assertEquals(List.of(CacheItem.CacheState.DOWNLOADED, CacheItem.CacheState.QUEUED, CacheItem.CacheState.READY),
                List.of(mine.getState("a"), mine.getState("b"), mine.getState("c")));
        // Passing back the file name of the path getFilePath gave for a URL yields that same path.
        assertEquals(mine.getFilePath("http://x/a.wav"), mine.getFilePath(new File(mine.getFilePath("http://x/a.wav")).getName()));
    }
}
