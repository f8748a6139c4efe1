/*
 * Manages two notifications: an ongoing shortcut that opens MainActivity and a once-a-day
 * reminder, plus the dialog and permission flow that turn them on. Choices live in the
 * 'notifications' preferences. sync is the main reconcile step: it retires the ReminderService
 * reminder and recreates the channels. It then either clears everything when consent or permission
 * is missing, or posts or cancels the shortcut and reschedules the reminder alarm, a broadcast to
 * NotificationReceiver.
 */
package cn.rentalio.brain;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.TimeZone;

final class BrainNotifications {
  /**
   * Notification ids, with SHORTCUT_ID also used as the open PendingIntent's request code. Request
   * codes are separate from notification ids, so the HIDE action's code 102 does not clash with
   * REMINDER_ID.
   */
  static final int SHORTCUT_ID = 101;
  static final int REMINDER_ID = 102;
  static final String SHORTCUT = "brain_shortcut_v1";
  static final String DAILY = "brain_daily_v1";
  static final String HIDE = "cn.rentalio.brain.HIDE_SHORTCUT";
  static final String REMIND = "cn.rentalio.brain.DAILY_REMINDER";

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
  }

  static NotificationManager manager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Below Android 13 there is no runtime permission, so only the app-wide notifications switch
   * counts.
   */
  static boolean allowed(Context context) {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) && manager(context).areNotificationsEnabled();
  }

  /**
   * Creating a channel that already exists keeps it and updates only its name and description, so
   * calling this on every sync leaves the user's importance choice alone.
   */
  static void channels(Context context) {
    NotificationChannel shortcut = new NotificationChannel(SHORTCUT, "通知栏入口",
        NotificationManager.IMPORTANCE_LOW);
    shortcut.setDescription("静默保留轻松练脑入口，点击即可打开应用");
    shortcut.setShowBadge(false);
    manager(context).createNotificationChannel(shortcut);
    NotificationChannel daily = new NotificationChannel(DAILY, "每日练脑提醒",
        NotificationManager.IMPORTANCE_DEFAULT);
    daily.setDescription("每天一次的本地练习邀请，可关闭或更改时间");
    manager(context).createNotificationChannel(daily);
  }

  /**
   * A missing channel, or one the user set to IMPORTANCE_NONE, counts as blocked.
   */
  static boolean channelAllowed(Context context, String id) {
    NotificationChannel channel = manager(context).getNotificationChannel(id);
    return allowed(context) && channel != null
        && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * Stops ReminderService, clears the 'enabled' flag (writing only when it is set), cancels
   * notification 1 and deletes the 'reminders' channel.
   */
  static void retireOldReminder(Context context) {
    context.stopService(new Intent(context, ReminderService.class));
    SharedPreferences old = ReminderSettingsActivity.prefs(context);
    if (old.getBoolean("enabled", false)) old.edit().putBoolean("enabled", false).apply();
    manager(context).cancel(1);
    manager(context).deleteNotificationChannel("reminders");
  }

  /**
   * SINGLE_TOP with NEW_TASK reuses a MainActivity already on top instead of stacking a new one,
   * and the extra marks the launch as coming from a notification.
   */
  static PendingIntent open(Context context) {
    Intent intent = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("notificationEntry", true);
    return PendingIntent.getActivity(context, SHORTCUT_ID, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The action and id together identify the PendingIntent, so schedule and cancel both build
   * REMIND with 103 to reach the same alarm.
   */
  static PendingIntent action(Context context, String action, int id) {
    Intent intent = new Intent(context, NotificationReceiver.class).setAction(action);
    return PendingIntent.getBroadcast(context, id, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The small icon is looked up by resource name at runtime, and both notifications share the tap
   * intent and the public lock-screen visibility.
   */
  static Notification.Builder base(Context context, String channel) {
    return new Notification.Builder(context, channel).setSmallIcon(context.getResources()
            .getIdentifier("ic_brain_notification", "drawable", context.getPackageName()))
        .setColor(0xFF277266)
        .setContentIntent(open(context)).setShowWhen(false)
        .setVisibility(Notification.VISIBILITY_PUBLIC);
  }

  /**
   * Channels are created before any channelAllowed check, because a missing channel counts as
   * blocked.
   */
  static void sync(Context context) {
    retireOldReminder(context);
    channels(context);
    NotificationRecovery.reconcile(context);
    if (!ConsentState.accepted(context) || !allowed(context)) {
      cancel(context);
      return;
    }
    if (prefs(context).getBoolean("shortcut", false)
        && channelAllowed(context, SHORTCUT)) {
      Notification.Builder builder = base(context, SHORTCUT)
          .setContentTitle("轻松练脑 · 随时练一练")
          .setContentText("找数字、拼图片，选一项喜欢的小练习")
          .setStyle(new Notification.BigTextStyle().bigText("找数字、拼图片，选一项喜欢的小练习。点击打开轻松练脑。"))
          .setOngoing(true)
          .setOnlyAlertOnce(true);
      builder.addAction(new Notification.Action.Builder(
          null, "打开应用", open(context)).build());
      builder.addAction(new Notification.Action.Builder(
          null, "隐藏入口", action(context, HIDE, 102)).build());
      manager(context).notify(SHORTCUT_ID, builder.build());
    } else manager(context).cancel(SHORTCUT_ID);
    // Reached whether or not the shortcut was posted, so the reminder is handled independently of
    // it.
    schedule(context);
  }

  static void schedule(Context context) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent alarm = action(context, REMIND, 103);
    // Cancelling first leaves at most one pending reminder alarm.
    alarms.cancel(alarm);
    if (!ConsentState.accepted(context)
        || !NotificationRecovery.authorized(context)
        || !prefs(context).getBoolean("daily", false)
        || !channelAllowed(context, DAILY)) {
      manager(context).cancel(REMINDER_ID);
      return;
    }
    long next = NotificationSchedule.next(System.currentTimeMillis(),
        prefs(context).getInt("hour", 19), prefs(context).getInt("minute", 0),
        TimeZone.getDefault());
    // RTC does not wake the device, and the window lets the alarm fire up to an hour after next: a
    // 19:00 setting fires between 19:00 and 20:00. The alarm fires once, so it recurs only when
    // schedule runs again.
    alarms.setWindow(AlarmManager.RTC, next, AlarmManager.INTERVAL_HOUR, alarm);
  }

  /**
   * force skips the authorization, daily switch, foreground and once-a-day checks but still needs
   * consent and an open channel. Returns whether a notification was posted.
   */
  static boolean postReminder(Context context, boolean force) {
    channels(context);
    if (!ConsentState.accepted(context) || !channelAllowed(context, DAILY)) return false;
    if (!force) {
      if (!NotificationRecovery.authorized(context)
          || !prefs(context).getBoolean("daily", false) || MainActivity.visible) return false;
      // Post at most once per day.
      String day = NotificationSchedule.day(System.currentTimeMillis());
      if (day.equals(prefs(context).getString("lastDay", ""))) return false;
      // commit() writes synchronously, so the day is stored before posting; if the write fails
      // nothing is posted, which avoids a second reminder that day.
      if (!prefs(context).edit().putString("lastDay", day).commit()) return false;
    }
    // Auto-cancel removes the reminder once it is tapped, unlike the ongoing shortcut.
    Notification notification = base(context, DAILY)
        .setContentTitle("今天，给大脑一点小挑战")
        .setContentText("找找数字，拼一幅图。打开轻松练脑，按自己的节奏练一练。")
        .setStyle(new Notification.BigTextStyle()
            .bigText("找找数字，拼一幅图。打开轻松练脑，按自己的节奏练一练。"))
        .setAutoCancel(true)
        .addAction(new Notification.Action.Builder(
            null, "打开应用", open(context)).build())
        .build();
    manager(context).notify(REMINDER_ID, notification);
    return true;
  }

  /**
   * Rebuilds the same REMIND PendingIntent so the pending alarm is matched; no preferences are
   * written here.
   */
  static void cancel(Context context) {
    NotificationRecovery.component(context, false);
    manager(context).cancel(SHORTCUT_ID);
    manager(context).cancel(REMINDER_ID);
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
        .cancel(action(context, REMIND, 103));
  }

  /**
   * The switches and NotificationRecovery.CONSENT are committed as cleared before cancelling, so
   * later readers already see everything off.
   */
  static void disable(Context context) {
    prefs(context).edit().putBoolean("shortcut", false).putBoolean("daily", false)
        .remove(NotificationRecovery.CONSENT).commit();
    cancel(context);
    retireOldReminder(context);
  }

  /**
   * 'offered' is stored before the dialog appears, so the offer never shows again even if it is
   * dismissed.
   */
  static void offer(Activity activity) {
    if (!ConsentState.accepted(activity)
        || prefs(activity).getBoolean("offered", false) || activity.isFinishing()) return;
    prefs(activity).edit().putBoolean("offered", true).apply();
    boolean dark = AppTheme.dark(activity);
    int surfaceColor = dark ? 0xFF28384B : 0xFFFFFFFF;
    int textColor = dark ? 0xFFF1F5FB : 0xFF202C3B;
    int mutedColor = dark ? 0xFFC3CFDE : 0xFF5D6C7E;
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout shell = new LinearLayout(activity);
    shell.setOrientation(LinearLayout.VERTICAL);
    shell.setPadding(dp(activity, 20), dp(activity, 22), dp(activity, 20), dp(activity, 18));
    GradientDrawable panel = round(activity, surfaceColor, 22);
    panel.setStroke(dp(activity, 1), dark ? 0xFF657D98 : 0xFFDBE3ED);
    shell.setBackground(panel);
    // The text scrolls in a weighted, zero-height area, so the button row stays visible when the
    // window height is capped.
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(false);
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(body);
    shell.addView(scroll,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    TextView title = note(activity, body, "把练脑入口留在通知栏", 20, textColor, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
    note(activity, body,
        "下拉通知栏，一点打开练习。\n静默显示，可随时关闭。", 14, mutedColor, false);
    note(activity, body,
        "每日提醒另行开启，暂不开启也能正常使用。", 12, mutedColor, false);
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    shell.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    Button later = offerButton(activity, "暂不开启",
        dark ? 0xFF354B64 : 0xFFEDF2F8, textColor);
    Button enable = offerButton(activity, "开启通知", 0xFF0866D4, 0xFFFFFFFF);
    LinearLayout.LayoutParams small =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    small.setMargins(0, 0, dp(activity, 10), 0);
    row.addView(later, small);
    row.addView(enable,
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    later.setOnClickListener(view -> dialog.dismiss());
    enable.setOnClickListener(view -> {
      dialog.dismiss();
      NotificationRecovery.enable(activity, "shortcut", () -> {});
    });
    dialog.setContentView(shell);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
      // For example, at density 2 on a 720 x 1280 px screen: width = min(700, 640) = 640 px and
      // maxHeight = min(840, 1120) = 840 px.
      int maxHeight = Math.min(dp(activity, 420), metrics.heightPixels - dp(activity, 80));
      int width = Math.min(dp(activity, 350), metrics.widthPixels - dp(activity, 40));
      int widthSpec = View.MeasureSpec.makeMeasureSpec(
          width - dp(activity, 40), View.MeasureSpec.EXACTLY);
      body.measure(widthSpec,
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      row.measure(widthSpec,
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      // Adding 40 dp covers the shell's 22 dp top and 18 dp bottom padding (the 40 dp taken from
      // the width covers its 20 dp sides). A short body gives a snug window, and a long one stops
      // at maxHeight and scrolls.
      int height = Math.min(maxHeight,
          body.getMeasuredHeight() + row.getMeasuredHeight() + dp(activity, 40));
      window.setLayout(width, height);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      WindowManager.LayoutParams params = window.getAttributes();
      params.dimAmount = dark ? 0.78f : 0.58f;
      window.setAttributes(params);
    }
  }

  /**
   * Rounds to whole pixels: 20 dp at density 2.75 gives 55.
   */
  static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  static GradientDrawable round(Context context, int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, radius));
    return drawable;
  }

  static TextView note(Activity activity, LinearLayout parent, String value,
      int size, int color, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setLineSpacing(dp(activity, 2), 1.05f);
    if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.setMargins(0, 0, 0, dp(activity, 10));
    parent.addView(view, layout);
    return view;
  }

  static Button offerButton(Activity activity, String value, int background, int color) {
    Button button = new Button(activity);
    button.setText(value);
    button.setTextSize(15);
    button.setAllCaps(false);
    button.setTextColor(color);
    button.setMinHeight(dp(activity, 50));
    button.setPadding(dp(activity, 6), dp(activity, 10), dp(activity, 6), dp(activity, 10));
    button.setBackground(round(activity, background, 14));
    return button;
  }

  /**
   * On Android 13+ without the permission, the system dialog is used on the first attempt or when
   * a rationale is due. After an earlier request with no rationale due, the app's notification
   * settings page opens instead. In every other case the settings page opens as well.
   */
  static void request(Activity activity) {
    if (!ConsentState.accepted(activity)) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      if (!prefs(activity).getBoolean("requested", false)
          || activity.shouldShowRequestPermissionRationale(
          Manifest.permission.POST_NOTIFICATIONS)) {
        prefs(activity).edit().putBoolean("requested", true).apply();
        activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 71);
      } else activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    } else activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
  }

}
