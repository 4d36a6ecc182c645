package com.calsara.calsara2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, as README's start command runs it: Robolectric is the Android host. It plays the
 * host's part only: it creates the manifest's FirebaseInitProvider as Android does when the
 * process starts, then starts the launcher activity as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    static MainActivity launch() throws ClassNotFoundException {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, BuildConfig.APPLICATION_ID + ".firebaseinitprovider");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** Robolectric keeps its sandbox between tests; Android would start a new process. */
    @After
    public void endProcess() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        System.out.println("Loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Title: " + activity.getTitle());
    }
}
