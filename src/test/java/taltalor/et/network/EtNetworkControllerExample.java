/*
 * Command-line walk through the public API against a running klishttpd, printing port A after each
 * change. The settings for applyIpSettings come from JSON through EtInterfaceSettings.fromMap, the
 * same path the device's replies take.
 */
package taltalor.et.network;

import java.net.URL;

import taltalor.api.et.Port;
import taltalor.api.et.network.InterfaceSettings;
import taltalor.api.et.network.NetworkController;
import taltalor.et.klish.KlishttpdURLConnection;
import taltalor.util.json.JsonMap;

/**
 * The library as another app on the device uses it: reads port A's settings, gives it a static
 * address and applies it, reads them back, brings the port up and starts USB routing.
 * Argument: the klishttpd URL, http://127.0.0.1:8180/ if not given.
 */
public class EtNetworkControllerExample {

    public static void main(String[] args) throws Exception {
        // The URL comes from the first argument when one is given.
        URL url = new URL(args.length > 0 ? args[0] : "http://127.0.0.1:8180/");
        NetworkController controller = new EtNetworkController(new KlishttpdURLConnection(url));

        print("Port A now", controller.getInterfaceSettings(Port.A));
        // Only the IP group is read from this value; its missing keys leave the MAC, link and VLAN
        // fields null or false.
        controller.applyIpSettings(Port.A, EtInterfaceSettings.fromMap(new JsonMap(
                "{\"dhcp\": false, \"ip\": \"192.0.2.10\", \"mask\": \"255.255.255.0\", "
                        + "\"gateway\": \"192.0.2.1\"}")));
        print("Port A after applyIpSettings", controller.getInterfaceSettings(Port.A));
        controller.setInterfaceEnabled(Port.A, true);
        print("Port A after setInterfaceEnabled", controller.getInterfaceSettings(Port.A));
        controller.setUsbRoutingEnabled(true);
        System.out.println("USB routing enabled: " + controller.getUsbRoutingSettings().isEnabled());
    }

    private static void print(String title, InterfaceSettings settings) {
        // The address shows as dotted text, a slash and the mask's bit count, or "none" when the
        // port has no address and mask pair.
        System.out.println(title + ": link " + (settings.isLinkUp() ? "up" : "down")
                + ", DHCP " + (settings.isDhcpEnabled() ? "on" : "off") + ", address "
                + (settings.getIpNetworkAddress() == null ? "none"
                : settings.getIpNetworkAddress().getIpAddress().getHostAddress() + "/"
                + settings.getIpNetworkAddress().getIpMaskBitCount()));
    }
}
