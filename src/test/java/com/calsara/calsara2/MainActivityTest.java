package com.calsara.calsara2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.FirebaseApp;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void endProcess() {
        Locale.setDefault(deviceLocale);
        FirebaseApp.clearInstancesForTest();
    }

    private static String loadedWith(Locale locale) throws Exception {
        Locale.setDefault(locale);
        return shadowOf(StartExample.launch().webView).getLastLoadedUrl();
    }

    @Test
    public void startLoadsMainUrlWithVersionAndListedLanguage() throws Exception {
        assertEquals("https://app.example/nd/vc.html?app=A&ver=170", loadedWith(Locale.ENGLISH));
        assertEquals("https://app.example/nd/vc.html?app=A&ver=170&lang=DE", loadedWith(Locale.GERMAN));
        assertEquals("https://app.example/nd/vc.html?app=A&ver=170&lang=CN", loadedWith(Locale.CHINESE));
    }
}
