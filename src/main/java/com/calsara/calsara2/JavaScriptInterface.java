/*
 * Bridges page JavaScript to native code; MainActivity registers an instance under the name
 * "JSInterface". Each method forwards to the static MainActivity.main_activity or to
 * Calsara2FirebaseService rather than to the stored activity field. Bridge calls run off the UI
 * thread, which is why the MainActivity methods they reach post their work with runOnUiThread.
 */
package com.calsara.calsara2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class JavaScriptInterface {
    private Activity activity;

    public JavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getData() {
        // Gives the page the stored push token, or "D" when there is none or notifications are
        // off.
        return Calsara2FirebaseService.getToken();
    }

    @JavascriptInterface
    public void doLogout() {
        MainActivity.main_activity.doMainLogout();
    }

    @JavascriptInterface
    public void doRefresh() {
        // Refresh shares the logout handler, which resets the title and reloads the page.
        MainActivity.main_activity.doMainLogout();
    }

    @JavascriptInterface
    public void doLogin(String login) {
        MainActivity.main_activity.doMainLogin(login);
    }

    @JavascriptInterface
    public void setCurrentVersion(String vcode) {
        MainActivity.main_activity.saveVerCode(vcode);
    }

    @JavascriptInterface
    public String isGpsPermissionsGranted() {
        // The dialog is requested only when no rationale is due, and "0" is returned either way.
        if (ContextCompat.checkSelfPermission(MainActivity.main_activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.main_activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Request code 102; the user's answer is not passed back here, so the page sees
                // "1" only by calling this method again.
                ActivityCompat.requestPermissions(MainActivity.main_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
                return "0";
            }
            return "0";
        }
        return "1";
    }
}
