/*
 * Immutable tag value; the ID is kept even when the tag is disabled, so fromMap records both tags
 * whatever the mode.
 */
package taltalor.api.et.network;

/**
 * One VLAN tag of a port: its ID and whether the port uses it.
 */
public class VlanSettings {

    private final int vlanId;
    private final boolean enabled;

    public VlanSettings(int vlanId, boolean enabled) {
        this.vlanId = vlanId;
        this.enabled = enabled;
    }

    public int getVlanId() {
        return vlanId;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
