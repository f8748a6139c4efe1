package cn.rentalio.brain;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lets the user turn the daily reminder and the notification-bar shortcut on or off and pick the
 * reminder time. Everything it sets lives in BrainNotifications' "notifications" prefs.
 */
public class ReminderSettingsActivity extends Activity {
    private Switch daily;
    private Switch shortcut;
    private Button time;

    /** The earlier reminder's own prefs; its "enabled" flag is now only switched off. */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("reminder_settings", Context.MODE_PRIVATE);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (!ConsentState.accepted(this)) { finish(); return; }
        AppTheme.apply(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 8, 16, 0);
        root.setBackgroundColor(AppTheme.background(this));
        LinearLayout bar = new LinearLayout(this);
        Button back = new Button(this); back.setText("返回");
        back.setOnClickListener(v -> finish()); bar.addView(back);
        TextView title = new TextView(this); title.setText("提醒设置");
        title.setTextSize(20); title.setTextColor(AppTheme.text(this));
        title.setGravity(Gravity.CENTER); bar.addView(title,
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        root.addView(bar);
        daily = toggle(root, "每日练脑提醒", "daily");
        time = new Button(this);
        time.setOnClickListener(v -> new TimePickerDialog(this, (picker, hour, minute) -> {
            BrainNotifications.prefs(this).edit().putInt("hour", hour)
                .putInt("minute", minute).commit();
            BrainNotifications.schedule(this);
            show();
        }, BrainNotifications.prefs(this).getInt("hour", 19),
            BrainNotifications.prefs(this).getInt("minute", 0), true).show());
        root.addView(time);
        shortcut = toggle(root, "通知栏入口", "shortcut");
        Button now = new Button(this); now.setText("现在发送一条提醒");
        now.setOnClickListener(v -> {
            if (!BrainNotifications.postReminder(this, true)) {
                Toast.makeText(this, "无法发送提醒，请检查通知权限", Toast.LENGTH_LONG).show();
            }
        });
        root.addView(now);
        setContentView(root);
        AppTheme.padForBars(root);
    }

    /**
     * On goes through NotificationRecovery.enable, which shows the xiaomi disclosure and asks for
     * the permission where needed. Off stores false and syncs.
     */
    private Switch toggle(LinearLayout root, String label, String key) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setTextSize(16);
        view.setTextColor(AppTheme.text(this));
        // A click listener, unlike a change listener, does not fire when show() sets the state.
        view.setOnClickListener(v -> {
            if (view.isChecked()) {
                NotificationRecovery.enable(this, key, this::show);
            } else {
                BrainNotifications.prefs(this).edit().putBoolean(key, false).commit();
                BrainNotifications.sync(this);
                show();
            }
        });
        root.addView(view);
        return view;
    }

    /** Shows the stored state each time the screen comes to the front, the first time too. */
    @Override protected void onResume() {
        super.onResume();
        show();
    }

    private void show() {
        if (!ConsentState.accepted(this)) { finish(); return; }
        SharedPreferences state = BrainNotifications.prefs(this);
        daily.setChecked(state.getBoolean("daily", false));
        shortcut.setChecked(state.getBoolean("shortcut", false));
        time.setText(String.format("提醒时间 %02d:%02d", state.getInt("hour", 19),
            state.getInt("minute", 0)));
    }
}
