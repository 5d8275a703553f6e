package cn.ixtezo.www;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * Test shadow for the system's side of a MediaSession, which Robolectric leaves out: it keeps what
 * the app shows in its session, and hands the callback to the test, which sends controls as the
 * system does.
 */
@Implements(MediaSession.class)
public class SystemMediaSession extends ShadowMediaSession {
    static SystemMediaSession latest;
    MediaSession.Callback callback;
    PlaybackState playbackState;
    Thread playbackStateThread;
    MediaMetadata metadata;
    boolean released;

    @Implementation
    @Override
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        latest = this;
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback) {
        this.callback = callback;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        playbackState = state;
        playbackStateThread = Thread.currentThread();
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    @Implementation
    protected void release() {
        released = true;
    }
}
