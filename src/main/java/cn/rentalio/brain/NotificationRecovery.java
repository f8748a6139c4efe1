/*
 * Lets the notification toggles, and the receiver that serves them, work only after an extra
 * disclosure is accepted, on builds whose manifest channel metadata matches the value tested in
 * xiaomi(). On other builds, toggles turn on without a dialog and the receiver stays at its
 * manifest default. reconcile() brings the shortcut and daily prefs, the CONSENT flag and the
 * receiver state back in line with ConsentState. enable() is the user path: disclose, store, then
 * sync through BrainNotifications.
 */
package cn.rentalio.brain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

final class NotificationRecovery {
    static final String CONSENT = "xiaomi_notification_recovery_v1";
    /**
     * Shown as-is as the dialog message in enable().
     */
    static final String DISCLOSURE = "开启后，为保留通知栏入口或每日提醒，系统会在手机开机、应用更新、时间或时区变化时启动本应用的通知组件，恢复你已开启的通知并校准提醒时间；每日提醒开启后，系统也会在设定时间附近启动通知组件发送提醒，每天最多一次。仅处理本机通知设置，不收集或上传个人信息，不启动其他应用，不自动弹出应用页面。关闭全部通知功能或撤回隐私协议同意后停止上述行为。不接受不影响练脑。";

    static boolean xiaomi(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            // True only when metadata exists and the channel string matches; a missing key reads
            // as null and yields false.
            return app.metaData != null
                && "xiaomi".equals(app.metaData.getString("cn.rentalio.brain.CHANNEL"));
        } catch (PackageManager.NameNotFoundException error) {
            // The lookup is for this app's own package; a failure is rethrown unchecked rather
            // than treated as another channel.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Off that channel, consent is implied; on it, the stored CONSENT flag must be true.
     */
    static boolean authorized(Context context) {
        return !xiaomi(context)
            || BrainNotifications.prefs(context).getBoolean(CONSENT, false);
    }

    static void component(Context context, boolean enabled) {
        if (!xiaomi(context)) {
            return;
        }
        ComponentName receiver = new ComponentName(context, NotificationReceiver.class);
        int desired = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // Writes only on change; DONT_KILL_APP keeps the running process alive.
        if (context.getPackageManager().getComponentEnabledSetting(receiver) != desired) {
            context.getPackageManager().setComponentEnabledSetting(
                receiver, desired, PackageManager.DONT_KILL_APP);
        }
    }

    static void reconcile(Context context) {
        if (!xiaomi(context)) {
            // Other builds reset the receiver to its manifest state and leave prefs untouched.
            ComponentName receiver = new ComponentName(context, NotificationReceiver.class);
            if (context.getPackageManager().getComponentEnabledSetting(receiver)
                != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                context.getPackageManager().setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
            }
            return;
        }
        // Losing either consent switches both toggles off; commit() is synchronous, so the reads
        // below see the cleared values.
        if (!authorized(context) || !ConsentState.accepted(context)) {
            BrainNotifications.prefs(context).edit()
                .putBoolean("shortcut", false)
                .putBoolean("daily", false)
                .remove(CONSENT)
                .commit();
        }
        // With no toggle on, CONSENT is dropped so the next enable() shows the disclosure again.
        if (!BrainNotifications.prefs(context).getBoolean("shortcut", false)
            && !BrainNotifications.prefs(context).getBoolean("daily", false)) {
            BrainNotifications.prefs(context).edit().remove(CONSENT).commit();
        }
        // A toggle counts only while its notification channel is still allowed.
        boolean enabled =
            (BrainNotifications.prefs(context).getBoolean("shortcut", false)
                && BrainNotifications.channelAllowed(context, BrainNotifications.SHORTCUT))
            || (BrainNotifications.prefs(context).getBoolean("daily", false)
                && BrainNotifications.channelAllowed(context, BrainNotifications.DAILY));
        // The receiver runs only with global consent, channel consent and one live toggle.
        component(context, ConsentState.accepted(context) && authorized(context) && enabled);
    }

    static void enable(final Activity activity, final String key, final Runnable done) {
        // Without global consent nothing is stored, but done still runs so the caller continues.
        if (!ConsentState.accepted(activity)) {
            done.run();
            return;
        }
        Runnable accept = () -> {
            // Rechecked because consent may be withdrawn while the dialog is open.
            if (!ConsentState.accepted(activity)) {
                done.run();
                return;
            }
            SharedPreferences.Editor editor =
                BrainNotifications.prefs(activity).edit().putBoolean(key, true);
            if (xiaomi(activity)) {
                editor.putBoolean(CONSENT, true);
            }
            // Toggle and CONSENT go in one commit; if it fails, nothing is synced.
            if (!editor.commit()) {
                done.run();
                return;
            }
            BrainNotifications.sync(activity);
            if (!BrainNotifications.allowed(activity)) {
                BrainNotifications.request(activity);
            }
            done.run();
        };
        if (!xiaomi(activity)) {
            // Other builds skip the dialog; apply() writes asynchronously, and sync runs only when
            // notifications are already allowed, otherwise permission is requested.
            BrainNotifications.prefs(activity).edit().putBoolean(key, true).apply();
            if (BrainNotifications.allowed(activity)) {
                BrainNotifications.sync(activity);
            } else {
                BrainNotifications.request(activity);
            }
            done.run();
            return;
        }
        // A key of daily picks the reminder title and any other key picks the shortcut title; both
        // buttons and cancel end in done.
        new AlertDialog.Builder(activity)
            .setTitle("开启"
                + ("daily".equals(key) ? "每日练脑提醒" : "通知栏入口"))
            .setMessage(DISCLOSURE)
            .setPositiveButton("同意并开启", (dialog, which) -> accept.run())
            .setNegativeButton("暂不开启", (dialog, which) -> done.run())
            .setOnCancelListener(dialog -> done.run())
            .show();
    }
}
