package com.evdenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdminNotifyServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(nm);

    // The shop: answers each poll with the next queued reply, and records each request's query
    // and the (Robolectric) clock when it arrived.
    private HttpServer shop;
    private final Queue<String[]> replies = new ArrayDeque<>();
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private final List<Long> arrivals = new CopyOnWriteArrayList<>();

    @Before public void startShop() throws Exception {
        shop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        shop.createContext("/new/app_push_poll.php", ex -> {
            arrivals.add(SystemClock.uptimeMillis());
            queries.add(ex.getRequestURI().getRawQuery());
            String[] reply;
            synchronized (replies) { reply = replies.isEmpty() ? new String[]{ "200", "{\"ok\":true}" } : replies.poll(); }
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        shop.start();
        AppPrefs.setBaseUrl(app, "http://127.0.0.1:" + shop.getAddress().getPort() + "/new/");
    }

    @After public void stopShop() {
        shop.stop(0);
    }

    private void reply(String code, String body) {
        synchronized (replies) { replies.add(new String[]{ code, body }); }
    }

    @Test public void pollsAndAlertsForEachNewEvent() throws Exception {
        AppPrefs.setAdminSession(app, true);
        AppPrefs.setPushToken(app, MainActivityTest.TOKEN);
        reply("200", "{\"ok\":true,\"latest_order\":{\"id\":\"A17\"},\"latest_call\":{\"ts\":1000},"
                + "\"latest_chat\":{\"ts\":1000,\"mid\":\"m1\"}}");
        String events = "{\"ok\":true,"
                + "\"latest_order\":{\"id\":\"A18\",\"customer\":\"Rahim\",\"total\":1500},"
                + "\"latest_call\":{\"ts\":1100,\"name\":\"Karim\",\"phone\":\"+8801\",\"channel\":\"messenger\",\"status\":\"missed\"},"
                + "\"latest_chat\":{\"ts\":1100,\"mid\":\"m2\",\"channel\":\"whatsapp\",\"sender\":\"Nadia\",\"username\":\"nadia_bd\","
                + "\"preview\":\"hello\",\"country\":{\"flag\":\"BD\",\"name\":\"Bangladesh\"},\"key\":\"u 1\"},"
                + "\"test_ts\":1100}";
        reply("200", events);
        reply("200", events);
        reply("500", "{\"ok\":true,\"latest_order\":{\"id\":\"A19\"}}");
        reply("200", "{\"ok\":false,\"latest_order\":{\"id\":\"A20\"},\"test_ts\":1200}");

        AdminNotifyService.syncServiceState(app);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<AdminNotifyService> service =
                Robolectric.buildService(AdminNotifyService.class, started).create().startCommand(0, 1);
        try {
            assertEquals(901, shadowOf(service.get()).getLastForegroundNotificationId());
            assertEquals("admin.php", targetOf(shadowOf(service.get()).getLastForegroundNotification()));

            // The baseline reply only records the cursors: the monitor stays the one notification.
            runUntil(() -> queries.size() >= 2);
            assertEquals("wait=20&token=" + MainActivityTest.TOKEN + "&since=0&since_oid=&since_call=0", queries.get(0));
            assertEquals(1, notifications.size());

            runUntil(() -> queries.size() >= 3);
            assertEquals(5, notifications.size());
            Notification order = find(AdminNotifyService.CH_ALERTS, "#A18");
            assertTrue(order.extras.getString(Notification.EXTRA_TEXT).contains("Rahim"));
            assertEquals("admin_orders.php", targetOf(order));
            Notification call = find(AdminNotifyService.CH_CALLS, "Messenger: Karim");
            assertTrue(call.extras.getString(Notification.EXTRA_TITLE).contains("মিসড"));
            assertEquals("admin_chat.php", targetOf(call));
            Notification chat = find(AdminNotifyService.CH_ALERTS, "Nadia (@nadia_bd)  ·  BD Bangladesh");
            assertEquals("admin_chat.php?key=u+1", targetOf(chat));
            assertEquals(AdminNotifyService.CH_ALERTS, notifications.getNotification(9001).getChannelId());
            assertEquals("wait=20&token=" + MainActivityTest.TOKEN + "&since=1100&since_oid=A18&since_call=1100",
                    queries.get(2));

            // The same events again, a non-200 reply and an ok:false reply post nothing and move no cursor.
            nm.cancelAll();
            runUntil(() -> queries.size() >= 6);
            assertEquals(0, notifications.size());
            assertEquals(queries.get(2), queries.get(5));

            // A quick empty reply means the server doesn't hold: the next poll waits 2 s; after alerts, 250 ms.
            assertEquals(2000L, arrivals.get(1) - arrivals.get(0));
            assertEquals(250L, arrivals.get(2) - arrivals.get(1));

            AppPrefs.setAdminSession(app, false);
            runUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        } finally {
            service.destroy();
        }
    }

    @Test public void syncServiceStateFollowsSessionAlertsAndToken() {
        AppPrefs.setAdminSession(app, true);
        AppPrefs.setPushToken(app, MainActivityTest.TOKEN);
        AdminNotifyService.syncServiceState(app);
        assertEquals(AdminNotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AppPrefs.setPushToken(app, MainActivityTest.TOKEN.substring(1));
        AdminNotifyService.syncServiceState(app);
        assertNotNull(shadowOf(app).getNextStoppedService());

        AppPrefs.setPushToken(app, MainActivityTest.TOKEN);
        AppPrefs.setBgAlertsEnabled(app, false);
        AdminNotifyService.syncServiceState(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void channelsAndAlertsRaisedFromOutside() {
        AdminNotifyService.ensureChannels(app);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(AdminNotifyService.CH_MONITOR).getImportance());
        NotificationChannel alerts = nm.getNotificationChannel(AdminNotifyService.CH_ALERTS);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alerts.getImportance());
        assertNotNull(alerts.getSound());
        NotificationChannel calls = nm.getNotificationChannel(AdminNotifyService.CH_CALLS);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
        assertEquals(Notification.VISIBILITY_PUBLIC, calls.getLockscreenVisibility());
        assertEquals(6, calls.getVibrationPattern().length);
        assertFalse(calls.getSound().equals(alerts.getSound()));

        AdminNotifyService.fireAlertNotification(app, 77, "title", "text", "admin_orders.php?id=5");
        assertEquals(AdminNotifyService.CH_ALERTS, notifications.getNotification(77).getChannelId());
        Intent tap = shadowOf(notifications.getNotification(77).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("admin_orders.php?id=5", tap.getStringExtra("target_path"));
    }

    private Notification find(String channel, String titlePart) {
        for (Notification n : notifications.getAllNotifications()) {
            if (channel.equals(n.getChannelId()) && n.extras.getString(Notification.EXTRA_TITLE).contains(titlePart)) return n;
        }
        throw new AssertionError("no notification on " + channel + " with " + titlePart);
    }

    static String targetOf(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("target_path");
    }

    /**
     * Moves the paused main looper on in small steps while a poll is scheduled, and waits in real
     * time while one is in flight on the service's executor, so the clock advances only by the
     * service's own delays.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            if (looper.getNextScheduledTaskTime().isZero()) Thread.sleep(10);
            else looper.idleFor(Duration.ofMillis(50));
        }
    }
}
