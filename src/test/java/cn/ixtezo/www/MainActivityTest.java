/*
 * Checks MainActivity's lifecycle on a launched app. Start must load the site with JavaScript and
 * DOM storage enabled, request POST_NOTIFICATIONS, and connect the page bridge to
 * AudioPlaybackService. Back must use the WebView's history before finishing. Destroying the
 * activity must unbind the service, and destroying the service must release its session.
 */
package cn.ixtezo.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemMediaSession.class)
public class MainActivityTest {
    private final LaunchedApp app = new LaunchedApp();

    @Test
    public void startLoadsTheSiteWithItsBridgeAndConnectsTheService() {
        ShadowWebView webView = shadowOf(app.webView);
        assertEquals("http://www.webplayer.example", webView.getLastLoadedUrl());
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        assertTrue(app.webView.getSettings().getDomStorageEnabled());
        assertTrue(Arrays.asList(shadowOf(app.activity.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        // The bridge reaches the service only once the service is connected.
        MainActivity.AudioInterface bridge =
                (MainActivity.AudioInterface) webView.getJavascriptInterface("AndroidAudioInterface");
        // A foreground notification appears only if this call was forwarded to the bound service.
        bridge.syncPlaybackInfo(true, "Song", "Singer", "", 0, 1000);
        assertNotNull(shadowOf(app.service.get()).getLastForegroundNotification());
    }

    @Test
    public void backGoesBackInTheWebViewElseFinishes() {
        // While the WebView reports history, back must call goBack once and leave the activity
        // running.
        shadowOf(app.webView).setCanGoBack(true);
        app.activity.get().onBackPressed();
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        assertFalse(app.activity.get().isFinishing());

        shadowOf(app.webView).setCanGoBack(false);
        app.activity.get().onBackPressed();
        // The count stays 1: without history, no goBack is made and the activity finishes.
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        assertTrue(app.activity.get().isFinishing());
    }

    @Test
    public void leavingUnbindsTheServiceWhichReleasesItsSession() {
        app.activity.pause().stop().destroy();
        // Exactly one connection must be unbound by destroy.
        assertEquals(1, shadowOf(app.application).getUnboundServiceConnections().size());

        app.service.destroy();
        // latest is the session created during this test's launch.
        assertTrue(SystemMediaSession.latest.released);
    }
}
