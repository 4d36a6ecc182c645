/*
 * Drives the launched activity through its start URL, options menu, back key, page bridge calls,
 * GPS permission check and geolocation prompt. Checks are made on Robolectric's shadow of the
 * activity's WebView. Most tests call the bridge or a menu item, idle the main looper, then read
 * the title, window flags, last loaded URL or reload count. The default locale and FirebaseApp
 * instances are reset after each test, because launches read the first and create the second.
 */
package com.calsara.calsara2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Captured when the test instance is built, before any test changes the JVM-wide default, so
     * endProcess can restore it.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void endProcess() {
        Locale.setDefault(deviceLocale);
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * The locale must be set before launch, since the start URL is built during launch.
     */
    private static String loadedWith(Locale locale) throws Exception {
        Locale.setDefault(locale);
        return lastLoaded(StartExample.launch());
    }

    @Test
    public void startLoadsMainUrlWithVersionAndListedLanguage() throws Exception {
        // English adds no lang parameter, German adds DE and Chinese adds CN. ver is 170 because
        // the page has set no version in this test.
        assertEquals("https://app.example/nd/vc.html?app=A&ver=170", loadedWith(Locale.ENGLISH));
        assertEquals("https://app.example/nd/vc.html?app=A&ver=170&lang=DE", loadedWith(Locale.GERMAN));
        assertEquals("https://app.example/nd/vc.html?app=A&ver=170&lang=CN", loadedWith(Locale.CHINESE));
    }

    private static String lastLoaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** The bridge object that the page calls as JSInterface. */
    static JavaScriptInterface page(MainActivity activity) {
        return (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("JSInterface");
    }

    static void idle() {
        // Runs everything queued on the main looper, so work the activity posts, such as title
        // changes and reloads, is done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void optionsMenuFullscreenRefreshAndSignOut() throws Exception {
        MainActivity activity = StartExample.launch();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(3, menu.size());

        // Fullscreen sets the flag, hides the action bar and adds FLAG_FULLSCREEN to the window.
        // It also tells the page, through a javascript: URL, to hide its bottom bar.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_fullscreen));
        assertTrue(activity.fullscreen_state);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("javascript:displaYBottomBar(false)", lastLoaded(activity));

        activity.onOptionsItemSelected(menu.findItem(R.id.action_signout));
        assertEquals("javascript:doLogout()", lastLoaded(activity));

        // A title is set first so the refresh can be seen resetting it to the app name, along with
        // exactly one reload.
        activity.setTitle("ana@example.org");
        activity.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        idle();
        assertEquals("Calsara2", activity.getTitle().toString());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void backLeavesFullscreenElseSendsEscapeToPageAndNeverCloses() throws Exception {
        MainActivity activity = StartExample.launch();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_fullscreen));

        // Back while fullscreen only undoes fullscreen: the bar and window flag return, and the
        // page is told to show its bottom bar again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(activity.fullscreen_state);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals("javascript:displaYBottomBar(true)", lastLoaded(activity));

        // Robolectric's WebView drops key events: this one records what the page would be sent.
        List<KeyEvent> toPage = new ArrayList<>();
        activity.webView = new WebView(activity) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return toPage.add(event);
            }
        };
        // Outside fullscreen, a back key-down reaches the WebView as a single ESCAPE key-up event,
        // and the activity does not finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, toPage.size());
        assertEquals(KeyEvent.ACTION_UP, toPage.get(0).getAction());
        assertEquals(KeyEvent.KEYCODE_ESCAPE, toPage.get(0).getKeyCode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageSignInSetsTitleAndSignOutOrRefreshResetsAndReloads() throws Exception {
        MainActivity activity = StartExample.launch();
        page(activity).doLogin("ana@example.org");
        idle();
        assertEquals("ana@example.org", activity.getTitle().toString());

        // Sign-out from the page restores the app name as title and reloads the page.
        page(activity).doLogout();
        idle();
        assertEquals("Calsara2", activity.getTitle().toString());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // Reload counts add up over the activity's life, so the refresh after the second login
        // brings the count to two.
        page(activity).doLogin("ana@example.org");
        page(activity).doRefresh();
        idle();
        assertEquals("Calsara2", activity.getTitle().toString());
        assertEquals(2, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void pageVersionIsLoadedOnNextStart() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        // A version set by the page on one launch is used as the ver parameter of the next
        // launch's URL. English keeps lang out of it.
        page(StartExample.launch()).setCurrentVersion("185");
        idle();
        assertEquals("https://app.example/nd/vc.html?app=A&ver=185", lastLoaded(StartExample.launch()));
    }

    @Test
    public void gpsPermissionAskedWithCode102UnlessRationaleDue() throws Exception {
        MainActivity activity = StartExample.launch();
        // Without the permission the bridge answers "0". It also starts a permission request with
        // code 102 for fine location only, read from the platform's request intent extra.
        assertEquals("0", page(activity).isGpsPermissionsGranted());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));

        // When a rationale is due the answer stays "0", but no request is started.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertEquals("0", page(activity).isGpsPermissionsGranted());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("1", page(activity).isGpsPermissionsGranted());
    }

    @Test
    public void geolocationOnlyForMainOriginAndNotRetained() throws Exception {
        WebChromeClient chrome = shadowOf(StartExample.launch().webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Only the exact https main origin is allowed. Another host and the same host over http
        // are refused, and no answer is retained.
        for (String origin : new String[]{"https://app.example/", "https://other.example/", "http://app.example/"}) {
            chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
        }
        assertEquals(Arrays.asList("https://app.example/ true false", "https://other.example/ false false",
                "http://app.example/ false false"), answers);
    }
}
