/*
 * Runnable harness that plays the app's start sequence under Robolectric and prints what the
 * notifications would show. It sends the boot broadcast, then fires the alarm a chosen number of
 * times, running every started service to completion after each step. runStartedServices and
 * describe are shared with PortStatusAppTest, which uses them to step the app and read
 * notifications as text.
 */
package ru.norvolin.taltalor.portstatus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import taltalor.api.et.Port;

/**
 * Starts the app as Android would, with Robolectric as its host: delivers BOOT_COMPLETED, fires
 * the alarm that the app set -Dticks times (1 if not given), runs each service intent that the
 * app starts and prints each port's notification. Start the klishttpd at backend_url first.
 * Not a test: mvn test -Dtest=PortStatusStart
 */
@RunWith(RobolectricTestRunner.class)
public class PortStatusStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the boot broadcast first is what schedules the alarm read on the next line.
        runStartedServices(app);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Integer.getInteger reads the system property ticks, so -Dticks=3 gives three passes and
        // 0 gives none.
        for (int tick = 1; tick <= Integer.getInteger("ticks", 1); tick++) {
            // Sending the PendingIntent directly takes the place of the alarm going off;
            // runStartedServices then delivers it and runs the update.
            alarm.operation.send();
            runStartedServices(app);
            System.out.println("Tick " + tick);
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            for (Port port : Port.values()) {
                System.out.println("  Port " + port + ": "
                        + describe(app, shadowOf(manager).getNotification(port.ordinal())));
            }
        }
    }

    /**
     * Delivers the broadcasts sent so far, then runs the service intents they started, in order.
     */
    static void runStartedServices(Application app) {
        // Idling the main looper first delivers the queued broadcasts, whose receivers record the
        // service starts drained below.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Calling onHandleIntent directly runs each update on this thread, so its
            // notifications exist before the loop takes the next intent.
            Robolectric.buildService(PortStatusNotificationService.class, intent).create().get()
                    .onHandleIntent(intent);
        }
    }

    /**
     * @return "title | text | icon | opens package", or "none" for no notification
     */
    static String describe(Application app, Notification notification) {
        if (notification == null) {
            return "none";
        }
        // Fields are joined with " | "; the icon is shown by its resource entry name and the
        // content intent by its saved intent's package.
        return notification.extras.getString(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getString(Notification.EXTRA_TEXT) + " | "
                + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId())
                + " | " + (notification.contentIntent == null ? "opens nothing" : "opens "
                + shadowOf(notification.contentIntent).getSavedIntent().getPackage());
    }
}
