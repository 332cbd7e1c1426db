/*
 * Schedules a repeating broadcast to PortStatusAlarmReceiver once the device finishes booting, and
 * lets other callers run the same setup. A static flag makes setupAlarm act only on its first call
 * within the process, so repeated boot broadcasts or extra calls don't add more alarms.
 */
package ru.norvolin.taltalor.portstatus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PortStatusBootReceiver extends BroadcastReceiver {

    private static final String TAG = PortStatusBootReceiver.class.getName();

    /** Already initialized alarms flag */
    public static boolean mAlarmIsSet = false;

    /**
     * Setup interval based alarm
     * @param context the calling context
     */
    public static void setupAlarm(Context context){
        if(!mAlarmIsSet){
            Log.d(TAG, "Setup alarm");
            // The resource is multiplied by 1000 because setRepeating takes milliseconds; a value
            // of 60 gives an interval of 60000.
            Integer update_interval = context.getResources().getInteger(R.integer.update_interval) * 1000;

            Intent i = new Intent(context, PortStatusAlarmReceiver.class);
            // The fixed request code with FLAG_UPDATE_CURRENT makes a later call reuse and update
            // this PendingIntent instead of creating a second one.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 12345, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            long firstMillis = System.currentTimeMillis(); // alarm is set right away

            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake a sleeping device.
            alarm.setRepeating(AlarmManager.RTC, firstMillis, update_interval, pIntent);
            mAlarmIsSet = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Action " + intent.getAction() + " received");
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            setupAlarm(context);
        }
    }
}
