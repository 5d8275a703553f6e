package cn.ixtezo.www;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric, which stands in for Android, and prints what came
 * up. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        LaunchedApp app = new LaunchedApp();
        System.out.println("WebView loads: " + shadowOf(app.webView).getLastLoadedUrl());
        System.out.println("Page bridge: " + (shadowOf(app.webView).getJavascriptInterface("AndroidAudioInterface")
                instanceof MainActivity.AudioInterface ? "AndroidAudioInterface" : "none"));
        // A control from the service reaches the page only through the connection.
        app.service.get().pause();
        System.out.println("AudioPlaybackService: " + (LaunchedApp.idleUntil(() -> app.lastJavascript() != null)
                ? "connected" : "not connected"));
    }
}
