/*
 * Checks what AudioCacheService leaves behind after a download, on a device that Host builds fresh
 * for each test. @Before takes the single service instance and records its ERROR and
 * ALREADY_IN_CACHE broadcasts as short strings. The tests search those strings after pumping the
 * looper with host.runUntil or host.advance. assertNothingKept is the shared end check, and @After
 * stops any Pages servers a test started.
 */
package com.torvolix.gas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService and FileDownloader: downloads that fail or are cancelled leave no file and no cached item; a
 * cached file is not fetched again unless it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    Host host;
    AudioCacheService cache;
    /**
     * Each entry is the last dotted segment of the action, then a space and the FILE extra when
     * the broadcast carries one. The assertions below find the error text in that extra.
     */
    final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void open() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.torvolix.gas.AudioCache.broadcast." + name);
        }
        // A filter must list every category an intent carries, so without CATEGORY_DEFAULT any
        // broadcast sent with that category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String file = intent.getStringExtra("com.torvolix.gas.extra.FILE");
                // For example, an ALREADY_IN_CACHE broadcast with no FILE extra is recorded as
                // just "ALREADY_IN_CACHE".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (file == null ? "" : " " + file));
            }
        }, filter);
    }

    @After
    public void stopPages() {
        Pages.stopAll();
    }

    /**
     * Checks every trace a download can leave: the cached flag, the final file and the temporary
     * file.
     */
    void assertNothingKept(String url) {
        assertFalse(cache.isItemCached(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(new File(cache.getItemTempPath(url)).exists());
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception {
        String missing = StandInServer.BASE_URL + "/episodes/missing.mp3";
        // The path ends in .mp3 but the reply is text/html, so the rejection has to come from the
        // content type and not from the name.
        String html = Pages.serve(200, "text/html", "<html><body>Not audio</body></html>") + "/page.mp3";
        for (String url : new String[] {missing, html}) {
            assertTrue(cache.startDownload(url, false, false, null));
            host.runUntil("the error of " + url, () -> cache.getCacheItem(url).state == CacheItem.Status.ERROR);
            assertNothingKept(url);
        }
        // stale services of earlier tests may relay the same, so the messages are looked up, not counted
        assertTrue(broadcasts.toString(), broadcasts.stream().anyMatch(b -> b.startsWith("ERROR HTTP 404")));
        assertTrue(broadcasts.toString(), broadcasts.contains("ERROR Unacceptable content type text/html"));
    }

    @Test
    public void cancelDuringTheTransferLeavesNoFile() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // The handler announces 64 KiB, sends half, flushes and then waits on the latch for up to
        // 10 seconds, so the client is mid-transfer when the cancel arrives.
        String url = Pages.serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 64 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[32 * 1024]);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[32 * 1024]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }) + "/long.mp3";
        cache.startDownload(url, false, false, null);
        // The temporary file shows that bytes are being written, so the cancel hits a live
        // transfer.
        host.runUntil("downloading", () -> new File(cache.getItemTempPath(url)).exists());
        cache.cancelDownload(url);
        // Delivers any service start the cancel queued, before the server is allowed to finish.
        host.deliverStartedServices();
        // Releases the handler so it can finish; the cancelled download must still leave nothing
        // behind.
        cancelled.countDown();
        host.runUntil("cancelled", () -> cache.getCacheItem(url).state == CacheItem.Status.CANCELLED);
        assertNothingKept(url);
    }

    @Test
    public void fetchesACachedFileAgainOnlyWhenItIsGone() {
        String url = StandInServer.BASE_URL + "/episodes/episode1.mp3";
        cache.downloadFile(url);
        File file = new File(cache.getItemPath(url));
        // Both checks are needed, since either one alone could hold before the download has
        // completed.
        host.runUntil("downloaded", () -> cache.isItemCached(url) && file.exists());

        cache.downloadFile(url);
        // 100 ms of looper time lets the broadcast arrive before the list is searched.
        host.advance(100);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(host.app).peekNextStartedService());
        // no download was started, so the service has left the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Once the file is gone the item no longer counts as cached, so the same call fetches it
        // again.
        file.delete();
        cache.downloadFile(url);
        host.runUntil("downloaded again", () -> new File(cache.getItemPath(url)).exists()
                && cache.getCacheItem(url).state == CacheItem.Status.DOWNLOADED);

        // without a network nothing is fetched
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // downloadFile returns false when there is no active network, and the service leaves the
        // foreground again.
        assertFalse(cache.downloadFile(StandInServer.BASE_URL + "/episodes/episode2.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
