/*
 * Hosts a WebView on BASE_URL and serves its audio, lyric (.lrc) and image requests from a cache
 * under the app's external files directory when a usable copy exists. Otherwise it lets the
 * request go to the network and queues a WorkManager download to fill the cache. downloadTasks is
 * shared between the WebView's request thread and the main-thread observers that clear finished
 * entries, so each file has at most one download queued at a time. It also binds to
 * AudioPlaybackService and passes data both ways: playback state reported by page JavaScript goes
 * to the service, and the service's control commands are turned into JavaScript calls on the
 * page's player. The cache is trimmed to a size cap when the WebView starts and when the activity
 * is destroyed.
 */
package cn.ixtezo.www;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    private WebView webView;
    /**
     * Used by normalizeUrl to make relative or scheme-less URLs absolute, and as the page first
     * loaded in initWebView.
     */
    private static final String BASE_URL = "http://www.webplayer.example"; // 基础URL
    /**
     * The L suffix keeps the product in long arithmetic: 5 * 1024^3 = 5,368,709,120 bytes, which
     * would overflow an int.
     */
    private static final long MAX_CACHE_SIZE = 5L * 1024 * 1024 * 1024; // 5GB
    /**
     * 10 * 1024 = 10,240 bytes; a cached audio file smaller than this is treated as not cached,
     * and its download is requested again.
     */
    static final long MIN_AUDIO_FILE_SIZE = 10 * 1024; // 10KB
    private static final String CACHE_DIR_NAME = "ixtezo_cache";
    /**
     * Keys are the cache file name for audio and the absolute cache path for lyrics and images,
     * each mapped to the WorkManager request id. Entries are added from the WebView's
     * request-interception thread and removed by main-thread observers, hence the concurrent map.
     */
    private final ConcurrentHashMap<String, UUID> downloadTasks = new ConcurrentHashMap<>();
    private AudioPlaybackService audioService;
    /**
     * Set from bindService's return value and again on connect; AudioInterface checks it together
     * with audioService before forwarding anything.
     */
    private boolean isServiceBound = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 浅色状态栏（深色图标）
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_main);
        // The WebView is set up before the service is bound, so page calls to syncPlaybackInfo
        // that arrive before onServiceConnected find audioService null and are dropped.
        initWebView();
        checkNotificationPermission();
        bindAudioService();
    }
    private void bindAudioService() {
        Intent intent = new Intent(this, AudioPlaybackService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; audioService is only filled in
        // later, in serviceConnection's onServiceConnected callback.
        isServiceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    private void checkNotificationPermission() {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions
            // nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // 请求通知权限
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                        REQUEST_NOTIFICATION_PERMISSION);
            }
        }
    }
    /**
     * The permission result is passed to the superclass only; neither a grant nor a denial changes
     * what this activity does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Cookie管理器配置
        CookieManager javaCookieManager = new CookieManager();
        // Installs a process-wide java.net cookie store that accepts every cookie, for
        // HttpURLConnection-style traffic; it is separate from the WebView's android.webkit cookie
        // store configured below.
        javaCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(javaCookieManager);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // File and content access, plus universal access for pages loaded from file URLs, are
        // widened for pages in this WebView.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // 配置Cookie持久化
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        // Third-party cookies must be enabled per WebView, which is why this call takes the view.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // Page JavaScript reaches AudioInterface as window.AndroidAudioInterface.
        webView.addJavascriptInterface(new AudioInterface(), "AndroidAudioInterface");

        // trimCache runs on its own thread, so the first page load is not held up by the size
        // scan.
        trimCache();
        webView.loadUrl(BASE_URL);
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Checks the URL against the audio, lyric and image rules in that order; the first match
         * decides the handler. A URL matching none, or any handler returning null, is loaded
         * normally by the WebView.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // 拦截音频请求
            if (isAudioFile(url)) {
                return handleAudioRequest(url , request);
            }

            // 拦截lrc文件请求
            if (isLrcFile(url)) {
                return handleLrcRequest(url);
            }
            // 拦截图片请求
            if (isImageFile(url)) {
                return handleImageRequest(url);
            }

            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Matches the download endpoint or an audio extension either at the very end or right
         * before a query, case-insensitively; for example "…/Song.MP3?t=1" matches through
         * ".mp3?".
         */
        private boolean isAudioFile(String url) {
            String lowerUrl = url.toLowerCase();
            return lowerUrl.contains("/download?filename=") || lowerUrl.endsWith(".mp3") ||
                    lowerUrl.endsWith(".m4a") || lowerUrl.endsWith(".ogg") ||
                    lowerUrl.endsWith(".wav") || lowerUrl.contains(".mp3?") ||
                    lowerUrl.contains(".m4a?") || lowerUrl.contains(".ogg?") ||
                    lowerUrl.contains(".wav?");
        }

        /**
         * Both conditions are required, so a lyric URL with a query string after ".lrc" is not
         * intercepted.
         */
        private boolean isLrcFile(String url) {
            String lowerUrl = url.toLowerCase();
            return lowerUrl.contains("/lrc/") && lowerUrl.endsWith(".lrc");
        }
        /**
         * Requires an /img/ path segment and one of four extensions at the very end of the URL.
         */
        private boolean isImageFile(String url) {
            String lowerUrl = url.toLowerCase();
            return lowerUrl.contains("/img/") &&
                    (lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") ||
                            lowerUrl.endsWith(".png") || lowerUrl.endsWith(".webp"));
        }

        /**
         * Serves a cached file of at least MIN_AUDIO_FILE_SIZE bytes with range support. Otherwise
         * it returns null so the WebView streams from the network, and in parallel it queues a
         * download keyed by file name to fill the cache. Any exception is logged and also ends in
         * null.
         */
        private WebResourceResponse handleAudioRequest(String url, WebResourceRequest request) {
            try {
                String fullUrl = normalizeUrl(url);
                String fileName = extractFileName(url);
                File cacheFile = new File(getCachePath(), fileName);
                // Canonical paths resolve names like "../x" that could come from a decoded
                // filename parameter; a file that would land outside the cache directory is
                // neither served nor downloaded.
                if (!isWithinDir(new File(getCachePath()), cacheFile)) {
                    return null;
                }

                // 1. Try to load from cache first
                if (cacheFile.exists() && cacheFile.length() >= MIN_AUDIO_FILE_SIZE) {
                    Log.d(TAG, "Loading audio from cache with range support: " + fileName);

                    // Check for Range request header
                    String rangeHeader = request.getRequestHeaders().get("Range");

                    // The request's Range header, if any, is passed on so media seeking reads just
                    // the asked-for bytes.
                    return createRangeResponse(cacheFile, rangeHeader);
                }

                // 2. Cache not available, allow normal request
                Log.d(TAG, "Cache not available, allowing network request for: " + fullUrl);

                // 3. Start download task in background if not already started
                if (!downloadTasks.containsKey(fileName)) {
                    // startDownload repeats this key check itself; checking here as well skips
                    // building the full URL's download request when one is already running.
                    startDownload(fullUrl, cacheFile, true);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error handling audio request: " + e.getMessage());
            }

            // Return null to allow WebView to handle the request normally
            return null;
        }
        /**
         * Reads the requested byte span fully into memory and returns it as a 206 response with
         * Content-Range and Content-Length. With no usable header the span is the whole file. For
         * a 1,000-byte file and "bytes=100-", start is 100, end stays 999, contentLength is 900,
         * and Content-Range is "bytes 100-999/1000".
         */
        private WebResourceResponse createRangeResponse(File file, String rangeHeader) throws Exception {
            long fileLength = file.length();
            long start = 0;
            long end = fileLength - 1;

            // Parse Range header if present
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                // Drops the six characters of "bytes=", then splits on "-". An open-ended range
                // such as "100-" yields a single element, so end keeps its default of the last
                // byte.
                String rangeValue = rangeHeader.substring(6);
                String[] ranges = rangeValue.split("-");
                start = Long.parseLong(ranges[0]);

                if (ranges.length > 1 && !ranges[1].isEmpty()) {
                    end = Long.parseLong(ranges[1]);
                }
            }

            // Ensure end doesn't exceed file length
            end = Math.min(end, fileLength - 1);
            // An end past the file is clamped first: "bytes=0-5000" on a 1,000-byte file gives end
            // 999 and length 1,000.
            long contentLength = end - start + 1;

            // Create a RandomAccessFile to read specific byte range
            byte[] buffer = new byte[(int) contentLength];
            // seek then readFully fills exactly contentLength bytes starting at start.
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(start);
                raf.readFully(buffer);
            }

            // Create response headers
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
            headers.put("Content-Length", String.valueOf(contentLength));

            // Always answered as 206 Partial Content, typed by the file's extension
            String name = file.getName().toLowerCase();
            // The MIME type follows the extension, and anything else, including .mp3 and names
            // given ".mp3" by extractFileName, is sent as audio/mpeg.
            String mimeType = name.endsWith(".m4a") ? "audio/mp4" : name.endsWith(".ogg") ? "audio/ogg"
                    : name.endsWith(".wav") ? "audio/wav" : "audio/mpeg";
            return new WebResourceResponse(
                    mimeType,
                    "UTF-8",
                    206,
                    "Partial Content",
                    headers,
                    new ByteArrayInputStream(buffer)
            );
        }

        /**
         * Serves a non-empty cached lyric file from the lrc subfolder as UTF-8 text, or queues a
         * download keyed by absolute path and returns null so the WebView fetches it now.
         */
        private WebResourceResponse handleLrcRequest(String url) {
            try {
                String fullUrl = normalizeUrl(url);
                String fileName = extractFileName(url);
                File lrcDir = new File(getCachePath(), "lrc");
                if (!lrcDir.exists()) {
                    lrcDir.mkdirs();
                }
                File cacheFile = new File(lrcDir, fileName);
                if (!isWithinDir(lrcDir, cacheFile)) {
                    return null;
                }

                // 1. 尝试从缓存加载
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    // Files.newInputStream needs API 26. On older devices a cached file is not
                    // served; the method falls through to null and the network is used, and since
                    // this is the cached branch no download is queued either.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        return new WebResourceResponse(
                                "text/plain",
                                "UTF-8",
                                Files.newInputStream(cacheFile.toPath())
                        );
                    }
                } else {
                    // 2. 启动后台下载
                    if (!downloadTasks.containsKey(cacheFile.getAbsolutePath())) {
                        // Non-audio tasks are keyed by absolute path, matching the key
                        // startDownload builds for isAudio false.
                        startDownload(fullUrl, cacheFile, false);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling lrc request: " + e.getMessage());
            }
            return null;
        }

        // 处理图片请求
        private WebResourceResponse handleImageRequest(String url) {
            // Follows the same cache-or-download path as handleLrcRequest, but in the img
            // subfolder and with a MIME type taken from the file name.
            try {
                String fullUrl = normalizeUrl(url);
                String fileName = extractFileName(url);
                File imgDir = new File(getCachePath(), "img");
                if (!imgDir.exists()) {
                    imgDir.mkdirs();
                }
                File cacheFile = new File(imgDir, fileName);
                if (!isWithinDir(imgDir, cacheFile)) {
                    return null;
                }

                // 1. 尝试从缓存加载
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    String mimeType = getImageMimeType(fileName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        return new WebResourceResponse(
                                mimeType,
                                "UTF-8",
                                Files.newInputStream(cacheFile.toPath())
                        );
                    }
                } else {
                    // 2. 启动后台下载
                    if (!downloadTasks.containsKey(cacheFile.getAbsolutePath())) {
                        startDownload(fullUrl, cacheFile, false);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling image request: " + e.getMessage());
            }
            return null;
        }

        // 根据文件名获取图片MIME类型
        private String getImageMimeType(String fileName) {
            // jpg and jpeg share image/jpeg; any other extension also falls back to image/jpeg.
            String lowerCaseFileName = fileName.toLowerCase();
            if (lowerCaseFileName.endsWith(".jpg") || lowerCaseFileName.endsWith(".jpeg")) {
                return "image/jpeg";
            } else if (lowerCaseFileName.endsWith(".png")) {
                return "image/png";
            } else if (lowerCaseFileName.endsWith(".webp")) {
                return "image/webp";
            }
            // 默认类型
            return "image/jpeg";
        }

        /**
         * The separator appended to the canonical directory path stops a sibling such as
         * "ixtezo_cache2" from passing the prefix test. The directory itself also fails the test,
         * since its path lacks the trailing separator.
         */
        private boolean isWithinDir(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }

        /**
         * Takes the name from a filename query parameter when present, otherwise from the last
         * path segment without its query. It then URL-decodes the name and adds ".mp3" if it has
         * no dot. For example, "…/download?filename=a%20b&x=1" gives "a%20b", which decodes to "a
         * b" and becomes "a b.mp3".
         */
        private String extractFileName(String url) {
            String fileName = url;
            int filenameIndex = fileName.indexOf("?filename=");
            if (filenameIndex > 0) {
                // 10 is the length of "?filename=", so the substring starts at the parameter's
                // value.
                fileName = fileName.substring(filenameIndex + 10);
                int andIndex = fileName.indexOf("&");
                if (andIndex > 0) {
                    fileName = fileName.substring(0, andIndex);
                }
            } else {
                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                if (fileName.contains("?")) {
                    fileName = fileName.substring(0, fileName.indexOf("?"));
                }
            }
            try {
                // On a decoding error the name stays in its encoded form; see the catch below.
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } catch (Exception e) {
                // 解码失败时保留原始文件名
            }
            // A name without a dot, which happens mainly with the download endpoint, defaults to
            // the .mp3 extension.
            if (!fileName.contains(".")) {
                fileName += ".mp3";
            }
            return fileName;
        }
    }

    private void startDownload(String url, File cacheFile, boolean isAudio) {

        // The key must match what the callers check: handleAudioRequest looks up the file name,
        // and the lyric and image handlers look up the absolute path.
        String taskKey;
        if (isAudio) {
            // 音频文件使用文件名作为任务key
            taskKey = cacheFile.getName();
        } else {
            // 其他文件使用绝对路径作为任务key
            taskKey = cacheFile.getAbsolutePath();
        }
        // 检查是否已经在下载
        if (downloadTasks.containsKey(taskKey)) {
            return;
        }

        // The worker receives the absolute URL, the target cache path and the audio flag as its
        // input data.
        Data input = new Data.Builder()
                .putString("url", url)
                .putString("filePath", cacheFile.getAbsolutePath())
                .putBoolean("isAudio", isAudio) // 是否为音频文件
                .build();

        OneTimeWorkRequest downloadRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(input)
                .build();


        // The id is recorded before enqueue, so a second request for the same key that arrives
        // meanwhile already sees the task.
        UUID workId = downloadRequest.getId();
        downloadTasks.put(taskKey, workId);

        WorkManager.getInstance(this).enqueue(downloadRequest);

        // LiveData.observe must be called on the main thread, while this method is reached from
        // the WebView's request-interception thread. Observing with the activity as lifecycle
        // owner ends the observation when the activity is destroyed.
        runOnUiThread(() -> {
            WorkManager.getInstance(this)
                    .getWorkInfoByIdLiveData(workId)
                    .observe(this, workInfo -> {
                        if (workInfo == null) return;

                        // Only terminal states free the key; ENQUEUED, RUNNING and BLOCKED leave
                        // it in place so no duplicate download is queued.
                        switch (workInfo.getState()) {
                            case SUCCEEDED:
                            case FAILED:
                            case CANCELLED:
                                downloadTasks.remove(taskKey);
                                break;
                        }
                    });
        });
    }

    // 规范化URL，确保包含协议前缀
    private String normalizeUrl(String url) {
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        if (url.startsWith("/")) {
            return BASE_URL + url;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return BASE_URL + "/" + url;
        }
        return url;
    }

    /**
     * Creates the cache directory on demand, so every handler and trimCache can assume it exists
     * after this call.
     */
    private String getCachePath() {
        File cacheDir = new File(getExternalFilesDir(null), CACHE_DIR_NAME);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir.getAbsolutePath();
    }

    /**
     * Back steps through the WebView's page history first and only leaves the activity when there
     * is none.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解绑音频服务
        if (isServiceBound) {
            // Unbinding happens only if the earlier bindService succeeded or a connection arrived,
            // then the flag is cleared so AudioInterface stops forwarding.
            unbindService(serviceConnection);
            isServiceBound = false;
        }
        trimCache();

    }

    /**
     * Sums file sizes in the cache root and one level of subfolders, such as lrc and img. When the
     * total exceeds MAX_CACHE_SIZE, files are deleted in listing order until the excess is
     * covered. For example, with 5,468,709,120 bytes the excess is 100,000,000, and deletion stops
     * once the deleted lengths add up to at least that.
     */
    private void trimCache() {
        // 在后台线程执行清理
        new Thread(() -> {
            File cacheDir = new File(getCachePath());
            if (!cacheDir.exists()) {
                return;
            }
            File[] entries = cacheDir.listFiles();
            if (entries == null) {
                return;
            }
            // The lrc and img subfolders' files count and are deleted like the audio files.
            List<File> files = new ArrayList<>();
            for (File entry : entries) {
                // A directory contributes its direct children and a plain file contributes itself;
                // listFiles can return null on an I/O error, which is skipped.
                File[] inner = entry.isDirectory() ? entry.listFiles() : new File[]{entry};
                if (inner != null) {
                    files.addAll(Arrays.asList(inner));
                }
            }
            long totalSize = 0;
            for (File file : files) {
                totalSize += file.length();
            }
            if (totalSize > MAX_CACHE_SIZE) {
                long sizeToDelete = totalSize - MAX_CACHE_SIZE;
                // listFiles gives no guaranteed order, so which files are removed is not tied to
                // their age or use.
                for (File file : files) {
                    if (sizeToDelete <= 0) break;
                    sizeToDelete -= file.length();
                    file.delete();
                }
            }
        }).start();
    }

    /**
     * Exposed to page JavaScript as AndroidAudioInterface; its method forwards playback state to
     * the bound service and silently does nothing while the service is unbound or disconnected.
     */
    public class AudioInterface {
        @JavascriptInterface
        public void syncPlaybackInfo(boolean isPlaying, String title, String artist,
                                     String albumArtUrl, long position, long duration) {
            if (isServiceBound && audioService != null) {
                audioService.syncPlaybackInfo(isPlaying, title, artist, albumArtUrl, position, duration);
            }
        }
    }
    /**
     * Fills audioService when the bind completes and installs the callback that turns service
     * commands into calls on the page's player.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only works for an in-process bind, where the binder is the service's
            // LocalBinder.
            AudioPlaybackService.LocalBinder binder = (AudioPlaybackService.LocalBinder) service;
            audioService = binder.getService();
            isServiceBound = true;
            Log.d(TAG, "Service connected");

            // 设置播放控制回调
            audioService.setPlaybackCallback(command -> {
                // The callback may run off the main thread, while evaluateJavascript must run on
                // the UI thread, so each command is posted there.
                Log.d(TAG, "Control command received: " + command);

                // 将命令转发到WebView中的音频播放器
                runOnUiThread(() -> {
                    if (webView != null) {
                        // Handle seek command specially
                        if (command.startsWith("seek:")) {
                            // The service sends milliseconds and the player seeks in seconds,
                            // using integer division: "seek:90500" becomes seek(90).
                            long position = Long.parseLong(command.substring(5));
                            // Each script tries four player locations in turn (a getAp() function,
                            // a global ap, then the same two on the parent frame) and acts only on
                            // the first that exists.
                            webView.evaluateJavascript("javascript:if(window.getAp){getAp().seek(" + (position / 1000) + ");}" +
                                    "else if(window.ap){window.ap.seek(" + (position / 1000) + ");}" +
                                    "else if(window.parent && window.parent.getAp){window.parent.getAp().seek(" + (position / 1000) + ");}" +
                                    "else if(window.parent && window.parent.ap){window.parent.ap.seek(" + (position / 1000) + ");}", null);
                        } else {
                            // Commands other than play, pause, next and previous are ignored; next
                            // and previous also call play after skipping.
                            switch (command) {
                                case "play":
                                    webView.evaluateJavascript("javascript:if(window.getAp){getAp().play();}" +
                                            "else if(window.ap){window.ap.play();}" +
                                            "else if(window.parent && window.parent.getAp){window.parent.getAp().play();}" +
                                            "else if(window.parent && window.parent.ap){window.parent.ap.play();}", null);
                                    break;
                                case "pause":
                                    webView.evaluateJavascript("javascript:if(window.getAp){getAp().pause();}" +
                                            "else if(window.ap){window.ap.pause();}" +
                                            "else if(window.parent && window.parent.getAp){window.parent.getAp().pause();}" +
                                            "else if(window.parent && window.parent.ap){window.parent.ap.pause();}", null);
                                    break;
                                case "next":
                                    webView.evaluateJavascript("javascript:if(window.getAp){getAp().skipForward();getAp().play();}" +
                                            "else if(window.ap){window.ap.skipForward();window.ap.play();}" +
                                            "else if(window.parent && window.parent.getAp){window.parent.getAp().skipForward();window.parent.getAp().play();}" +
                                            "else if(window.parent && window.parent.ap){window.parent.ap.skipForward();window.parent.ap.play();}", null);
                                    break;
                                case "previous":
                                    webView.evaluateJavascript("javascript:if(window.getAp){getAp().skipBack();getAp().play();}" +
                                            "else if(window.ap){window.ap.skipBack();window.ap.play();}" +
                                            "else if(window.parent && window.parent.getAp){window.parent.getAp().skipBack();window.parent.getAp().play();}" +
                                            "else if(window.parent && window.parent.ap){window.parent.ap.skipBack();window.parent.ap.play();}", null);
                                    break;
                            }
                        }
                    }
                });
            });
        }

        // Called when the service process ends unexpectedly; isServiceBound stays true, so the
        // later unbind in onDestroy still happens.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays until unbindService, which onDestroy still has to call.
            audioService = null;
        }
    };
}
