/*
 * Immutable flag parsed from the routing status JSON; the private constructor leaves fromMap as
 * the only way to make one.
 */
package taltalor.et.network;

import taltalor.api.et.network.UsbRoutingSettings;
import taltalor.util.json.JsonMap;

public class EtUsbRoutingSettings implements UsbRoutingSettings {

    private final boolean enabled;

    private EtUsbRoutingSettings(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param map the output of "show android routing status", {"enabled": true}
     */
    public static EtUsbRoutingSettings fromMap(JsonMap map) {
        // optBoolean gives false for an absent key, so a reply without "enabled" reads as off.
        return new EtUsbRoutingSettings(map.optBoolean("enabled"));
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
