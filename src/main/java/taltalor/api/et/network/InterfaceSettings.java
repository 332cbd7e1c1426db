/*
 * Read-only view of one port's settings, used both for what NetworkController reports and for what
 * it is asked to write; EtInterfaceSettings builds it from CLI JSON.
 */
package taltalor.api.et.network;

import java.net.InetAddress;

/**
 * A port's network settings. A value the device doesn't have is null.
 */
public interface InterfaceSettings {

    boolean isLinkUp();

    boolean isDhcpEnabled();

    NetworkAddress getIpNetworkAddress();

    InetAddress getDefaultRoute();

    byte[] getMacAddress();

    boolean isAutonegotiationEnabled();

    String getLinkSpeed();

    String getAutonegotiationParams();

    VlanSettings getCustomerVlanSettings();

    VlanSettings getServiceVlanSettings();
}
