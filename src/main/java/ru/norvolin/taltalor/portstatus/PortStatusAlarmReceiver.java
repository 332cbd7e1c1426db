/*
 * Turns each firing of the status alarm into a start request for PortStatusNotificationService,
 * naming the service explicitly and tagging the intent with UPDATE_STATUS_ACTION. The incoming
 * intent is not read, so any broadcast addressed to this receiver triggers an update.
 */
package ru.norvolin.taltalor.portstatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the repeating alarm that PortStatusBootReceiver sets and has the service update the
 * port status notifications.
 */
public class PortStatusAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = PortStatusAlarmReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Alarm received");
        Intent serviceIntent = new Intent(context, PortStatusNotificationService.class);
        serviceIntent.setAction(PortStatusNotificationService.UPDATE_STATUS_ACTION);
        context.startService(serviceIntent);
    }
}
