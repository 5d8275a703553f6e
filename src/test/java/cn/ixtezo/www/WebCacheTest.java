/*
 * Exercises MainActivity's cache by calling its WebViewClient directly against a local HttpServer
 * serving the site map. A null response means the WebView goes to the network; on a miss the
 * client also queues a DownloadWorker. awaitDownloads waits on WorkManager's tag for that worker.
 * The tests cover ranged audio answers, one download per miss, retry after a failed download, the
 * lrc and img folders with their MIME types, refusal of names leading out of the cache, and
 * trimming at start.
 */
package cn.ixtezo.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Jobs 3 to 8: MainActivity's WebViewClient with the real WorkManager, against a site on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {
    /**
     * Maps the request URI as the server sees it, query included, to its body. It is concurrent
     * because the server thread reads while the test writes.
     */
    private final Map<String, byte[]> site = new ConcurrentHashMap<>();
    /**
     * Holds every URI the server received, in order. It is synchronized because the server thread
     * appends to it.
     */
    private final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
    private final File cache = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ixtezo_cache");
    private HttpServer server;
    private LaunchedApp app;

    @Before
    public void startSite() throws IOException {
        // Port 0 lets the system pick a free port, which request() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            fetched.add(path);
            byte[] body = site.get(path);
            // A missing path gets 404 with length -1, meaning no body. A known path gets 200 with
            // its exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopSite() {
        server.stop(0);
    }

    @Test
    public void cachedAudioIsAnsweredWithTheRangeAskedFor() throws Exception {
        // 20 * 1024 gives 20480 bytes, above the audio minimum. short.mp3, at 10 * 1024 - 1 =
        // 10239 bytes, is one byte under it.
        byte[] audio = bytes(20 * 1024);
        cache.mkdirs();
        Files.write(new File(cache, "song one.mp3").toPath(), audio);
        Files.write(new File(cache, "short.mp3").toPath(), bytes(10 * 1024 - 1));
        launch();

        WebResourceResponse part = request("/download?filename=song%20one.mp3", "bytes=100-199");
        assertEquals(206, part.getStatusCode());
        // The range end is inclusive: 100-199 is 100 bytes, which is copyOfRange(audio, 100, 200).
        assertEquals("bytes 100-199/20480", part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(audio, 100, 200), part.getData().readAllBytes());

        // The file is found by the decoded last path segment, with the query ignored. With no
        // Range header, the whole file still comes back as 206 covering 0-20479.
        WebResourceResponse whole = request("/music/song%20one.mp3?v=2", null);
        assertEquals(206, whole.getStatusCode());
        assertEquals("bytes 0-20479/20480", whole.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(audio, whole.getData().readAllBytes());

        // A cached file under the minimum is not served, so the request goes to the network.
        assertNull(request("/music/short.mp3", null));
    }

    @Test
    public void audioMissIsDownloadedOnceUnderItsDecodedName() throws Exception {
        byte[] audio = bytes(12 * 1024);
        site.put("/download?filename=new%20song.mp3", audio);
        launch();

        // The first request is a miss and starts a download. The second, with a Range header, must
        // not start another; fetched.size() == 1 proves this.
        assertNull(request("/download?filename=new%20song.mp3", null));
        assertNull(request("/download?filename=new%20song.mp3", "bytes=0-"));
        awaitDownloads(1);
        assertEquals(1, fetched.size());
        // The cached name is decoded, so %20 becomes a space.
        assertArrayEquals(audio, Files.readAllBytes(new File(cache, "new song.mp3").toPath()));
    }

    @Test
    public void failedDownloadIsForgottenSoTheNextRequestDownloadsAgain() throws Exception {
        // Under 10 KB an audio download fails: MainActivity would never serve it.
        site.put("/a.mp3", bytes(1024));
        launch();
        // Only 1024 bytes are served, so the worker fails and deletes its ".part" file.
        assertNull(request("/a.mp3", null));
        awaitDownloads(1);
        assertFalse(new File(cache, "a.mp3").exists());

        site.put("/a.mp3", bytes(10 * 1024));
        // The request is repeated until the server sees a second fetch, because the failure is
        // forgotten only after MainActivity learns the work ended.
        assertTrue(LaunchedApp.idleUntil(() -> {
            request("/a.mp3", null);
            return fetched.size() == 2;
        }));
        // Two downloads are recorded in total, and both have finished.
        awaitDownloads(2);
        assertEquals(2, fetched.size());
        assertEquals(10 * 1024, new File(cache, "a.mp3").length());
    }

    @Test
    public void lyricsAndCoversAreCachedInTheirFoldersAndServedWithTheirType() throws Exception {
        byte[] lyrics = "[00:01.00]la la".getBytes("UTF-8");
        byte[] cover = bytes(300);
        site.put("/lrc/song.lrc", lyrics);
        site.put("/img/cover.png", cover);
        launch();

        assertNull(request("/lrc/song.lrc", null));
        assertNull(request("/img/cover.png", null));
        awaitDownloads(2);
        // The "lrc/" and "img/" prefixes are kept as subfolders of the cache.
        assertArrayEquals(lyrics, Files.readAllBytes(new File(cache, "lrc/song.lrc").toPath()));
        assertArrayEquals(cover, Files.readAllBytes(new File(cache, "img/cover.png").toPath()));

        WebResourceResponse lrc = request("/lrc/song.lrc", null);
        assertEquals("text/plain", lrc.getMimeType());
        assertArrayEquals(lyrics, lrc.getData().readAllBytes());
        WebResourceResponse img = request("/img/cover.png", null);
        assertEquals("image/png", img.getMimeType());
        assertArrayEquals(cover, img.getData().readAllBytes());
        // The two later requests were answered from the cache without reaching the server.
        assertEquals(2, fetched.size());
    }

    @Test
    public void namesLeadingOutOfTheCacheAreNeitherServedNorWritten() throws Exception {
        // Files with the names the "..%2F" paths would reach are planted in the cache's parent
        // folder, so serving or writing them would be detectable.
        File outside = cache.getParentFile();
        outside.mkdirs();
        for (String name : new String[]{"escape.mp3", "escape.lrc", "escape.png"}) {
            Files.write(new File(outside, name).toPath(), bytes(20 * 1024));
            site.put("/" + name, bytes(20 * 1024));
        }
        launch();

        // %2F decodes to "/", so each name climbs out of the cache. Each must be neither served
        // nor downloaded.
        assertNull(request("/download?filename=..%2Fescape.mp3", null));
        assertNull(request("/lrc/..%2F..%2Fescape.lrc", null));
        assertNull(request("/img/..%2F..%2Fescape.png", null));
        // Only the download of a name inside the cache is started.
        site.put("/lrc/inside.lrc", bytes(10));
        assertNull(request("/lrc/inside.lrc", null));
        awaitDownloads(1);
        // Only the inside name reached the server.
        assertEquals(Collections.singletonList("/lrc/inside.lrc"), fetched);
    }

    @Test
    public void cacheOverFiveGigabytesIsTrimmedAtStart() throws Exception {
        cache.mkdirs();
        File first = new File(cache, "first.mp3");
        File second = new File(cache, "second.mp3");
        for (File file : new File[]{first, second}) {
            try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
                // setLength grows each file to 3 GiB without writing data, so the pair totals 6
                // GiB, over the 5 GB limit.
                sparse.setLength(3L * 1024 * 1024 * 1024);
            }
        }
        launch();

        // Trimming may finish off the main thread, so the test polls until one file is gone.
        assertTrue(LaunchedApp.idleUntil(() -> !first.exists() || !second.exists()));
        // At least one file must remain, since deleting one leaves 3 GiB, under the limit.
        assertTrue(first.exists() || second.exists());
    }

    private void launch() {
        // Launching after the files are planted lets start-up code see them.
        app = new LaunchedApp();
    }

    /** Waits until this many downloads have been started and ended, and MainActivity has heard of it. */
    private void awaitDownloads(int started) {
        // The real WorkManager is used, set up by the content providers that LaunchedApp installs.
        WorkManager workManager = WorkManager.getInstance(app.application);
        assertTrue(LaunchedApp.idleUntil(() -> {
            try {
                List<WorkInfo> downloads = workManager.getWorkInfosByTag(DownloadWorker.class.getName()).get();
                // The count must match exactly and every work item must be finished, whether
                // succeeded, failed or cancelled.
                return downloads.size() == started && downloads.stream().allMatch(work -> work.getState().isFinished());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        // One more idle runs main-thread callbacks posted after the last poll.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebResourceResponse request(String path, String range) {
        Uri url = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
        // A Range header is sent only when one is given.
        Map<String, String> headers = range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        // The client is called directly, as the WebView would call it for a subresource GET.
        return shadowOf(app.webView).getWebViewClient().shouldInterceptRequest(app.webView, request);
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The i * 31 + 7 pattern varies from byte to byte, so an off-by-one offset changes the
            // compared bytes.
            bytes[i] = (byte) (i * 31 + 7);
        }
        return bytes;
    }
}
