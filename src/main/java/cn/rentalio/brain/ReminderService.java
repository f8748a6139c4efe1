/*
 * Stops itself on every start command and asks not to be restarted; binding returns null.
 */
package cn.rentalio.brain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ReminderService extends Service {
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!ConsentState.accepted(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
