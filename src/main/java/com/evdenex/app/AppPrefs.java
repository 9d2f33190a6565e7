/*
 * Static accessors over one private SharedPreferences file that holds app settings and small
 * pieces of state: the site base URL, an admin-session flag, a push token, a background-alerts
 * switch, last-seen order and chat markers, update-dismissal and nag bookkeeping, and test and
 * call timestamps. Every setter writes with apply(), so the disk write is asynchronous but later
 * reads in the same process see the new value at once. String getters default to empty, numbers to
 * zero, and booleans to false, except background alerts. The base URL is normalized on both write
 * and read, so callers can append relative paths to it.
 */
package com.evdenex.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPrefs {
    private AppPrefs() {}

    private static final String PREF_NAME = "hw_app_prefs";

    /**
     * Every accessor goes through this file name, so all keys below share one preferences file.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static final String DEFAULT_BASE_URL = "https://store.example/new/";
    public static final String FALLBACK_ROOT_URL = "https://store.example/";

    /**
     * Falls back to DEFAULT_BASE_URL when the stored value is blank, then trims it and adds a
     * trailing slash. For example, a stored " shop.test/x " comes back as "shop.test/x/". No
     * scheme is added on read.
     */
    public static String getBaseUrl(Context c) {
        String v = sp(c).getString("site_base_url", DEFAULT_BASE_URL);
        if (v == null || v.trim().isEmpty()) v = DEFAULT_BASE_URL;
        v = v.trim();
        if (!v.endsWith("/")) v += "/";
        return v;
    }

    public static void setBaseUrl(Context c, String baseUrl) {
        if (baseUrl == null) return;
        baseUrl = baseUrl.trim();
        if (baseUrl.isEmpty()) return;

        // Basic normalization: ensure scheme and trailing slash.
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = "https://" + baseUrl;
        }
        if (!baseUrl.endsWith("/")) baseUrl += "/";

        sp(c).edit().putString("site_base_url", baseUrl).apply();
    }

    public static boolean isAdminSession(Context c) {
        return sp(c).getBoolean("is_admin_session", false);
    }

    public static void setAdminSession(Context c, boolean isAdmin) {
        sp(c).edit().putBoolean("is_admin_session", isAdmin).apply();
    }

    public static String getPushToken(Context c) {
        return sp(c).getString("admin_push_token", "");
    }

    public static void setPushToken(Context c, String token) {
        // The token is trimmed, and null is stored as empty, so values written here never read
        // back as null.
        sp(c).edit().putString("admin_push_token", token != null ? token.trim() : "").apply();
    }

    public static boolean isBgAlertsEnabled(Context c) {
        // Defaults to true, so alerts stay on until they are explicitly turned off.
        return sp(c).getBoolean("bg_alerts_enabled", true);
    }

    public static void setBgAlertsEnabled(Context c, boolean enabled) {
        sp(c).edit().putBoolean("bg_alerts_enabled", enabled).apply();
    }

    public static String getLastOrderId(Context c) {
        return sp(c).getString("last_order_id", "");
    }

    public static void setLastOrderId(Context c, String id) {
        sp(c).edit().putString("last_order_id", id != null ? id : "").apply();
    }

    public static long getLastChatTs(Context c) {
        return sp(c).getLong("last_chat_ts", 0L);
    }

    public static void setLastChatTs(Context c, long ts) {
        sp(c).edit().putLong("last_chat_ts", ts).apply();
    }

    public static int getLastVersionCode(Context c) {
        return sp(c).getInt("last_version_code", 0);
    }
    public static void setLastVersionCode(Context c, int code) {
        sp(c).edit().putInt("last_version_code", code).apply();
    }


    public static String getLastChatMid(Context c) {
        return sp(c).getString("last_chat_mid", "");
    }

    public static void setLastChatMid(Context c, String mid) {
        sp(c).edit().putString("last_chat_mid", mid != null ? mid : "").apply();
    }

    public static String getDismissedUpdateVer(Context c) { return sp(c).getString("upd_dismissed_ver", ""); }
    public static long getDismissedUpdateAt(Context c) { return sp(c).getLong("upd_dismissed_at", 0L); }

    /**
     * Writes the version and the current wall-clock time in one edit, so the pair is saved
     * together. getDismissedUpdateAt returns 0 until the first dismissal.
     */
    public static void setDismissedUpdate(Context c, String ver) {
        sp(c).edit()
                .putString("upd_dismissed_ver", ver != null ? ver : "")
                .putLong("upd_dismissed_at", System.currentTimeMillis())
                .apply();
    }

    public static int getUpdateNagCount(Context c) { return sp(c).getInt("upd_nag_count", 0); }
    public static void setUpdateNagCount(Context c, int count) { sp(c).edit().putInt("upd_nag_count", count).apply(); }

    public static String getInstalledUpdateVer(Context c) { return sp(c).getString("upd_installed_ver", ""); }
    public static void setInstalledUpdateVer(Context c, String ver) {
        sp(c).edit().putString("upd_installed_ver", ver != null ? ver : "").apply();
    }

    /**
     * 0 means no timestamp has been recorded yet. The same holds for last_call_ts.
     */
    public static long getLastTestTs(Context c) {
        return sp(c).getLong("last_test_ts", 0L);
    }

    public static void setLastTestTs(Context c, long ts) {
        sp(c).edit().putLong("last_test_ts", ts).apply();
    }

    public static long getLastCallTs(Context c) {
        return sp(c).getLong("last_call_ts", 0L);
    }

    public static void setLastCallTs(Context c, long ts) {
        sp(c).edit().putLong("last_call_ts", ts).apply();
    }
}
