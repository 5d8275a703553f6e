/*
 * Fetches the "url" input into the "filePath" input, treating the body as audio when "isAudio" is
 * true (false if absent), and reports the outcome to WorkManager. Success requires an HTTP 200
 * status, a complete read, enough bytes for audio, and a rename that works. Every other outcome
 * returns failure. Each failure after the status check deletes the ".part" file, and the
 * connection is disconnected in finally.
 */
package cn.ixtezo.www;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads "url" into "filePath" for MainActivity's cache. It writes a ".part" file beside it and
 * renames that only once the whole body has arrived, so MainActivity never serves half a file.
 */
public class DownloadWorker extends Worker {
    private static final String TAG = "DownloadWorker";

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String url = getInputData().getString("url");
        File file = new File(getInputData().getString("filePath"));
        boolean isAudio = getInputData().getBoolean("isAudio", false);
        // Because the ".part" file sits in the same folder as the target, renameTo only has to
        // move a name within one directory.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Only 200 is accepted, so any other code, 206 included, fails before any file is
            // created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Download failed with HTTP " + connection.getResponseCode() + ": " + url);
                return Result.failure();
            }
            // This creates folders such as "lrc" under the cache. If it fails, the
            // FileOutputStream below throws an IOException, which the catch handles.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // MainActivity serves cached audio only from this size up, so a smaller one is not kept.
            if (isAudio && partFile.length() < MainActivity.MIN_AUDIO_FILE_SIZE) {
                Log.e(TAG, "Audio download too small (" + partFile.length() + " bytes): " + url);
                partFile.delete();
                return Result.failure();
            }
            // renameTo reports failure by returning false rather than throwing, so the leftover
            // ".part" file is removed here.
            if (!partFile.renameTo(file)) {
                partFile.delete();
                return Result.failure();
            }
            Log.d(TAG, "Downloaded " + url + " to " + file);
            return Result.success();
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + url + ": " + e.getMessage());
            partFile.delete();
            return Result.failure();
        } finally {
            // finally also runs after the early return on a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
