/*
 * Handles notification broadcasts: a hide action turns the shortcut notification off, and every
 * other action first requires consent and authorization, then either posts and reschedules the
 * reminder or re-syncs notifications.
 */
package cn.rentalio.brain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Hiding runs before any consent check: it stores the shortcut as off, cancels it, and
        // re-syncs only when NotificationRecovery.xiaomi is true.
        if (BrainNotifications.HIDE.equals(action)) {
            BrainNotifications.prefs(context).edit().putBoolean("shortcut", false).apply();
            BrainNotifications.manager(context).cancel(BrainNotifications.SHORTCUT_ID);
            if (NotificationRecovery.xiaomi(context)) BrainNotifications.sync(context);
            return;
        }
        // Without consent or authorization, all notifications are cancelled instead.
        if (!ConsentState.accepted(context) || !NotificationRecovery.authorized(context)) {
            BrainNotifications.cancel(context);
            return;
        }
        if (BrainNotifications.REMIND.equals(action)) {
            BrainNotifications.postReminder(context, false);
            BrainNotifications.schedule(context);
            NotificationRecovery.reconcile(context);
        } else {
            BrainNotifications.sync(context);
        }
    }
}
