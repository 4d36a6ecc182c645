/*
 * Hosts a single WebView that loads a remote page and ties it to native features. onCreate fills
 * the language map, publishes itself in main_activity and then builds the WebView, whose URL is
 * MAIN_URL plus the stored client version and an optional "&lang=" code. The JavaScript bridge and
 * the push service reach the activity only through main_activity. The menu and the Back key switch
 * fullscreen and call page functions through "javascript:" URLs. The page reports its version
 * back, and that version is stored for the next load.
 */
package com.calsara.calsara2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private static final String CLIENT_VERSION = "ClientVersion";
    public static final String MAIN_URL = "https://app.example/nd/vc.html?app=A&ver=";
    public static MainActivity main_activity = null;
    public WebView webView;
    /**
     * Maps the upper-cased device language to the code the page expects, e.g. "ET" to "EE", "EL"
     * to "GR" and "ZH" to "CN"; languages not listed add no lang parameter.
     */
    public static final HashMap<String, String> LANG_SET = new HashMap<>();
    public boolean fullscreen_state = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        // Filled on each onCreate; repeated puts overwrite the same keys, so the map keeps 12
        // entries.
        LANG_SET.put("AR", "AR");
        LANG_SET.put("DE", "DE");
        LANG_SET.put("ET", "EE");
        LANG_SET.put("ES", "ES");
        LANG_SET.put("FR", "FR");
        LANG_SET.put("EL", "GR");
        LANG_SET.put("HU", "HU");
        LANG_SET.put("ID", "ID");
        LANG_SET.put("IT", "IT");
        LANG_SET.put("PT", "PT");
        LANG_SET.put("RU", "RU");
        LANG_SET.put("ZH", "CN");
        // Must be set before the page loads, since bridge calls reach this activity only through
        // this field.
        main_activity = this;
        openWebView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_fullscreen:
                // Remembered so that the Back key leaves fullscreen instead of sending Escape to
                // the page.
                this.fullscreen_state = true;
                setFullscreen(true);
                // Calls a function defined by the loaded page; the name must match its spelling
                // there.
                this.webView.loadUrl("javascript:displaYBottomBar(false)");
                break;
            case R.id.action_refresh:
                doMainLogout();
                break;
            case R.id.action_signout:
                // Sign-out is left to the page's own doLogout function.
                this.webView.loadUrl("javascript:doLogout()");
                break;
        }
        return true;
    }

    private void setFullscreen(boolean enable) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (enable) {
            getSupportActionBar().hide();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            getSupportActionBar().show();
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        // Changed flags take effect only once the attributes are written back to the window.
        getWindow().setAttributes(lp);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void openWebView() {
        this.webView = findViewById(R.id.webView1);
        JavaScriptInterface jsint = new JavaScriptInterface(this);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        this.webView.addJavascriptInterface(jsint, "JSInterface");
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is granted only to origins with the main URL's scheme, host and
                // port; the final false means the choice is not retained, so later requests prompt
                // again.
                callback.invoke(origin, isMainOrigin(origin), false);
            }
        });
        String lang_str = "";
        try {
            // Example: a German locale gives "de", then "DE", then "&lang=DE"; any failure leaves
            // lang_str empty.
            String lang_uc = Locale.getDefault().getLanguage().toUpperCase();
            String lang = LANG_SET.get(lang_uc);
            if (lang!=null) lang_str = "&lang=" + lang;
        } catch (Exception e ) {}
        // The token is fetched asynchronously, so the page may read the earlier stored value, or
        // "D", before this finishes.
        verifyPushToken();
        // Example: with no stored version and a German locale, the URL ends in "ver=170&lang=DE".
        this.webView.loadUrl(MAIN_URL + getVersion(getBaseContext()) + lang_str);
    }

    private static boolean isMainOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri main = Uri.parse(MAIN_URL);
        Uri requested = Uri.parse(origin);
        // Ports are compared as parsed: a URL without a port reads as -1, so an origin that spells
        // out its port does not equal the main URL. A null origin or host gives false.
        return main.getScheme().equalsIgnoreCase(requested.getScheme())
                && main.getHost().equalsIgnoreCase(requested.getHost())
                && main.getPort() == requested.getPort();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back so the activity is not closed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // The first Back press in fullscreen only restores the action bar and the page's
            // bottom bar.
            if (this.fullscreen_state) {
                this.fullscreen_state = false;
                setFullscreen(false);
                this.webView.loadUrl("javascript:displaYBottomBar(true)");
            } else {
                // Sends an ESCAPE key-up to the page.
                this.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void verifyPushToken() {
        // The listener is bound to this activity, and on failure nothing is saved, so the previous
        // token stays.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                Calsara2FirebaseService.saveToken(MainActivity.this.getBaseContext(), token);
            }
        });
    }

    public void doMainLogin(final String ulogin) {
        // Bridge calls arrive off the UI thread, and setTitle has to run on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.main_activity.setTitle(ulogin);
            }
        });
    }

    public void doMainLogout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.main_activity.setTitle("Calsara2");
                MainActivity.main_activity.webView.reload();
            }
        });
    }

    /**
     * The stored version is used only when openWebView next builds the URL; the current page is
     * not reloaded.
     */
    public void saveVerCode(final String vcode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.setVersion(MainActivity.main_activity.getApplicationContext(), vcode);
            }
        });
    }

    public static void setVersion(Context context, String vercode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CLIENT_VERSION, vercode).apply();
    }

    public static String getVersion(Context context) {
        // "170" is used until the page has reported a version through setCurrentVersion.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CLIENT_VERSION, "170");
    }
}
