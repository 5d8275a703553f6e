/*
 * Mirrors playback state from a bound client into a MediaSession and an ongoing foreground
 * notification, and relays control presses back to that client; the service holds no player of its
 * own. A client binds through LocalBinder, registers a PlaybackCallback, and pushes title, artist,
 * cover, position and duration through syncPlaybackInfo. Each sync republishes session state and
 * metadata and rebuilds the notification. Presses arrive through the session callback,
 * media-button intents handed to onStartCommand, or direct calls, and all of them go through play,
 * pause, next, previous or seekTo, which adjust audio focus and local state and forward a command
 * string to the callback.
 */
package cn.ixtezo.www;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.File;

public class AudioPlaybackService extends Service {
    private static final String TAG = "AudioPlaybackService";
    private static final String CHANNEL_ID = "AudioPlaybackChannel";
    /**
     * Every startForeground call reuses this id, so each rebuild replaces the one posted
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1001;

    // 回调接口
    public interface PlaybackCallback {
        /**
         * Receives "play", "pause", "next", "previous", or "seek:" followed by the position
         * exactly as passed to seekTo, for example "seek:60000". It is called synchronously on
         * whatever thread triggered the control.
         */
        void onControlCommand(String command);
    }

    /**
     * Stays null until setPlaybackCallback is called; until then notifyCallback silently drops
     * every command.
     */
    private PlaybackCallback callback;
    /**
     * Written both by client syncs and by local controls; it decides which way togglePlayPause
     * goes and which icon and key the notification's middle button carries.
     */
    private boolean isPlaying = false;
    private String currentTitle = "未知歌曲";
    private String currentArtist = "未知艺术家";
    private String currentCover = "";
    private long currentPosition = 0;
    private long duration = 0;
    /**
     * True for 500 ms after each seekTo; while set, syncs keep the seek target as the position and
     * skip rebuilding the notification.
     */
    private boolean isSeeking = false;
    private final IBinder binder = new LocalBinder();
    private AudioManager audioManager;
    /**
     * Only built on API 26 and above; left null below that, which turns requestAudioFocus and
     * abandonAudioFocus into no-ops.
     */
    private AudioFocusRequest audioFocusRequest;

    // 设置回调
    public void setPlaybackCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    private void setupAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }
    }

    /**
     * Created in onCreate and dereferenced without a null check by updatePlaybackState, so no
     * control or sync may run before onCreate.
     */
    private MediaSession mediaSession;
    private MediaSession.Callback sessionCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created");

        // The channel must exist before startForegroundService posts to CHANNEL_ID on API 26+, and
        // the session must exist before any state is published.
        createNotificationChannel();
        setupAudioFocus();
        setupMediaSession();
    }

    private void requestAudioFocus() {
        if (audioManager != null && audioFocusRequest != null) {
            int result = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The result is only logged; playback state changes the same way whether focus is
                // granted or not.
                result = audioManager.requestAudioFocus(audioFocusRequest);
            }
            Log.d(TAG, "Audio focus request result: " + result);
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null && audioFocusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "音频播放",
                    NotificationManager.IMPORTANCE_LOW  // 低重要性
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void setupMediaSession() {
        mediaSession = new MediaSession(this, "AudioPlaybackSession");
        sessionCallback = new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events act, so one press and release pair triggers a single
                // command; returning true for every intent tells the session the event was
                // consumed, including key-up events and unrecognised keys.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = keyEvent.getKeyCode();
                    // Each press is handled on the main thread, one after another, like the
                    // session's other controls.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Key codes other than these five fall through and are ignored.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                Log.d(TAG, "Media button: Play/Pause");
                                togglePlayPause();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                Log.d(TAG, "Media button: Play");
                                play();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                Log.d(TAG, "Media button: Pause");
                                pause();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                Log.d(TAG, "Media button: Next");
                                next();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                Log.d(TAG, "Media button: Previous");
                                previous();
                                break;
                        }
                    });
                }
                return true;
            }

            @Override
            public void onPlay() {
                super.onPlay();
                Log.d(TAG, "MediaSession callback: onPlay");
                play();
            }

            @Override
            public void onPause() {
                super.onPause();
                Log.d(TAG, "MediaSession callback: onPause");
                pause();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.d(TAG, "MediaSession callback: onSkipToNext");
                next();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.d(TAG, "MediaSession callback: onSkipToPrevious");
                previous();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                Log.d(TAG, "MediaSession callback: onSeekTo " + pos);
                seekTo(pos);
            }
        };
        mediaSession.setCallback(sessionCallback);

        // Activating the session lets it receive media buttons and be shown by system controllers.
        mediaSession.setActive(true);
    }

    /**
     * Rebuilds the whole notification from the current isPlaying flag and reposts it through
     * startForeground. Play, non-seeking syncs and the end of a seek call it, but pause does not,
     * so after a pause the middle button changes only on the next sync.
     */
    private void startForegroundService() {
        // 创建点击通知时要启动的Intent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // With these flags a tap brings an existing MainActivity to the front instead of stacking
        // a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 构建通知
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true);

        // 关联 MediaSession 以显示媒体控件
        if (mediaSession != null) {
            // The compact view indices 0, 1 and 2 refer to the three actions added below in order:
            // previous, play or pause, next. Any added or reordered action must keep those indices
            // valid. Each button's PendingIntent carries a media key and reaches onStartCommand as
            // ACTION_MEDIA_BUTTON. The middle one sends a pause key while playing and a play key
            // otherwise.
            notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(MediaSessionCompat.Token.fromToken(mediaSession.getSessionToken()))
                    .setShowActionsInCompactView(0, 1, 2));

            // 添加上一曲按钮
            notificationBuilder.addAction(new NotificationCompat.Action(
                    android.R.drawable.ic_media_previous,
                    "上一曲",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));

            // 添加播放/暂停按钮
            notificationBuilder.addAction(new NotificationCompat.Action(
                    isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                    isPlaying ? "暂停" : "播放",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            isPlaying ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY)));

            // 添加下一曲按钮
            notificationBuilder.addAction(new NotificationCompat.Action(
                    android.R.drawable.ic_media_next,
                    "下一曲",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        }

        Notification notification = notificationBuilder.build();

        // 启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the media-playback foreground service type is passed explicitly.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * The duration parameter shadows the field, hence the this. prefix. For example, if the client
     * syncs position 30000 within 500 ms of seekTo(60000), currentPosition stays 60000, the
     * session still publishes 60000, and the notification is left alone.
     */
    public void syncPlaybackInfo(boolean playing, String title, String artist, String cover, long position, long duration) {
        this.isPlaying = playing;
        this.currentTitle = title;
        this.currentArtist = artist;

        // Resolved again on every sync, which means a file-existence check on the caller's thread
        // each time.
        this.currentCover = resolveCoverPath(cover);

        // 正在拖动进度条时不更新当前位置
        if (!isSeeking) {
            this.currentPosition = position;
        }
        this.duration = duration;

        Log.d(TAG, "Sync playback: " + (playing ? "playing" : "paused") + ", " +
                title + " - " + artist + ", cover: " + currentCover + ", " +
                position + "/" + duration + ", isSeeking: " + isSeeking);

        // 更新播放状态
        updatePlaybackState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);

        // 不是在拖动进度条时更新通知
        if (!isSeeking) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                startForegroundService();
            }
        }
    }

    /**
     * 将相对路径或普通 URL 解析为本地缓存的 file:// URI（如果缓存文件存在），
     * 否则返回原始 URL 或完整 HTTP URL。
     *
     * 缓存路径格式: {externalFilesDir}/ixtezo_cache/img/{filename}
     */
    private String resolveCoverPath(String coverPath) {
        // Null and empty both become "", which getMediaMetadata treats as no album art.
        if (coverPath == null || coverPath.isEmpty()) {
            return "";
        }

        // 已经是完整 HTTP URL，直接返回
        if (coverPath.startsWith("http://") || coverPath.startsWith("https://")) {
            return coverPath;
        }

        // 相对路径，检查本地缓存
        String filename = coverPath;
        // 去掉可能的 "img/" 前缀
        if (filename.startsWith("img/")) {
            filename = filename.substring("img/".length());
        }

        File cacheDir = new File(getExternalFilesDir(null), "ixtezo_cache/img");
        File cachedFile = new File(cacheDir, filename);
        if (cachedFile.exists()) {
            String localPath = cachedFile.getAbsolutePath();
            Log.d(TAG, "Found cached cover: " + localPath);
            return "file://" + localPath;
        }

        // 本地缓存不存在，返回完整 URL
        return "http://www.music-site.example/" + coverPath;
    }

    /**
     * The direction comes from the local flag, which reflects the last sync or local control.
     */
    public void togglePlayPause() {
        if (isPlaying) {
            pause();
        } else {
            play();
        }
    }

    public void play() {
        Log.d(TAG, "play() called");
        // The flag is set before startForegroundService so the rebuilt notification already shows
        // the pause button; the client is told next, and then the session state follows.
        isPlaying = true;
        requestAudioFocus();
        startForegroundService();
        notifyCallback("play");
        updatePlaybackState(PlaybackState.STATE_PLAYING);
    }

    public void pause() {
        Log.d(TAG, "pause() called");
        isPlaying = false;
        abandonAudioFocus();
        notifyCallback("pause");
        updatePlaybackState(PlaybackState.STATE_PAUSED);
    }

    /**
     * Neither isPlaying nor metadata changes here; the new track's details appear only once the
     * client syncs them.
     */
    public void next() {
        Log.d(TAG, "next() called");
        requestAudioFocus();
        notifyCallback("next");
    }

    public void previous() {
        Log.d(TAG, "previous() called");
        requestAudioFocus();
        notifyCallback("previous");
    }

    /**
     * Each call posts its own reset timer. With two seeks 300 ms apart, the first timer clears
     * isSeeking 200 ms after the second seek, and the second timer clears it again and rebuilds
     * the notification once more.
     */
    public void seekTo(long position) {
        Log.d(TAG, "seekTo() called: " + position);
        isSeeking = true;  // 开始拖动进度条
        this.currentPosition = position;
        notifyCallback("seek:" + position);
        updatePlaybackState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);

        // 设置一个延迟，在拖动完成后重置 isSeeking 状态
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            isSeeking = false;
            // 拖动完成后更新通知
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                startForegroundService();
            }
        }, 500); // 500ms 后重置拖动状态
    }

    /**
     * Runs the callback synchronously, so the client's handler completes before the caller goes on
     * to update session state.
     */
    private void notifyCallback(String command) {
        if (callback != null) {
            callback.onControlCommand(command);
        }
    }

    /**
     * The four named actions are plain strings matched exactly, not platform constants; unknown
     * actions and null intents are ignored. START_STICKY lets the system recreate the service
     * after it is killed, and the null-intent check covers that restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_PLAY":
                    Log.d(TAG, "Notification action: PLAY");
                    play();
                    break;
                case "ACTION_PAUSE":
                    Log.d(TAG, "Notification action: PAUSE");
                    pause();
                    break;
                case "ACTION_NEXT":
                    Log.d(TAG, "Notification action: NEXT");
                    next();
                    break;
                case "ACTION_PREV":
                    Log.d(TAG, "Notification action: PREV");
                    previous();
                    break;
                case Intent.ACTION_MEDIA_BUTTON:
                    // A press on the notification's buttons, handed on by MediaButtonReceiver
                    sessionCallback.onMediaButtonEvent(intent);
                    break;
            }
        }
        return START_STICKY;
    }

    private void updatePlaybackState(int state) {
        // The advertised actions stay the same whatever the state. The speed of 1.0 lets
        // controllers extrapolate the position forward from currentPosition while playing, and
        // metadata is republished on every state change.
        PlaybackState.Builder stateBuilder =
                new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PAUSE |
                                PlaybackState.ACTION_PLAY |
                                PlaybackState.ACTION_SKIP_TO_NEXT |
                                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackState.ACTION_SEEK_TO)
                        .setState(state, currentPosition, 1.0f);

        mediaSession.setPlaybackState(stateBuilder.build());
        // 同时更新元数据
        mediaSession.setMetadata(getMediaMetadata());
    }

    // 获取当前的 metadata
    private MediaMetadata getMediaMetadata() {
        // Title and artist are stored as passed, so a null from the client is published as null.
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, currentArtist);

        if (currentCover != null && !currentCover.isEmpty()) {
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, currentCover);
        }

        return metadataBuilder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaSession != null) {
            // The session is released so system controllers drop it, and then focus is handed
            // back.
            mediaSession.release();
        }
        abandonAudioFocus();
        Log.d(TAG, "Service destroyed");
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only callers in cn.ixtezo.www can obtain the service instance.
         */
        AudioPlaybackService getService() {
            return AudioPlaybackService.this;
        }
    }
}
