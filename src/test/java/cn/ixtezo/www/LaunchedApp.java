package cn.ixtezo.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.util.function.BooleanSupplier;

/**
 * The app launched as Android launches it: the manifest's content providers are installed (which
 * Robolectric leaves out), AudioPlaybackService is created and its binder handed to MainActivity's
 * bindService (Robolectric creates no service on bind), then MainActivity starts.
 */
final class LaunchedApp {
    final Application application = RuntimeEnvironment.getApplication();
    final ServiceController<AudioPlaybackService> service;
    final ActivityController<MainActivity> activity;
    final WebView webView;

    LaunchedApp() {
        // Each launch on Android is a new process; Robolectric keeps the last test's singletons.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        try {
            for (ProviderInfo provider : application.getPackageManager().getPackageInfo(
                    application.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        service = Robolectric.buildService(AudioPlaybackService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioPlaybackService.class),
                service.get().onBind(new Intent(application, AudioPlaybackService.class)));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        webView = activity.get().findViewById(R.id.webView);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as Android would, until the work of other threads shows, for 10 s at most. */
    static boolean idleUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.nanoTime() < end);
        return false;
    }

    String lastJavascript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
