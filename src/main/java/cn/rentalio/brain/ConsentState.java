/*
 * Keeps the legal-consent state in a private preferences file. Acceptance counts only while the
 * stored version equals VERSION, and guest mode only while not accepted. accept stores the version
 * and time, drops guest mode and re-applies the Insights settings; revoke wipes the file and then
 * turns off reminders, insights, WechatBridge and notifications.
 */
package cn.rentalio.brain;

import android.content.Context;
import android.content.SharedPreferences;

final class ConsentState {
    static final String VERSION = "2026-11-24-v11";
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("legal_consent", Context.MODE_PRIVATE); }
    static boolean accepted(Context c) { return VERSION.equals(prefs(c).getString("version", "")); }
    // 已接受同意的正式用户绝不能被视为游客。
    static boolean guest(Context c) { return !accepted(c) && prefs(c).getBoolean("guest", false); }
    static boolean chooseGuest(Context c) { return !accepted(c) && prefs(c).edit().putBoolean("guest", true).commit(); }
    static String version(Context c) { return prefs(c).getString("version", ""); }
    static boolean accept(Context c, String v) {
        if (!VERSION.equals(v)) return false;
        // Removing guest keeps the two states exclusive; a failed commit returns false before the
        // Insights policy is applied.
        if (!prefs(c).edit().putString("version", VERSION).putLong("acceptedAt", System.currentTimeMillis()).remove("guest").commit()) return false;
        return Insights.acceptPolicy(c);
    }
    static boolean revoke(Context c) {
        if (!prefs(c).edit().clear().commit()) return false;
        // Only the consent file's commit decides the result; the later cleanups' outcomes are not
        // checked.
        ReminderSettingsActivity.prefs(c).edit().putBoolean("enabled", false).commit();
        Insights.clear(c);
        WechatBridge.clear(c);
        BrainNotifications.disable(c);
        return true;
    }
}
