/*
 * Starts the app as Android would, for trying it against a shop server (see README, Start):
 *   mvn -q test -Dtest=AppLauncher -Dshop.url=URL -Dadmin.token=TOKEN -Drun.seconds=60
 * It saves the device's settings, launches MainActivity, starts the service that MainActivity asks
 * for, runs the main looper for run.seconds while printing each notification, then taps the newest
 * alert. Its name doesn't end in Test, so a plain `mvn test` leaves it out.
 */
package com.evdenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.setBaseUrl(app, System.getProperty("shop.url", "http://127.0.0.1:8765/new/"));
        AppPrefs.setAdminSession(app, true);
        AppPrefs.setPushToken(app, System.getProperty("admin.token", ""));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        System.out.println("page: " + MainActivityTest.loadedUrl(activity.get()));

        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            System.out.println("MainActivity started no alert service: admin.token needs 32 or more characters");
            return;
        }
        ServiceController<AdminNotifyService> service =
                Robolectric.buildService(AdminNotifyService.class, started).create().startCommand(0, 1);

        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        Notification newestAlert = null;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 60);
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            for (Notification n : notifications.getAllNotifications()) {
                if (!printed.add(n)) continue;
                System.out.println("notification [" + n.getChannelId() + "] "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " -> " + AdminNotifyServiceTest.targetOf(n));
                if (!AdminNotifyService.CH_MONITOR.equals(n.getChannelId())) newestAlert = n;
            }
        }

        if (newestAlert != null) {
            newestAlert.contentIntent.send();
            activity.newIntent(shadowOf(app).getNextStartedActivity());
            System.out.println("tapped the newest alert, page: " + MainActivityTest.loadedUrl(activity.get()));
        }
        service.destroy();
        activity.destroy();
    }
}
