/*
 * Tests the push-messaging service against the page bridge and the toast it shows. Tokens given to
 * the service are read back through the launched activity's JavaScript bridge, which returns "D"
 * when no token is stored or notifications are off. One test sends a broadcast through the
 * messaging library's receiver to the real service, with the app set as a foreground process.
 * Another calls onMessageReceived directly with messages that have no body.
 */
package com.calsara.calsara2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Calsara2FirebaseServiceTest {
    @After
    public void endProcess() {
        // Robolectric keeps static state between tests, so the FirebaseApp created by one launch
        // is removed before the next launch.
        FirebaseApp.clearInstancesForTest();
    }

    /** The service as Android creates it from the manifest. */
    private static Calsara2FirebaseService service() {
        return Robolectric.setupService(Calsara2FirebaseService.class);
    }

    @Test
    public void newTokenIsSavedAndReadByPage() throws Exception {
        // Before any token arrives the bridge returns "D". Each onNewToken replaces the stored
        // token, so the page sees only the latest one.
        JavaScriptInterface page = MainActivityTest.page(StartExample.launch());
        assertEquals("D", page.getData());
        Calsara2FirebaseService service = service();
        service.onNewToken("tok-1");
        assertEquals("tok-1", page.getData());
        service.onNewToken("tok-2");
        assertEquals("tok-2", page.getData());
        // A null token clears the stored one, and the page falls back to "D".
        service.onNewToken(null);
        assertEquals("D", page.getData());
    }

    @Test
    public void pageGetsNoTokenWhileNotificationsAreDisabled() throws Exception {
        JavaScriptInterface page = MainActivityTest.page(StartExample.launch());
        service().onNewToken("tok-1");
        Context app = RuntimeEnvironment.getApplication();
        // Notifications are turned off after the token is saved, so the bridge must check the
        // setting when the page asks, not when the token arrives.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("D", page.getData());
    }

    @Test
    public void pushMessageShowsItsBodyAsShortToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartExample.launch();
        // The host's part: the app's process is in the foreground, and the library's bind to
        // MESSAGING_EVENT reaches the service that the manifest's filter names.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Asks the package manager which service the manifest's filter resolves for this action,
        // and checks that it is this app's service.
        ComponentName target = new ComponentName(app, app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        assertEquals(Calsara2FirebaseService.class.getName(), target.getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event, target, service().onBind(event));
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        // Notification messages reach onMessageReceived only while the app is in the foreground,
        // so the process is listed as foreground. In the background the library posts them itself.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ((ShadowActivityManager) shadowOf(app.getSystemService(ActivityManager.class))).setProcesses(Collections.singletonList(process));

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("google.message_id", "m-1").putExtra("from", "000000000000")
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.body", "Hello"));
        // Delivery runs off the test thread. The loop idles the main looper and sleeps 20 ms per
        // pass until a toast exists or 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; ) {
            MainActivityTest.idle();
            Thread.sleep(20);
        }
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void messageWithoutNotificationBodyShowsNothing() {
        Calsara2FirebaseService service = service();
        Bundle dataOnly = new Bundle();
        dataOnly.putString("key", "value");
        Bundle titleOnly = new Bundle();
        titleOnly.putString("gcm.n.e", "1");
        titleOnly.putString("gcm.n.title", "Title");
        // A data-only message and a notification with a title but no body both lack a body, and a
        // null message must not throw. None of the three may show a toast.
        service.onMessageReceived(new RemoteMessage(dataOnly));
        service.onMessageReceived(new RemoteMessage(titleOnly));
        service.onMessageReceived(null);
        MainActivityTest.idle();
        assertNull(ShadowToast.getLatestToast());
    }
}
