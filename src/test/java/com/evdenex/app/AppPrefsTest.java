package com.evdenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void baseUrlIsNormalisedOnWriteAndRead() {
        assertEquals(AppPrefs.DEFAULT_BASE_URL, AppPrefs.getBaseUrl(ctx));

        AppPrefs.setBaseUrl(ctx, "  shop.test/new ");
        assertEquals("https://shop.test/new/", AppPrefs.getBaseUrl(ctx));
        AppPrefs.setBaseUrl(ctx, "http://127.0.0.1:8765/new/");
        assertEquals("http://127.0.0.1:8765/new/", AppPrefs.getBaseUrl(ctx));

        AppPrefs.setBaseUrl(ctx, "   ");
        AppPrefs.setBaseUrl(ctx, null);
        assertEquals("http://127.0.0.1:8765/new/", AppPrefs.getBaseUrl(ctx));

        // A value stored by other means is defaulted when blank, trimmed and given a slash on read.
        prefs().edit().putString("site_base_url", " shop.test/x ").apply();
        assertEquals("shop.test/x/", AppPrefs.getBaseUrl(ctx));
        prefs().edit().putString("site_base_url", " ").apply();
        assertEquals(AppPrefs.DEFAULT_BASE_URL, AppPrefs.getBaseUrl(ctx));
    }

    @Test public void tokenIsTrimmedAndNullStoredAsEmpty() {
        AppPrefs.setPushToken(ctx, "  abc  ");
        assertEquals("abc", AppPrefs.getPushToken(ctx));
        AppPrefs.setPushToken(ctx, null);
        assertEquals("", AppPrefs.getPushToken(ctx));
    }

    @Test public void backgroundAlertsAreOnByDefault() {
        assertTrue(AppPrefs.isBgAlertsEnabled(ctx));
        AppPrefs.setBgAlertsEnabled(ctx, false);
        assertFalse(AppPrefs.isBgAlertsEnabled(ctx));
    }

    @Test public void dismissedUpdateSavesVersionAndTimeTogether() {
        assertEquals(0L, AppPrefs.getDismissedUpdateAt(ctx));
        long before = System.currentTimeMillis();
        AppPrefs.setDismissedUpdate(ctx, "2.1");
        assertEquals("2.1", AppPrefs.getDismissedUpdateVer(ctx));
        assertTrue(AppPrefs.getDismissedUpdateAt(ctx) >= before);
    }

    private android.content.SharedPreferences prefs() {
        return ctx.getSharedPreferences("hw_app_prefs", Context.MODE_PRIVATE);
    }
}
