package com.evdenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String TOKEN = "0123456789abcdef0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void opensTheTargetPageStartsTheServiceAndFollowsNewIntents() {
        AppPrefs.setBaseUrl(app, "shop.test/new");
        AppPrefs.setAdminSession(app, true);
        AppPrefs.setPushToken(app, TOKEN);

        Intent start = new Intent(app, MainActivity.class).putExtra("target_path", "admin_orders.php");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        assertEquals("https://shop.test/new/admin_orders.php", loadedUrl(controller.get()));
        assertEquals(AdminNotifyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("target_path", "admin_chat.php?key=k1"));
        assertEquals("https://shop.test/new/admin_chat.php?key=k1", loadedUrl(controller.get()));
    }

    @Test public void opensTheBaseUrlAndStopsTheServiceWithoutASession() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppPrefs.DEFAULT_BASE_URL, loadedUrl(activity));
        assertEquals(AdminNotifyService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    static String loadedUrl(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }
}
