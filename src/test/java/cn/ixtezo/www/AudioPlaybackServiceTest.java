/*
 * Drives AudioPlaybackService through a freshly launched app. The page bridge's syncPlaybackInfo
 * must show up in the shadowed MediaSession and in the foreground notification. Each control route
 * (session callback, media-button intent, notification action, service intent) must end as a
 * JavaScript call into the WebView's player. assertReachesPage clears the last evaluated script,
 * runs the control, then idles the main looper until the expected call appears.
 */
package cn.ixtezo.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The SystemMediaSession shadow records the state, metadata and callback the service gives its
 * MediaSession, and also which thread set the state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemMediaSession.class)
public class AudioPlaybackServiceTest {
    /**
     * These are prefixes, because assertReachesPage uses startsWith.
     */
    private static final String PLAY = "javascript:if(window.getAp){getAp().play();}";
    private static final String PAUSE = "javascript:if(window.getAp){getAp().pause();}";
    private static final String NEXT = "javascript:if(window.getAp){getAp().skipForward();getAp().play();}";
    private static final String PREVIOUS = "javascript:if(window.getAp){getAp().skipBack();getAp().play();}";

    /**
     * JUnit builds a new instance per test, and field initializers run in order, so page and
     * session are read from this test's launch.
     */
    private final LaunchedApp app = new LaunchedApp();
    private final MainActivity.AudioInterface page = (MainActivity.AudioInterface)
            shadowOf(app.webView).getJavascriptInterface("AndroidAudioInterface");
    private final SystemMediaSession session = SystemMediaSession.latest;

    @Test
    public void pageSyncShowsPlaybackInTheSessionAndTheNotification() throws Exception {
        // Position 30_000 and duration 200_000 reach PlaybackState and METADATA_KEY_DURATION
        // unchanged.
        page.syncPlaybackInfo(true, "Song", "Singer", "img/cover.jpg", 30_000, 200_000);
        assertEquals(PlaybackState.STATE_PLAYING, session.playbackState.getState());
        assertEquals(30_000, session.playbackState.getPosition());
        assertEquals("Song", session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Singer", session.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(200_000, session.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        // With no cached cover, the relative art path is resolved against the site's address.
        assertEquals("http://www.music-site.example/img/cover.jpg",
                session.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
        Notification notification = shadowOf(app.service.get()).getLastForegroundNotification();
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // The actions are previous, play/pause and next. Only the middle one's title follows the
        // playing flag.
        assertEquals(3, notification.actions.length);
        assertEquals("暂停", notification.actions[1].title);

        File cover = new File(app.application.getExternalFilesDir(null), "ixtezo_cache/img/cover.jpg");
        cover.getParentFile().mkdirs();
        Files.write(cover.toPath(), new byte[]{1, 2, 3});
        page.syncPlaybackInfo(false, "Song", "Singer", "img/cover.jpg", 40_000, 200_000);
        assertEquals(PlaybackState.STATE_PAUSED, session.playbackState.getState());
        assertEquals(40_000, session.playbackState.getPosition());
        assertEquals("file://" + cover.getAbsolutePath(),
                session.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
        assertEquals("播放", shadowOf(app.service.get()).getLastForegroundNotification().actions[1].title);
    }

    @Test
    public void sessionControlsReachThePage() {
        assertReachesPage(session.callback::onPlay, PLAY);
        assertReachesPage(session.callback::onPause, PAUSE);
        assertReachesPage(session.callback::onSkipToNext, NEXT);
        assertReachesPage(session.callback::onSkipToPrevious, PREVIOUS);
        // onSeekTo receives 30_000, which must reach the page as seek(30).
        assertReachesPage(() -> session.callback.onSeekTo(30_000),
                "javascript:if(window.getAp){getAp().seek(30);}");
    }

    @Test
    public void mediaButtonsAndTheNotificationsButtonsReachThePage() {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // An ACTION_DOWN KEYCODE_MEDIA_NEXT event must map to the same script as onSkipToNext.
        assertReachesPage(() -> session.callback.onMediaButtonEvent(button), NEXT);
        // Presses are handled on the main thread, one after another, as the session's other controls are.
        Intent pauseButton = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertReachesPage(() -> session.callback.onMediaButtonEvent(pauseButton), PAUSE);
        // setPlaybackState records its calling thread. It must equal the test thread, which is the
        // main looper's thread under Robolectric.
        assertEquals(Thread.currentThread(), session.playbackStateThread);

        page.syncPlaybackInfo(false, "Song", "Singer", "", 0, 200_000);
        Notification.Action[] paused = shadowOf(app.service.get()).getLastForegroundNotification().actions;
        // While paused, indexes 0, 1 and 2 must reach previous, play and next.
        assertReachesPage(() -> press(paused[0]), PREVIOUS);
        assertReachesPage(() -> press(paused[1]), PLAY);
        assertReachesPage(() -> press(paused[2]), NEXT);

        page.syncPlaybackInfo(true, "Song", "Singer", "", 0, 200_000);
        Notification.Action[] playing = shadowOf(app.service.get()).getLastForegroundNotification().actions;
        // Once playing, the same middle slot must send pause instead.
        assertReachesPage(() -> press(playing[1]), PAUSE);
    }

    @Test
    public void serviceIntentsReachThePage() {
        assertReachesPage(() -> start("ACTION_PLAY"), PLAY);
        assertReachesPage(() -> start("ACTION_PAUSE"), PAUSE);
        assertReachesPage(() -> start("ACTION_NEXT"), NEXT);
        assertReachesPage(() -> start("ACTION_PREV"), PREVIOUS);
    }

    @Test
    public void tappingTheNotificationOpensMainActivity() throws Exception {
        page.syncPlaybackInfo(true, "Song", "Singer", "", 0, 200_000);
        // Sending the content intent and then idling lets Robolectric record the activity start.
        shadowOf(app.service.get()).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app.application).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertReachesPage(Runnable control, String playerCall) {
        // Evaluating a blank script overwrites the last recorded one, so a call left from an
        // earlier control cannot satisfy the check.
        app.webView.evaluateJavascript("", null);
        control.run();
        // The call may arrive through the bound connection after other work, so the looper is
        // idled repeatedly. The expected script is the failure message.
        assertTrue(playerCall, LaunchedApp.idleUntil(() -> app.lastJavascript().startsWith(playerCall)));
    }

    /** A press on a notification button: Android sends its PendingIntent, then starts the service it names. */
    private void press(Notification.Action action) {
        try {
            action.actionIntent.send();
        } catch (Exception e) {
            // send declares a checked exception, which becomes a test failure here.
            throw new AssertionError(e);
        }
        // Idling delivers the PendingIntent before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Queued started-service intents are drained until the first whose action is
        // ACTION_MEDIA_BUTTON.
        do {
            started = shadowOf(app.application).getNextStartedService();
        } while (!Intent.ACTION_MEDIA_BUTTON.equals(started.getAction()));
        // Robolectric does not run onStartCommand by itself, so the intent is delivered by hand
        // with flags 0 and start id 1.
        app.service.withIntent(started).startCommand(0, 1);
    }

    private void start(String action) {
        // The action strings are passed as the service receives them in its start intent.
        app.service.withIntent(new Intent(action)).startCommand(0, 1);
    }
}
