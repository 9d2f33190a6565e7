/*
 * Runs a foreground service that long-polls the shop server and turns new orders, customer calls,
 * test pings and chat messages into high-priority notifications. A main-thread Handler schedules
 * pollTask, which runs one blocking HTTP poll on a single background thread and then reposts
 * itself with a delay based on whether anything fired and whether the server seemed to hold the
 * request open. Progress cursors (last order id, call and chat timestamps, chat mid) live in
 * AppPrefs; they are sent as query parameters and advanced before any alert is posted. The static
 * helpers ensureChannels, fireAlertNotification, fireCallNotification and syncServiceState can
 * also be called from outside the service.
 */
package com.evdenex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AdminNotifyService extends Service {

    public static final String CH_MONITOR = "hw_admin_monitor";
    public static final String CH_ALERTS  = "hw_admin_alerts";
    public static final String CH_CALLS   = "hw_admin_calls";

    /**
     * Notification id of the ongoing monitor notification passed to startForeground.
     */
    private static final int FG_ID = 901;

    /**
     * Sent as the wait parameter; the 35 s read timeout in pollServerOnce leaves room above this
     * hold time.
     */
    private static final int HOLD_SECONDS = 20;

    private Handler handler;
    private ExecutorService executor;
    /**
     * Set true once the poll loop is scheduled; every repost checks it, so clearing it in
     * onDestroy ends the loop.
     */
    private volatile boolean running = false;

    // Whether the server appears to hold the long-poll request open
    private volatile boolean serverHolds = true;
    private volatile boolean forceImmediate = false;

    private static final long ERROR_RETRY_MS           = 3000;
    private static final long IDLE_RETRY_MS            = 2000;

    /**
     * Runs on the main looper but hands the network call to the single-thread executor, so polls
     * never overlap and never block the UI thread; each finished poll schedules the next one.
     */
    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            if (!running) return;
            executor.execute(new Runnable() {
                @Override public void run() {
                    long t0 = System.currentTimeMillis();
                    boolean notified = false;
                    try {
                        // Any exception from the poll is treated as "nothing notified", so the
                        // loop keeps going with the idle or hold delay.
                        notified = pollServerOnce();
                    } catch (Exception ignored) {}
                    long elapsed = System.currentTimeMillis() - t0;

                    // A quick empty answer means the server does not hold; a long one means it does
                    if (elapsed < 3_000 && !notified) {
                        serverHolds = false;
                    } else if (elapsed >= 8_000) {
                        serverHolds = true;
                    }
                    // Example: an empty reply after 1.2 s sets serverHolds false and waits 2000
                    // ms; an empty reply after 20 s sets it true and waits 300 ms; replies between
                    // 3 and 8 s leave the previous guess unchanged.
                    long delay;
                    if (notified)          delay = 250;
                    else if (serverHolds)  delay = 300;
                    else                   delay = IDLE_RETRY_MS;
                    // onDestroy may have run while the poll was blocking, so running is checked
                    // again before reposting.
                    if (!running) return;
                    handler.postDelayed(pollTask, delay);
                }
            });
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        ensureChannels(this);
        // Main-looper handler so scheduling does not depend on any other thread's lifetime.
        handler  = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground must be called soon after startForegroundService, so it runs on every
        // start command before the loop checks.
        Notification n = buildMonitorNotification();
        try {
            // From API 34 a foreground service type must be given; data sync is used here.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(FG_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(FG_ID, n);
            }
        } catch (Exception e) {
            // If the system refuses foreground promotion the service stops and asks not to be
            // recreated.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated start commands must not start a second poll chain; removeCallbacks clears any
        // stray pending post before the first one is queued.
        if (!running) {
            running = true;
            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, 800);
        }
        // START_STICKY lets the system recreate the service after it is killed; onCreate and this
        // method then restart polling.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Cleared first so an in-flight poll finishing later will not repost; shutdownNow then
        // interrupts the executor thread.
        running = false;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Safe to call repeatedly: createNotificationChannel on an existing id only updates its name
     * and description, so the sound and vibration set here apply only when a channel is first
     * created.
     */
    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // Without a NotificationManager no channels are created, and the later notify calls also
        // return early.
        if (nm == null) return;

        NotificationChannel mon = new NotificationChannel(
            CH_MONITOR,
            "Hidden Wear Shop অ্যাডমিন সংযোগ",
            NotificationManager.IMPORTANCE_LOW);
        mon.setDescription("নতুন অর্ডার ও WhatsApp/Messenger মেসেজ তাৎক্ষণিক জানানোর সংযোগ");
        mon.setShowBadge(false);
        nm.createNotificationChannel(mon);

        NotificationChannel alert = new NotificationChannel(
            CH_ALERTS,
            "নতুন অর্ডার ও কাস্টমার মেসেজ অ্যালার্ট",
            NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("নতুন অর্ডার বা চ্যাট এলে রিংটোন ও ভাইব্রেশন অ্যালার্ট");
        alert.enableVibration(true);
        Uri def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        alert.setSound(def, aa);
        nm.createNotificationChannel(alert);

        NotificationChannel call = new NotificationChannel(
            CH_CALLS,
            "WhatsApp / Messenger কল অ্যালার্ট",
            NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("কাস্টমার WhatsApp/Messenger থেকে কল করলে জোরে রিং ও নোটিফিকেশন");
        call.enableVibration(true);
        // Pattern alternates wait and vibrate in milliseconds: start at once, then three 700 ms
        // buzzes with 400 ms gaps.
        call.setVibrationPattern(new long[]{0, 700, 400, 700, 400, 700});
        call.enableLights(true);
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes ra = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // Falls back to the default notification sound when the device has no default ringtone.
        call.setSound(ring != null ? ring : def, ra);
        nm.createNotificationChannel(call);
    }

    private Notification buildMonitorNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("target_path", "admin.php");
        // Opens MainActivity on admin.php; request code 10 keeps this PendingIntent apart from
        // alert intents, which use their notification ids.
        PendingIntent contentPi = PendingIntent.getActivity(this, 10, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CH_MONITOR)
            : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle("Hidden Wear Shop অ্যালার্ট সক্রিয়")
         .setContentText("নতুন অর্ডার ও WhatsApp/Messenger মেসেজের লাইভ নজরদারি চলছে")
         .setContentIntent(contentPi)
         .setOngoing(true);
        return b.build();
    }

    /**
     * Performs one long-poll request and returns true if at least one alert or call notification
     * was posted. Each event type uses a baseline rule: the first value seen is only stored, and
     * later changes fire a notification.
     */
    private boolean pollServerOnce() {
        String token = AppPrefs.getPushToken(this);
        // Without an admin session or a token of at least 32 characters the service stops itself;
        // the same rule is in syncServiceState.
        if (!AppPrefs.isAdminSession(this) || token == null || token.length() < 32) {
            stopSelf(); return false;
        }
        HttpURLConnection conn = null;
        boolean any = false;
        try {
            String base = AppPrefs.getBaseUrl(this);
            // The stored cursors are sent so the server can tell what the app has already seen.
            String url = base + "app_push_poll.php?wait=" + HOLD_SECONDS
                + "&token=" + URLEncoder.encode(token, "UTF-8")
                + "&since=" + AppPrefs.getLastChatTs(this)
                + "&since_oid=" + URLEncoder.encode(AppPrefs.getLastOrderId(this), "UTF-8")
                + "&since_call=" + AppPrefs.getLastCallTs(this);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(9000);
            // Read timeout must exceed HOLD_SECONDS, or held requests would time out before the
            // server replies.
            conn.setReadTimeout(35000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            // Non-200 replies count as an empty poll and advance no cursor.
            if (code != HttpURLConnection.HTTP_OK) return false;

            StringBuilder body = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                conn.getInputStream(), StandardCharsets.UTF_8));
            String line; while ((line = br.readLine()) != null) body.append(line);
            br.close();

            JSONObject r = new JSONObject(body.toString());
            // A missing or false ok field ignores the whole reply.
            if (!r.optBoolean("ok", false)) return false;

            // Orders are compared by inequality, not ordering: with last "A17", a reply of "A18"
            // alerts and stores it, and a repeat of "A18" does nothing.
            JSONObject lo = r.optJSONObject("latest_order");
            if (lo != null) {
                String orderId = lo.optString("id", "");
                String last    = AppPrefs.getLastOrderId(this);
                if (!orderId.isEmpty()) {
                    if (last.isEmpty()) {
                        // First sighting only records the baseline
                        AppPrefs.setLastOrderId(this, orderId);
                    } else if (!orderId.equals(last)) {
                        AppPrefs.setLastOrderId(this, orderId);
                        String cust = lo.optString("customer", "কাস্টমার");
                        int total   = lo.optInt("total", 0);
                        // Notification id comes from the order id's hash, so the same order always
                        // maps to the same id and replaces its earlier alert.
                        fireAlertNotification(
                            2001 + (Math.abs(orderId.hashCode()) % 500),
                            "🛍️ নতুন অর্ডার এসেছে! #" + orderId,
                            cust + " • মোট বিল: ৳" + total + " — দেখতে ট্যাপ করুন",
                            "admin_orders.php");
                        any = true;
                    }
                }
            }

            JSONObject latestCall = r.optJSONObject("latest_call");
            if (latestCall != null) {
                // Calls use a numeric timestamp: with last 0 the first ts is only stored;
                // afterwards only a strictly larger ts alerts.
                long cts = latestCall.optLong("ts", 0);
                long last = AppPrefs.getLastCallTs(this);
                if (cts > 0) {
                    if (last == 0) {
                        AppPrefs.setLastCallTs(this, cts);
                    } else if (cts > last) {
                        AppPrefs.setLastCallTs(this, cts);
                        String from = latestCall.optString("name", "");
                        // Uses the phone number when the name is empty; an empty phone falls back
                        // to a default label.
                        String cName = from.isEmpty() ? latestCall.optString("phone", "কাস্টমার") : from;
                        String ch   = latestCall.optString("channel", "whatsapp");
                        // Maps the channel field to a display label; any other value gets a
                        // generic call label.
                        String cl   = "whatsapp".equals(ch) ? "WhatsApp" : ("messenger".equals(ch) ? "Messenger" : "কল");
                        String st   = latestCall.optString("status", "").toUpperCase();
                        String heading = "MISSED".equals(st)
                            ? "📞 মিসড কল — " : "📞 কল আসছে — ";
                        fireCallNotification(
                            4001 + (int)(cts % 500),
                            heading + cl + ": " + cName,
                            latestCall.optString("phone", "") + " — খুলে কল ব্যাক করুন");
                        any = true;
                    }
                }
            }

            // Test pings have no baseline step: any test_ts greater than the stored one fires,
            // always under fixed id 9001, so a new test replaces the previous one.
            long tns = r.optLong("test_ts", 0);
            if (tns > 0 && tns > AppPrefs.getLastTestTs(this)) {
                AppPrefs.setLastTestTs(this, tns);
                fireAlertNotification(9001, "🔔 Hidden Wear টেস্ট",
                    "অ্যাপের নোটিফিকেশন ঠিকঠাক কাজ করছে ✅ এখন থেকে নতুন মেসেজ এলে সাথে সাথে জানাবে।",
                    "admin_chat.php");
                any = true;
            }

            // Chat fires when ts increases or when the message id differs from the stored one even
            // at the same ts, so two messages in the same second are both seen.
            JSONObject latest = r.optJSONObject("latest_chat");
            if (latest != null) {
                long ts = latest.optLong("ts", 0);
                long lastTs = AppPrefs.getLastChatTs(this);
                String mid = latest.optString("mid", "");
                String lastMid = AppPrefs.getLastChatMid(this);
                // The first chat seen with no stored ts is only recorded as the baseline, without
                // a notification.
                boolean isFirstPoll = (ts > 0 && lastTs == 0);
                boolean midChanged = mid != null && !mid.isEmpty() && !mid.equals(lastMid);
                if (ts > 0 && (ts > lastTs || midChanged)) {
                    if (isFirstPoll) {
                        AppPrefs.setLastChatTs(this, ts);
                        AppPrefs.setLastChatMid(this, mid);
                    } else {
                        AppPrefs.setLastChatTs(this, ts);
                        AppPrefs.setLastChatMid(this, mid);
                        String channel = latest.optString("channel", "chat");
                        String chName  = "whatsapp".equals(channel) ? "WhatsApp"
                                          : ("messenger".equals(channel) ? "Messenger" : "ওয়েব চ্যাট");
                        String sender = latest.optString("sender", "কাস্টমার");
                        String username = latest.optString("username", "");
                        // The username is appended only when the sender string has no '@' in it.
                        if (!username.isEmpty() && sender.indexOf('@') < 0) sender = sender + " (@" + username + ")";
                        String preview = latest.optString("preview", "নতুন মেসেজ পাঠিয়েছেন");
                        JSONObject cinfo = latest.optJSONObject("country");
                        String flag = "", cname = "";
                        if (cinfo != null) { flag = cinfo.optString("flag", ""); cname = cinfo.optString("name", ""); }
                        String ctag = cname.isEmpty() ? "" : ("  ·  " + flag + " " + cname);
                        String uk = latest.optString("key", "");
                        // The chat key is URL-encoded so it stays one query value in the target
                        // path passed to MainActivity.
                        String dest = uk.isEmpty() ? "admin_chat.php" : ("admin_chat.php?key=" + URLEncoder.encode(uk, "UTF-8"));
                        // Ids 3001 to 3500 keep chat alerts apart from order ids starting at 2001
                        // and call ids starting at 4001.
                        fireAlertNotification(3001 + (int)(ts % 500),
                            "💬 নতুন " + chName + " মেসেজ — " + sender + ctag, preview, dest);
                        any = true;
                    }
                }
            }
            return any;
        } catch (Exception e) {
            // On a failure partway through, alerts already posted still count, and their cursors
            // were already saved before posting.
            return any;
        } finally {
            // Disconnecting on every path, including the early returns, releases the connection
            // before the next poll.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Static so other code can raise a call alert without a service instance; the notification id
     * doubles as the PendingIntent request code, so each notification keeps its own intent.
     */
    public static void fireCallNotification(Context ctx, int notifyId, String title, String text) {
        ensureChannels(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        Intent open = new Intent(ctx, MainActivity.class);
        open.putExtra("target_path", "admin_chat.php");
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(ctx, notifyId, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Before API 26 there are no channels, so priority and default sound and vibration are set
        // on the notification itself.
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, CH_CALLS)
            : new Notification.Builder(ctx).setPriority(Notification.PRIORITY_MAX)
                                            .setDefaults(Notification.DEFAULT_ALL);
        nb.setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(title)
          .setContentText(text)
          .setStyle(new Notification.BigTextStyle().bigText(text))
          .setAutoCancel(true).setContentIntent(contentPi)
          .setCategory(Notification.CATEGORY_CALL)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setWhen(System.currentTimeMillis()).setShowWhen(true)
          .setOnlyAlertOnce(false);
        // On API 26 and above the vibration comes from the CH_CALLS channel, so it is set here
        // only for older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            nb.setVibrate(new long[]{0, 700, 400, 700, 400, 700});
        }
        nm.notify(notifyId, nb.build());
    }

    private void fireCallNotification(int notifyId, String title, String text) {
        fireCallNotification(this, notifyId, title, text);
    }

    /**
     * Same shape as fireCallNotification but on the alerts channel, with a caller-chosen target
     * path that MainActivity receives as target_path.
     */
    public static void fireAlertNotification(Context ctx, int notifyId, String title, String text, String target) {
        ensureChannels(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        Intent open = new Intent(ctx, MainActivity.class);
        open.putExtra("target_path", target);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(ctx, notifyId, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, CH_ALERTS)
            : new Notification.Builder(ctx).setPriority(Notification.PRIORITY_HIGH)
                                            .setDefaults(Notification.DEFAULT_ALL);
        nb.setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(title)
          .setContentText(text)
          .setStyle(new Notification.BigTextStyle().bigText(text))
          .setAutoCancel(true).setContentIntent(contentPi)
          .setWhen(System.currentTimeMillis()).setShowWhen(true);
        nm.notify(notifyId, nb.build());
    }

    private void fireAlertNotification(int notifyId, String title, String text, String target) {
        fireAlertNotification(this, notifyId, title, text, target);
    }

    /**
     * Starts or stops the service to match the current prefs; unlike pollServerOnce it also
     * requires background alerts to be enabled. Any exception from the start or stop call is
     * swallowed, leaving the state unchanged.
     */
    public static void syncServiceState(Context ctx) {
        String token = AppPrefs.getPushToken(ctx);
        boolean shouldRun = AppPrefs.isAdminSession(ctx) && AppPrefs.isBgAlertsEnabled(ctx)
                && token != null
                && token.length() >= 32;
        Intent svc = new Intent(ctx, AdminNotifyService.class);
        try {
            if (shouldRun) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and above a service started this way must call startForeground
                    // quickly, which onStartCommand does.
                    ctx.startForegroundService(svc);
                } else {
                    ctx.startService(svc);
                }
            } else {
                ctx.stopService(svc);
            }
        } catch (Exception ignored) {}
    }
}
