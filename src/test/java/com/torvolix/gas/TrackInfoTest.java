/*
 * Drives the track-info classes directly, without a screen, against pages from Pages and
 * StandInServer. fetch() runs a TrackInfoFetcher on one page and records the listener's calls in
 * order until the empty-info call appears, so every case must end with that call. @After stops
 * every Pages server. The last test feeds readTag a stream whose reads return at most 7, 300 or
 * 1000 bytes and checks that it still returns the final 128 bytes.
 */
package com.torvolix.gas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The track-info lookups' failures: status pages that are not Shoutcast's or cannot be read, files with no ID3v1
 * tag, and a tag that arrives in short reads.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    Host host;
    /**
     * Cleared at each fetch() and returned as is, so a result is only valid until the next fetch.
     */
    final List<String> calls = new ArrayList<String>();

    @Before
    public void open() throws Exception {
        host = new Host();
    }

    @After
    public void stopPages() {
        Pages.stopAll();
    }

    /** Fetches the status page of a stream on that server; the listener's calls in order. */
    List<String> fetch(String base) {
        calls.clear();
        new TrackInfoFetcher(new TrackInfoFetcher.TrackInfoListenerCallback() {
            @Override
            public void onTrackInfo(TrackData data) {
                // Identity with TrackData.empty() marks the no-info call; other data is recorded
                // by name.
                calls.add(data == TrackData.empty() ? "empty" : data.getName());
            }

            @Override
            public void onError(String rawResponse, int code) {
                calls.add(code + " " + rawResponse);
            }
        }).execute(base + "/stream");
        host.runUntil("the track info", () -> calls.contains("empty"));
        return calls;
    }

    @Test
    public void statusPageFailuresReportTheErrorThenEmptyInfo() throws Exception {
        String other = "<html><body>It works!</body></html>";
        // Expected codes: -1 for a page not in the comma format, -3 when a number field does not
        // parse, and -2 with a null body for an HTTP error.
        assertEquals(Arrays.asList("-1 " + other, "empty"), fetch(Pages.serve(200, "text/html", other)));
        String badNumber = "<html><body>3,1,x,100,2,32,Song</body></html>";
        assertEquals(Arrays.asList("-3 " + badNumber, "empty"), fetch(Pages.serve(200, "text/html", badNumber)));
        assertEquals(Arrays.asList("-2 null", "empty"), fetch(Pages.serve(404, "text/html", "Not found")));
    }

    @Test
    public void untaggedOrUnreadableFilesGiveNoTags() {
        List<TrackDetails> details = new ArrayList<TrackDetails>();
        List<TrackData> data = new ArrayList<TrackData>();
        // The casts pick the constructor for each callback type; the feed is not audio and
        // missing.mp3 is not served, yet each lookup must call back once, details with null and
        // data with the shared empty instance.
        new RemoteTrackInfoTask((TrackDetailsCallback) details::add).execute(StandInServer.BASE_URL + "/podcast.xml");
        new RemoteTrackInfoTask((TrackInfoLoader.Callback) data::add)
                .execute(StandInServer.BASE_URL + "/episodes/missing.mp3");
        host.runUntil("both lookups", () -> details.size() == 1 && data.size() == 1);
        assertNull(details.get(0));
        assertSame(TrackData.empty(), data.get(0));
    }

    @Test
    public void readsTheTagFromTheLastBytesWhateverTheReadSizes() throws Exception {
        byte[] file = new byte[1000];
        for (int index = 0; index < file.length; index++) {
            file[index] = (byte) index;
        }
        // Bytes hold their index cast to byte, with "TAG" at the start of the last 128, so the
        // expected tag is file[872..999].
        System.arraycopy("TAG".getBytes("ISO-8859-1"), 0, file, file.length - 128, 3);
        byte[] tag = Arrays.copyOfRange(file, file.length - 128, file.length);
        for (int size : new int[] {7, 300, 1000}) {
            InputStream in = new ByteArrayInputStream(file) {
                @Override
                public synchronized int read(byte[] buffer, int offset, int length) {
                    // Caps every read at size: 7 forces many short reads, while 1000 returns the
                    // whole file in one.
                    return super.read(buffer, offset, Math.min(length, size));
                }
            };
            assertArrayEquals("reads of " + size, tag, TrackInfoLoader.readTag(in));
        }
    }
}
