/*
 * Keeps two ongoing status-bar notifications, one per test port, in step with the backend. Intents
 * are handled one at a time on the IntentService worker thread: one action refreshes directly, and
 * the other first stores a static hide flag and then refreshes. Each refresh opens one klish
 * connection to the backend_url resource, asks for the tests running in each direction and for the
 * port's interface settings, and posts a notification whose id is the port's ordinal, so each
 * refresh replaces the last. While the hide flag is set, both notifications are cancelled and the
 * backend is not contacted.
 */
package ru.norvolin.taltalor.portstatus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import taltalor.api.et.BackendException;
import taltalor.api.et.Port;
import taltalor.api.et.network.InterfaceSettings;
import taltalor.api.et.network.NetworkAddress;
import taltalor.api.et.network.NetworkController;
import taltalor.et.klish.KlishttpdURLConnection;
import taltalor.et.network.EtNetworkController;
import taltalor.et.test.network.EtRunningTests;

public class PortStatusNotificationService extends IntentService {

    public static final String UPDATE_STATUS_ACTION = "update_status";
    public static final String UPDATE_NOTIFICATIONS_VISIBILITY = "update_noti_visibility";
    /**
     * Both timeouts go to the network controller, which applies them only to its
     * interface-settings query.
     */
    private static final int SCRIPT_CONNECTION_TIMEOUT = 500;
    private static final int SCRIPT_READING_TIMEOUT = 2000;
    private static final String SERVICE_WORKER_THREAD_NAME = "PortStatusNotificationServiceWorker";
    /**
     * Key of the boolean extra read in onHandleIntent; true hides the notifications.
     */
    public static final String HIDE_NOTIFICATIONS = "enabled";
    /**
     * Static, so the choice lasts across intents and service instances in the same process; it
     * starts as false, which means notifications are shown.
     */
    private static boolean mHideNotifications = false;

    private static final String packagePrefix = "ru.norvolin.taltalor";
    private static final String TAG = PortStatusNotificationService.class.getName();

