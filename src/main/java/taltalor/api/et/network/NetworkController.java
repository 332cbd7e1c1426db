/*
 * Contract for reading and changing port settings, USB routing, routes and DNS, with every call
 * that reaches the device declaring BackendException. Settings travel as InterfaceSettings values.
 * A port's written configuration is kept apart from the one it runs with, so getInterfaceConfig
 * can differ from getInterfaceSettings until something applies it.
 */
package taltalor.api.et.network;

import java.util.List;

import taltalor.api.et.BackendException;
import taltalor.api.et.Port;

/**
 * Reads and changes the network settings of the tester's ports.
 */
public interface NetworkController {

    /** The settings the port runs with now. */
    InterfaceSettings getInterfaceSettings(Port port) throws BackendException;

    /** The settings written for the port, applied or not. */
    InterfaceSettings getInterfaceConfig(Port port) throws BackendException;

    /** Writes all of the port's settings and applies them. */
    void setInterfaceConfig(Port port, InterfaceSettings settings) throws BackendException;

    /**
     * Each apply method takes one group out of the settings and leaves the others alone; in
     * EtNetworkControllerTest, IP, MAC, link and VLAN groups applied one after another all stay in
     * effect.
     */
    void applyIpSettings(Port port, InterfaceSettings settings) throws BackendException;

    void applyMacSettings(Port port, InterfaceSettings settings) throws BackendException;

    void applyLinkSettings(Port port, InterfaceSettings settings) throws BackendException;

    void applyVlanSettings(Port port, InterfaceSettings settings) throws BackendException;

    /** Brings the port's link up or down. */
    void setInterfaceEnabled(Port port, boolean enabled) throws BackendException;

    UsbRoutingSettings getUsbRoutingSettings() throws BackendException;

    void setUsbRoutingEnabled(boolean state) throws BackendException;

    List<IpRoute> getRoutingTable() throws BackendException;

    void setRoute(IpRoute ipRoute) throws BackendException;

    void removeRoute(IpRoute ipRoute) throws BackendException;

    DnsSettings getDnsSettings() throws BackendException;

    void setDnsSettings(DnsSettings dnsSettings) throws BackendException;

    /** Milliseconds; a negative value keeps the script's default. */
    void setScriptConnectionTimeout(int timeout);

    /** Milliseconds; a negative value keeps the script's default. */
    void setScriptReadingTimeout(int timeout);
}
