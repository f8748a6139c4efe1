/*
 * Checks notification behaviour end to end: the in-page offer that asks for the notification
 * permission and posts the ongoing shortcut, the daily reminder alarm and the receiver that
 * restores or cancels notifications, the rules for computing the next trigger time, the extra
 * disclosure shown for builds whose channel meta-data is set by the xiaomi helper, the privacy
 * policy screen's URL check, and ReminderSettingsActivity. Alarms and notifications are read from
 * Robolectric's shadow managers, and expected trigger times come from NotificationSchedule.next
 * with the current clock.
 */
package cn.rentalio.brain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notifications, the xiaomi disclosure, the privacy policy screen and reminder settings. */
public class NotificationsTest extends Host {
    static ShadowNotificationManager notes() { return shadowOf(BrainNotifications.manager(app())); }
    static ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app().getSystemService(AlarmManager.class)); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void xiaomi() {
        // Writes the channel meta-data into the shadow package info, which the app reads to decide
        // whether the disclosure and in-app policy screen are needed.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
            .applicationInfo.metaData.putString("cn.rentalio.brain.CHANNEL", "xiaomi");
    }

    static long at(int hour, int minute) {
        // Expected trigger time for the given hour and minute counted from now in the default time
        // zone.
        return NotificationSchedule.next(System.currentTimeMillis(), hour, minute, TimeZone.getDefault());
    }

    @Test public void offerAsksPermissionThenPostsTheShortcutThatItsActionHides() throws Exception {
        MainActivity activity = launch().get();
        accept(activity);
        bridge(activity, "offerNotifications");
        // Answers the script the offer evaluated with "true", as the page would, which lets the
        // native dialog appear.
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Dialog offer = ShadowDialog.getLatestDialog();
        ViewGroup shell = (ViewGroup) ((ViewGroup) offer.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) shell.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(71, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, notes().size());
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission result is delivered only after granting, so the shortcut is posted on
        // this call and not before.
        activity.onRequestPermissionsResult(71, new String[0], new int[0]);
        Notification shortcut = notes().getNotification(BrainNotifications.SHORTCUT_ID);
        assertTrue((shortcut.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Shown once ever.
        bridge(activity, "offerNotifications");
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // A second offer shows no new dialog, so the latest dialog is still the first one.
        assertSame(offer, ShadowDialog.getLatestDialog());
        // The shortcut's second action hides it and also stores the shortcut as switched off.
        shortcut.actions[1].actionIntent.send();
        idle();
        assertNull(notes().getNotification(BrainNotifications.SHORTCUT_ID));
        assertFalse(BrainNotifications.prefs(app()).getBoolean("shortcut", true));
        // After boot the receiver restores what is switched on.
        BrainNotifications.prefs(app()).edit().putBoolean("shortcut", true).commit();
        // After a boot broadcast the receiver re-posts the shortcut because its pref is on again.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), NotificationReceiver.class));
        idle();
        assertNotNull(notes().getNotification(BrainNotifications.SHORTCUT_ID));
    }

    @Test public void dailyReminderFiresOnceADay() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = launch();
        accept(controller.get());
        BrainNotifications.prefs(app()).edit().putBoolean("daily", true).commit();
        bridge(controller.get(), "notificationsReady");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // With no time stored the reminder is scheduled for 19:00, the same default
        // ReminderSettingsActivity shows.
        assertEquals(at(19, 0), alarm.getTriggerAtMs());
        // Not while the app is in front.
        alarm.operation.send();
        idle();
        assertNull(notes().getNotification(BrainNotifications.REMINDER_ID));
        // Once the activity is paused the same alarm does post the reminder.
        controller.pause();
        alarm.operation.send();
        idle();
        assertNotNull(notes().getNotification(BrainNotifications.REMINDER_ID));
        BrainNotifications.manager(app()).cancelAll();
        // The next firing on the same day posts nothing even though the earlier reminder was
        // cleared.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        assertNull(notes().getNotification(BrainNotifications.REMINDER_ID));
        // Without consent the receiver cancels everything.
        ConsentState.prefs(app()).edit().clear().commit();
        app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setClass(app(), NotificationReceiver.class));
        idle();
        // With the consent prefs cleared, the time-zone broadcast leaves no alarm scheduled.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test public void scheduleRules() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Start of the UTC day containing that instant plus 8 h 30 min, so morning is 08:30 UTC.
        long morning = 1_700_000_000_000L - 1_700_000_000_000L % 86_400_000L + 8 * 3_600_000L + 30 * 60_000L;
        // 08:00 has already passed at 08:30, so the next one is tomorrow: 24 h minus 30 min ahead.
        assertEquals(morning + 86_400_000L - 30 * 60_000L, NotificationSchedule.next(morning, 8, 0, utc));
        // 09:00 is still ahead today, 30 minutes after morning.
        assertEquals(morning + 30 * 60_000L, NotificationSchedule.next(morning, 9, 0, utc));
        Calendar clamped = Calendar.getInstance(utc);
        // Out-of-range hour 30 and minute 90 are clamped to 23:59.
        clamped.setTimeInMillis(NotificationSchedule.next(morning, 30, 90, utc));
        assertEquals(23, clamped.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, clamped.get(Calendar.MINUTE));
        assertEquals(NotificationSchedule.day(morning), NotificationSchedule.day(morning + 60_000L));
        // day() gives the same value a minute later and a different one a full day later.
        assertNotEquals(NotificationSchedule.day(morning), NotificationSchedule.day(morning + 86_400_000L));
    }

    @Test public void xiaomiBuildsAskBeforeKeepingTheReceiver() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch().get();
        accept(activity);
        // Without the channel meta-data the in-app policy screen is not offered.
        assertEquals(false, bridge(activity, "openPrivacyPolicy"));
        xiaomi();
        assertEquals(true, bridge(activity, "openPrivacyPolicy"));
        assertEquals(PrivacyPolicyActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ComponentName receiver = new ComponentName(app(), NotificationReceiver.class);
        NotificationRecovery.enable(activity, "daily", () -> { });
        AlertDialog disclosure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(NotificationRecovery.DISCLOSURE, shadowOf(disclosure).getMessage());
        // Accepting the disclosure stores the recovery authorization, enables the receiver
        // component and schedules the alarm.
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(NotificationRecovery.authorized(app()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app().getPackageManager().getComponentEnabledSetting(receiver));
        assertNotNull(alarms().getNextScheduledAlarm());
        // Turning the feature off takes the recovery consent and the receiver with it.
        BrainNotifications.prefs(app()).edit().putBoolean("daily", false).commit();
        // Switching the only feature off and syncing withdraws the authorization and disables the
        // receiver again.
        BrainNotifications.sync(app());
        assertFalse(NotificationRecovery.authorized(app()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app().getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test public void privacyPolicyLoadsOnlyTheHostedPolicy() throws Exception {
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView view = (WebView) field(policy, "web");
        assertEquals(PrivacyPolicyActivity.URL, shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onReceivedError(view,
            request(PrivacyPolicyActivity.URL, true, false, null), null);
        assertTrue(((TextView) field(policy, "status")).getText().toString().contains("无法加载"));
        assertTrue(PrivacyPolicyActivity.allows(android.net.Uri.parse(PrivacyPolicyActivity.URL)));
        // A different port, a query string, another file, plain http and another host are each
        // refused; only the exact hosted URL passes.
        for (String url : new String[] {"https://policy-site.example:8443/legal/privacy.html",
            "https://policy-site.example/legal/privacy.html?a=1", "https://policy-site.example/legal/a.pdf",
            "http://policy-site.example/legal/privacy.html", "https://other.example/legal/privacy.html"}) {
            assertFalse(url, PrivacyPolicyActivity.allows(android.net.Uri.parse(url)));
        }
    }

    @Test public void reminderSettingsSetTheDailyReminderAndItsTime() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch().get();
        bridge(activity, "openReminderSettings");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Without consent the settings screen finishes itself during creation.
        assertTrue(Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get().isFinishing());
        accept(activity);
        bridge(activity, "openReminderSettings");
        ReminderSettingsActivity settings = Robolectric.buildActivity(ReminderSettingsActivity.class,
            shadowOf(activity).getNextStartedActivity()).setup().get();
        Switch daily = (Switch) field(settings, "daily");
        // The permission is already granted, so switching on stores the flag and schedules the
        // 19:00 alarm with no dialog in between.
        daily.performClick();
        assertTrue(BrainNotifications.prefs(app()).getBoolean("daily", false));
        assertEquals(at(19, 0), alarms().getNextScheduledAlarm().getTriggerAtMs());
        ((TextView) field(settings, "time")).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        // Confirming 07:30 stores the time, reschedules and updates the button label.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(at(7, 30), alarms().getNextScheduledAlarm().getTriggerAtMs());
        assertEquals("提醒时间 07:30", ((TextView) field(settings, "time")).getText().toString());
        ViewGroup root = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // Child 4 of the screen's column is the send-now button, after the title bar, the daily
        // switch, the time button and the shortcut switch.
        root.getChildAt(4).performClick();
        assertNotNull(notes().getNotification(BrainNotifications.REMINDER_ID));
        daily.performClick();
        assertFalse(daily.isChecked());
        // Switching the reminder off stores false and the sync removes the alarm.
        assertNull(alarms().getNextScheduledAlarm());
    }
}