    /**
     * Returns the name of the package that correspond to running test
     * @param status running test status name
     * @return the name of the package
     */
    private static String getAppPackageNameByStatus(String status) {
        String appName;

        // Input is trimmed, so surrounding spaces don't matter. Unknown names, including the
        // no_test text, return null, and the notification then has no tap action. "frameloss"
        // gives "ru.norvolin.taltalor.rfc2544app".
        switch (status.trim()) {
            case "latency":
            case "frameloss":
            case "backtoback":
            case "throughput":
                appName = "rfc2544app";
                break;
            case "bert":
                appName = "bert";
                break;
            case "lb1":
            case "lb2":
            case "lb3":
            case "lb4":
                appName = "loopback";
                break;
            case "vct":
                appName = "CableTest";
                break;
            case "transit":
                appName = "passthroughapp";
                break;
            case "gen":
                appName = "trafgen";
                break;
            case "y1564":
                appName = "y1564app";
                break;
            case "pj":
                appName = "jitter";
                break;
            default:
                return null;
        }

        return packagePrefix + "." + appName;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public PortStatusNotificationService(String name) {
        super(name);
        Log.d(TAG, "Instantiating");
    }

    /**
     * The system creates services through a public no-argument constructor.
     */
    public PortStatusNotificationService() {
        this(SERVICE_WORKER_THREAD_NAME);
    }

    /**
     * Updates Port A and B statuses
     */
    private void updatePortStatus() {
        // A malformed value throws MalformedURLException in the try below, which ends the refresh
        // with nothing posted.
        final String backendUrlString = getResources().getString(R.string.backend_url);
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(mHideNotifications) {
            // Clear notifications
            notificationManager.cancel(Port.A.ordinal());
            notificationManager.cancel(Port.B.ordinal());
        } else
        try {
            URL backendUrl = new URL(backendUrlString);
            // One connection serves both the running-test query and the network controller, for
            // both ports.
            KlishttpdURLConnection klishttpdURLConnection = new KlishttpdURLConnection(backendUrl);
            EtRunningTests runningTests = new EtRunningTests(klishttpdURLConnection);
            NetworkController networkController =
                    new EtNetworkController(klishttpdURLConnection);
            networkController.setScriptConnectionTimeout(SCRIPT_CONNECTION_TIMEOUT);
            networkController.setScriptReadingTimeout(SCRIPT_READING_TIMEOUT);

            // Port B is handled first; because any caught exception leaves the loop, a failure on
            // B means A's notification is not refreshed this time.
            for (Port port: new Port[]{Port.B, Port.A}) {
                // Upper-cased port name, used only in log messages.
                String portName = port.toLowercaseString().toUpperCase();
                int iconId;
                // Header and body start as the no_info text and stay that way when the backend
                // returns nothing for this port.
                String notificationHeader = getResources().getString(R.string.no_info);
                String notificationBody = notificationHeader;
                String appPackageName = null;

                Map<EtRunningTests.Direction, String> tests;

                tests = runningTests.getRunningTests(port);
                if(tests == null) {
                    Log.e(TAG, "Can't retrieve running tests on port " + portName);
                } else {
                    String txTest = tests.get(EtRunningTests.Direction.TX);
                    switch (txTest) {
                        // The backend reports an idle direction as " none" with a leading space;
                        // that text is shown as the localized no_test string.
                        case " none":
                            txTest = getResources().getString(R.string.no_test);
                            break;
                        default:
                            break;
                    }
                    // The TX test chooses the tap target; RX is used only when TX gives no
                    // package, so TX none with RX bert opens the bert app.
                    appPackageName = getAppPackageNameByStatus(txTest);
                    String rxTest = tests.get(EtRunningTests.Direction.RX);
                    switch (rxTest) {
                        case " none":
                            rxTest = getResources().getString(R.string.no_test);
                            break;
                        default:
                            break;
                    }
                    if(appPackageName == null) {
                        appPackageName = getAppPackageNameByStatus(rxTest);
                    }
                    // Gives e.g. "<tx_port>: gen <rx_port>: lb1", with the two labels taken from
                    // resources.
                    notificationHeader = String.format("%s: %s %s: %s",
                            getResources().getString(R.string.tx_port), txTest,
                            getResources().getString(R.string.rx_port), rxTest);

                    // The body goes back to no_info and is replaced only if an IP address is read
                    // below.
                    notificationBody = getResources().getString(R.string.no_info);
                }

                InterfaceSettings interfaceSettings = networkController.getInterfaceSettings(port);
                // The down icon is the default and stays when settings cannot be read.
                iconId = port == Port.A?R.mipmap.port_a_down:R.mipmap.port_b_down;
                if(interfaceSettings == null) {
                    Log.e(TAG, "Can't retrieve interface settings on port " + portName);
                } else {
                    NetworkAddress networkAddress = interfaceSettings.getIpNetworkAddress();
                    if (networkAddress == null) {
                        Log.e(TAG, "Network address is null on port " + portName);
                    } else {
                        String ipAddress = networkAddress.getIpAddress().getHostAddress();
                        String ipMaskBitCount = String.valueOf(networkAddress.getIpMaskBitCount());
                        String linkSpeed;
                        if (interfaceSettings.getLinkSpeed() == null) {
                            linkSpeed = getResources().getString(R.string.uknown);
                        } else {
                            linkSpeed = interfaceSettings.getLinkSpeed().toString();
                        }
                        notificationBody = String.format("%s/%s - %s",
                                ipAddress, ipMaskBitCount, linkSpeed);
                    }

                    // The link state chooses the up or down icon for this port, even when the
                    // address was missing.
                    switch (port) {
                        case A:
                            if (interfaceSettings.isLinkUp()) {
                                iconId = R.mipmap.port_a_up;
                            } else {
                                iconId = R.mipmap.port_a_down;
                            }
                            break;
                        case B:
                            if (interfaceSettings.isLinkUp()) {
                                iconId = R.mipmap.port_b_up;
                            } else {
                                iconId = R.mipmap.port_b_down;
                            }
                            break;
                    }
                    Log.d(TAG, "Port " + portName + " state " +
                            (interfaceSettings.isLinkUp() ? "UP" : "DOWN"));
                }

                Notification.Builder notificationBuilder = new Notification.Builder(this);
                notificationBuilder.setSmallIcon(iconId);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        iconId));
                notificationBuilder.setContentTitle(notificationHeader);
                notificationBuilder.setContentText(notificationBody);
                // Ongoing notifications cannot be swiped away by the user.
                notificationBuilder.setOngoing(true);

                if (appPackageName != null) {
                    PackageManager pm = getApplicationContext().getPackageManager();
                    // Returns null when the package is not installed or has no launcher activity;
                    // the notification then has no tap action.
                    Intent launchIntent = pm.getLaunchIntentForPackage(appPackageName);
                    if(launchIntent != null) {
                        // Both ports use request code 0 and no flags; launch intents for different
                        // packages differ in component, so each gets its own PendingIntent, while
                        // the same package yields the same one.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                                launchIntent, 0);
                        notificationBuilder.setContentIntent(pendingIntent);
                    }
                }
                // The id is the port ordinal, matching the cancel calls above.
                notificationManager.notify(port.ordinal(), notificationBuilder.build());
            }
        } catch (MalformedURLException | IllegalArgumentException | BackendException e) {
            Log.e(TAG, "Exception occured: " + e.getMessage());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent action: " + intent.getAction());

        String action = intent.getAction();

        // The visibility action stores the flag before refreshing, so the same call cancels or
        // restores the notifications at once.
        switch (action) {
            case UPDATE_STATUS_ACTION:
                updatePortStatus();
                break;
            case UPDATE_NOTIFICATIONS_VISIBILITY:
                // A missing extra counts as false, which shows the notifications.
                mHideNotifications = intent.getBooleanExtra(HIDE_NOTIFICATIONS, false);
                updatePortStatus();
                break;
            default:
                Log.d(TAG, "Unknown action");
        }
    }
}
