/*
 * Parses the JSON object the CLI prints for a port into an InterfaceSettings value and serves it
 * back through plain getters. fromMap is the only place fields are filled: booleans default to
 * false, and absent strings, addresses, MAC and VLAN tags default to null. toAddress and toBytes
 * turn dotted or colon-separated text into checked byte arrays and refuse malformed text with
 * KlishttpdUnmarshallException.
 */
package taltalor.et.network;

import org.json.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

import taltalor.api.et.network.InterfaceSettings;
import taltalor.api.et.network.NetworkAddress;
import taltalor.api.et.network.VlanSettings;
import taltalor.et.klish.KlishttpdUnmarshallException;
import taltalor.util.json.JsonMap;

/**
 * No constructor is declared, so the implicit public one makes an instance with every value false
 * or null; the tests subclass it to supply a single getter.
 */
public class EtInterfaceSettings implements InterfaceSettings {

    private boolean linkUp;
    private boolean dhcpEnabled;
    private NetworkAddress ipNetworkAddress;
    private InetAddress defaultRoute;
    private byte[] macAddress;
    private boolean autonegotiationEnabled;
    private String linkSpeed;
    private String autonegotiationParams;
    private VlanSettings customerVlanSettings;
    private VlanSettings serviceVlanSettings;

    /**
     * Reads the settings JSON that the CLI prints for a port. An absent key gives null or false.
     * @throws KlishttpdUnmarshallException an address or MAC that can't be read
     */
    public static EtInterfaceSettings fromMap(JsonMap map) throws KlishttpdUnmarshallException {
        EtInterfaceSettings settings = new EtInterfaceSettings();
        settings.linkUp = map.optBoolean("link");
        settings.dhcpEnabled = map.optBoolean("dhcp");
        // optString with a null fallback gives null for an absent key, and toAddress passes that
        // through as null.
        InetAddress ip = toAddress(map.optString("ip", null));
        InetAddress mask = toAddress(map.optString("mask", null));
        // The address needs both parts; ip without mask, or mask without ip, leaves
        // ipNetworkAddress null.
        if (ip != null && mask != null) {
            settings.ipNetworkAddress = new NetworkAddress(ip, mask);
        }
        settings.defaultRoute = toAddress(map.optString("gateway", null));
        String mac = map.optString("mac", null);
        if (mac != null) {
            // Six hex parts, so "00:11:22:33:44:55" becomes the bytes 0x00, 0x11, 0x22, 0x33, 0x44
            // and 0x55.
            settings.macAddress = toBytes(mac, ":", 16, 6);
        }
        settings.autonegotiationEnabled = map.optBoolean("autoneg");
        settings.linkSpeed = map.optString("speed", null);
        settings.autonegotiationParams = map.optString("advertise", null);
        JSONObject vlan = map.optJSONObject("vlan");
        if (vlan != null) {
            // q-in-q tags with both, single with the customer VLAN only, off with neither.
            String mode = vlan.optString("mode", "off");
            settings.customerVlanSettings = new VlanSettings(vlan.optInt("customer"),
                    mode.equals("q-in-q") || mode.equals("single"));
            settings.serviceVlanSettings = new VlanSettings(vlan.optInt("service"),
                    mode.equals("q-in-q"));
        }
        return settings;
    }

    private static InetAddress toAddress(String text) throws KlishttpdUnmarshallException {
        if (text == null) {
            return null;
        }
        try {
            return InetAddress.getByAddress(toBytes(text, "\\.", 10, 4));
        } catch (UnknownHostException e) {
            throw new KlishttpdUnmarshallException(e.getMessage());
        }
    }

    /**
     * Splits "192.0.2.1" or "00:11:22:33:44:55" into its bytes, each 0 to 255.
     */
    private static byte[] toBytes(String text, String separator, int radix, int count)
            throws KlishttpdUnmarshallException {
        // The -1 limit keeps trailing empty parts, so "255.255.255.0." splits into five parts and
        // is refused; without it the trailing empty part would be dropped and the text would pass.
        String[] parts = text.split(separator, -1);
        if (parts.length != count) {
            throw new KlishttpdUnmarshallException("Can't read " + text);
        }
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            int value;
            try {
                value = Integer.parseInt(parts[i], radix);
            } catch (NumberFormatException e) {
                // A part that doesn't parse, an empty one included, is marked -1 so the range
                // check below refuses it with the same message.
                value = -1;
            }
            if (value < 0 || value > 255) {
                throw new KlishttpdUnmarshallException("Can't read " + text);
            }
            // The cast keeps the low eight bits, so 255 is stored as -1 in Java's signed byte.
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    @Override
    public boolean isLinkUp() {
        return linkUp;
    }

    @Override
    public boolean isDhcpEnabled() {
        return dhcpEnabled;
    }

    @Override
    public NetworkAddress getIpNetworkAddress() {
        return ipNetworkAddress;
    }

    @Override
    public InetAddress getDefaultRoute() {
        return defaultRoute;
    }

    @Override
    public byte[] getMacAddress() {
        return macAddress;
    }

    @Override
    public boolean isAutonegotiationEnabled() {
        return autonegotiationEnabled;
    }

    @Override
    public String getLinkSpeed() {
        return linkSpeed;
    }

    @Override
    public String getAutonegotiationParams() {
        return autonegotiationParams;
    }

    @Override
    public VlanSettings getCustomerVlanSettings() {
        return customerVlanSettings;
    }

    @Override
    public VlanSettings getServiceVlanSettings() {
        return serviceVlanSettings;
    }
}
