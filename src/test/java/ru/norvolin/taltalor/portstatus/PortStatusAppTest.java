/*
 * Robolectric tests that drive the app through its broadcasts and check what it posts. Each test
 * resets the boot flag and sets up a KlishttpdStandIn on backend_url's port, plus a klish
 * connection to it. updateStatus and sendPowerStatus send a broadcast and then run every service
 * it started, so notifications are in place when they return. shown reads the notification posted
 * under a port's ordinal and formats it with describe.
 */
package ru.norvolin.taltalor.portstatus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norvolin.taltalor.portstatus.PortStatusStart.describe;
import static ru.norvolin.taltalor.portstatus.PortStatusStart.runStartedServices;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URL;

import klishttpd.KlishttpdStandIn;
import taltalor.api.et.Port;
import taltalor.et.klish.KlishttpdURLConnection;

@RunWith(RobolectricTestRunner.class)
public class PortStatusAppTest {

    private Application app;
    private KlishttpdStandIn standIn;
    private KlishttpdURLConnection klishCon;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The flag outlives the test's application, as it outlives a process's receivers.
        PortStatusBootReceiver.mAlarmIsSet = false;
        URL backendUrl = new URL(app.getString(R.string.backend_url));
        // Port A is given a TX test and port B an RX test, which the expected titles below show as
        // latency and bert.
        standIn = new KlishttpdStandIn(backendUrl.getPort(), "a:tx=latency", "b:rx=bert");
        klishCon = new KlishttpdURLConnection(backendUrl);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private String shown(Port port) {
        // Notification IDs follow Port.ordinal(): 0 for A and 1 for B.
        return describe(app, notifications().getNotification(port.ordinal()));
    }

    private void updateStatus() {
        // An explicit broadcast to the alarm receiver does what the alarm would, without waiting
        // for it.
        app.sendBroadcast(new Intent(app, PortStatusAlarmReceiver.class));
        runStartedServices(app);
    }

    private void sendPowerStatus(PowerStatusReceiver.PowerStatusActionEnum status) {
        // The status goes as the enum's ordinal in the int extra "status".
        app.sendBroadcast(new Intent(app, PowerStatusReceiver.class).putExtra("status", status.ordinal()));
        runStartedServices(app);
    }

    @Test
    public void bootSetsRepeatingAlarmOnce() {
        // Two boot broadcasts must still leave one alarm, repeating every 60000 ms and aimed at
        // PortStatusAlarmReceiver; this relies on mAlarmIsSet starting false.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(60000, alarm.interval);
        assertEquals(new ComponentName(app, PortStatusAlarmReceiver.class),
                shadowOf(alarm.operation).getSavedIntent().getComponent());
    }

    @Test
    public void alarmStartsStatusUpdate() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        // Sending the alarm's PendingIntent and idling the looper delivers it; the started service
        // is only inspected, not run.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PortStatusNotificationService.UPDATE_STATUS_ACTION, started.getAction());
        assertEquals(new ComponentName(app, PortStatusNotificationService.class), started.getComponent());
    }

    @Test
    public void showsEachPortsStatus() throws Exception {
        ComponentName testApp = new ComponentName("ru.norvolin.taltalor.rfc2544app", "Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(testApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(testApp, launcher);
        klishCon.getScriptBuilder().enter("configure terminal").enter("port a")
                .append("dhcp disable").append("ip addr 192.0.2.10").append("ip mask 255.255.255.0")
                .append("speed 1000").append("apply").execute();
        klishCon.prepareScript("port a state up").execute();

        updateStatus();
        // The double space after "TX:" comes from EtRunningTests keeping the space after the
        // colon; /24 is the mask's bit count, and the launcher activity registered above supplies
        // the package the notification opens.
        assertEquals("TX:  latency RX: no test | 192.0.2.10/24 - 1000 | port_a_up"
                + " | opens ru.norvolin.taltalor.rfc2544app", shown(Port.A));
        // Port B, left unconfigured, shows no info, a down icon and no content intent.
        assertEquals("TX: no test RX:  bert | no info | port_b_down | opens nothing", shown(Port.B));
    }

    @Test
    public void powerOffHidesAndPowerOnShows() {
        updateStatus();
        sendPowerStatus(PowerStatusReceiver.PowerStatusActionEnum.DISABLED);
        // DISABLED removes both notifications and ENABLED posts both again.
        assertEquals(0, notifications().size());
        sendPowerStatus(PowerStatusReceiver.PowerStatusActionEnum.ENABLED);
        assertEquals(2, notifications().size());
    }

    @Test
    public void portWithAddressButNoSpeedShowsUnknown() throws Exception {
        klishCon.getScriptBuilder().enter("configure terminal").enter("port b")
                .append("dhcp disable").append("ip addr 198.51.100.7").append("ip mask 255.255.0.0")
                .append("apply").execute();
        updateStatus();
        assertTrue(shown(Port.B), shown(Port.B).startsWith("TX: no test RX:  bert | 198.51.100.7/16 - unknown"));
    }

    @Test
    public void silentDeviceLeavesNotificationsAsTheyWere() {
        updateStatus();
        String shownBefore = shown(Port.A);
        // With the backend stopped the update fails, and the notifications must stay as the
        // earlier update left them.
        standIn.stop();
        updateStatus();
        assertEquals(shownBefore, shown(Port.A));
        assertEquals(2, notifications().size());
    }

    @Test
    public void powerBroadcastWithoutStatusIsIgnored() {
        // An intent with no status extra must start no service.
        app.sendBroadcast(new Intent(app, PowerStatusReceiver.class));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
