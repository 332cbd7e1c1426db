/*
 * Turns a power-state broadcast into a visibility request for the port notifications: any state
 * other than ENABLED asks PortStatusNotificationService to hide them, and ENABLED asks it to show
 * them again.
 */
package ru.norvolin.taltalor.portstatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerStatusReceiver extends BroadcastReceiver {

    /**
     * Senders pass the ordinal of a constant, so the order of these constants must match theirs.
     */
    public static enum PowerStatusActionEnum {
        ENABLED,
        DISABLED,
        ENABLING,
        DISABLING,
        UNDEFINED,
        ERROR,
        GRACEFULLY_DISABLED,
        UNGRACEFULLY_DISABLED
    }

    private static final String PARAM_STAT = "status";
    private static final String TAG = PowerStatusReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        int ind = intent.getIntExtra(PARAM_STAT, -1);
        // A missing extra yields -1 and the broadcast is ignored.
        if(ind == -1) return;

        // With 0 this is ENABLED and notifications are shown; with 2 it is ENABLING and they are
        // hidden.
        PowerStatusActionEnum powerStatus = PowerStatusActionEnum.values()[ind];

        Log.d(TAG, "Received power state: " + powerStatus);

        hideNotifications(context, powerStatus != PowerStatusActionEnum.ENABLED);
    }

    private void hideNotifications(Context context, boolean isHidden) {
        Intent intent = new Intent(context, PortStatusNotificationService.class);
        intent.setAction(PortStatusNotificationService.UPDATE_NOTIFICATIONS_VISIBILITY);
        intent.putExtra(PortStatusNotificationService.HIDE_NOTIFICATIONS, isHidden);
        Log.d(TAG, "Update notification visibility. isHidden: " + isHidden);
        // The service stores the flag and refreshes at once.
        context.startService(intent);
    }
}
