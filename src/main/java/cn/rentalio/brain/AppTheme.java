/*
 * Resolves a light, dark or system appearance from a stored preference and applies the matching
 * colors to an activity's window, bars and content view. Every color getter rereads the preference
 * through dark, so calling set and then apply takes effect without a restart. padForBars keeps a
 * root view's content clear of the system bars on edge-to-edge windows.
 */
package cn.rentalio.brain;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

final class AppTheme {
  static String preference(Context context) {
    return context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        .getString("mode", "system");
  }

  static boolean systemDark(Context context) {
    return (context.getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
  }

  static boolean dark(Context context) {
    String mode = preference(context);
    // && binds tighter than ||, so this reads: 'dark', or 'system' while the device is in night
    // mode; 'light' or any other stored value gives light.
    return "dark".equals(mode) || "system".equals(mode) && systemDark(context);
  }

  /**
   * Unknown modes are ignored and an unchanged mode skips the write; apply() saves in the
   * background, but later reads through SharedPreferences see the new value at once.
   */
  static void set(Context context, String mode) {
    if (!("system".equals(mode) || "light".equals(mode) || "dark".equals(mode))) return;
    if (!mode.equals(preference(context))) {
      context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
          .edit().putString("mode", mode).apply();
    }
  }

  static int background(Context context) {
    return dark(context) ? 0xFF111B25 : 0xFFEAF3F9;
  }

  static int surface(Context context) {
    return dark(context) ? 0xFF243747 : 0xFFFFFDF5;
  }

  static int text(Context context) {
    return dark(context) ? 0xFFE4EDF5 : 0xFF244E6E;
  }

  static int line(Context context) {
    return dark(context) ? 0xFF526C80 : 0xFFC9DCEA;
  }

  static void apply(Activity activity) {
    int color = background(activity);
    activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
    activity.getWindow().setStatusBarColor(color);
    activity.getWindow().setNavigationBarColor(color);
    View decor = activity.getWindow().getDecorView();
    // Both light-bar flags are cleared first so that switching to dark removes them. They are set
    // again only in light mode, giving dark bar icons on the light background.
    int flags = decor.getSystemUiVisibility()
        & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    if (!dark(activity)) {
      flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    }
    decor.setSystemUiVisibility(flags);
    View content = activity.findViewById(android.R.id.content);
    if (content != null) content.setBackgroundColor(color);
  }

  /**
   * From API 35 the window is drawn edge to edge, so root adds the bar and cutout insets to the
   * padding it has now, keeping its content out from under them. Returning CONSUMED stops child
   * views from applying the insets again. Called once root is the content view, so the listener
   * also runs for the first layout.
   */
  static void padForBars(View root) {
    // The starting padding is captured once, so each inset pass adds to it rather than to the
    // padding left by an earlier pass.
    int left = root.getPaddingLeft(), top = root.getPaddingTop();
    int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      root.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
        return WindowInsets.CONSUMED;
      });
    }
    root.requestApplyInsets();
  }
}
