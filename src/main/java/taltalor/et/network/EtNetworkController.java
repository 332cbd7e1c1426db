/*
 * Each operation builds one script for a port, naming the port by its lowercased enum name, runs
 * it over the shared connection and, for reads, parses the JSON result into a settings object.
 * Writes are split into per-area send methods for IP, MAC, link and VLAN, each of which enters the
 * port's configuration context and runs as a separate script; the public setters pair one or more
 * sends with a final apply script. Timeouts set on the controller reach only the show-port query.
 */
package taltalor.et.network;

import java.util.ArrayList;
import java.util.List;

import taltalor.api.et.BackendException;
import taltalor.api.et.Port;
import taltalor.api.et.network.DnsSettings;
import taltalor.api.et.network.InterfaceSettings;
import taltalor.api.et.network.IpRoute;
import taltalor.api.et.network.NetworkController;
import taltalor.api.et.network.UsbRoutingSettings;
import taltalor.api.et.network.VlanSettings;
import taltalor.et.EtBackendException;
import taltalor.et.klish.KlishttpdScript;
import taltalor.et.klish.KlishttpdScriptBuilder;
import taltalor.et.klish.KlishttpdScriptError;
import taltalor.et.klish.KlishttpdScriptExecutionException;
import taltalor.et.klish.KlishttpdURLConnection;
import taltalor.et.klish.KlishttpdUnmarshallException;
import taltalor.util.json.JsonMap;

/**
 * Turns NetworkController calls into klish CLI scripts sent over one KlishttpdURLConnection.
 * Backend failures come out as EtBackendException.
 */
public class EtNetworkController implements NetworkController {

    /**
     * The one connection used by every call of this controller.
     */
    private KlishttpdURLConnection klishCon;

    /**
     * -1 means unset; any negative value leaves the script's own default timeout in place.
     */
    private int connectionTimeout;
    private int readingTimeout;

    public EtNetworkController(KlishttpdURLConnection klishCon) {
        this.klishCon = klishCon;
        connectionTimeout = -1;
        readingTimeout = -1;
    }

    @Override
    public InterfaceSettings getInterfaceSettings(Port port) throws BackendException {
        JsonMap ifaceSettings;
        KlishttpdScript settingsScript;
        try {
            // Port.A gives the command "show port a config".
            settingsScript = klishCon.prepareScript("show port %s config", port.name().toLowerCase());
            // Only this method applies the stored timeouts; zero counts as set and is passed on.
            if(connectionTimeout >= 0) {
                settingsScript.setConnectionTimeout(connectionTimeout);
            }
            if(readingTimeout >= 0) {
                settingsScript.setReadingTimeout(readingTimeout);
            }
            // Each of the three klish failure kinds is rewrapped as EtBackendException.
            ifaceSettings = settingsScript.execute().getResultMap();
            return EtInterfaceSettings.fromMap(ifaceSettings);
        } catch (KlishttpdScriptExecutionException e) {
            throw new EtBackendException(e);
        } catch (KlishttpdUnmarshallException e) {
            throw new EtBackendException(e);
        } catch(KlishttpdScriptError err) {
            throw new EtBackendException(err);
        }
    }

    @Override
    public InterfaceSettings getInterfaceConfig(Port port) throws BackendException {
        // Reads the settings from inside the port configuration context.
        try {
            // Runs "configure terminal", then "port b" for Port.B, then "show"; no stored timeouts
            // are applied here.
            JsonMap linkSettings = klishCon.getScriptBuilder()
                    .enter("configure terminal")
                    .enter("port %s", port.name().toLowerCase())
                    .append("show")
                    .execute().getResultMap();

            return EtInterfaceSettings.fromMap(linkSettings);
        } catch (KlishttpdScriptError klishttpdScriptError) {
            throw new EtBackendException(klishttpdScriptError);
        } catch (KlishttpdScriptExecutionException e) {
            throw new EtBackendException(e);
        } catch (KlishttpdUnmarshallException e) {
            throw new EtBackendException(e);
        }
    }

    @Override
    public void setInterfaceConfig(Port port, InterfaceSettings settings) throws BackendException {
        // Order is IP, MAC, link, VLAN, then apply; each is its own script, so if one throws, the
        // later sends and the apply are skipped while earlier sends have already run.
        sendIpSettings(port, settings);
        sendMacSettings(port, settings);
        sendLinkSettings(port, settings);
        sendVlanSettings(port, settings);
        sendApply(port);
    }

    @Override
    public void applyIpSettings(Port port, InterfaceSettings settings) throws BackendException {
        // Each apply method pairs one send with the apply script.
        sendIpSettings(port, settings);
        sendApply(port);
    }

    protected void sendIpSettings(Port port, InterfaceSettings settings) throws BackendException {
        KlishttpdScriptBuilder builder = klishCon.getScriptBuilder();
        builder = builder.enter("configure terminal");
        builder = builder.enter("port %s", port.name().toLowerCase());
        // With DHCP on, only "dhcp enable" is sent and the static address, mask and gateway are
        // not read.
        if(settings.isDhcpEnabled()) {
            builder.append("dhcp enable");
        } else {
            builder.append("dhcp disable");
            builder.append("ip addr %s", settings.getIpNetworkAddress().getIpAddress().getHostAddress());
            builder.append("ip mask %s", settings.getIpNetworkAddress().getIpMask().getHostAddress());
            builder.append("ip gateway %s", settings.getDefaultRoute()==null?
                    "off":settings.getDefaultRoute().getHostAddress());
        }

        try {
            // The result is not parsed, so only script errors and execution failures are wrapped.
            builder.execute();
        } catch (KlishttpdScriptError e) {
            throw new EtBackendException(e);
        } catch (KlishttpdScriptExecutionException e) {
            throw new EtBackendException(e);
        }
    }

    /**
     * Runs "apply" in the port context; every public setter ends with this after its send calls.
     */
    protected void sendApply(Port port) throws BackendException{
        KlishttpdScriptBuilder builder = klishCon.getScriptBuilder();
        builder = builder.enter("configure terminal");
        builder = builder.enter("port %s", port.name().toLowerCase());
        builder.append("apply");

        try {
            builder.execute();
        } catch (KlishttpdScriptError e) {
            throw new EtBackendException(e);
        } catch (KlishttpdScriptExecutionException e) {
            throw new EtBackendException(e);
        }
    }

    @Override
    public void applyMacSettings(Port port, InterfaceSettings settings) throws BackendException {
        sendMacSettings(port, settings);
        sendApply(port);
    }

    protected void sendMacSettings(Port port, InterfaceSettings settings) throws BackendException {
        KlishttpdScriptBuilder builder = klishCon.getScriptBuilder();
        builder = builder.enter("configure terminal");
        builder = builder.enter("port %s", port.name().toLowerCase());
        // The array needs at least six bytes; %02X prints a Java byte as unsigned two-digit hex,
        // so (byte)0xAB gives "AB" and the line reads like "mac 00:1A:2B:3C:4D:AB".
        byte[] mac = settings.getMacAddress();
        builder.append("mac %02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2],
                mac[3], mac[4], mac[5]);

        try {
            builder.execute();
        } catch (KlishttpdScriptError e) {
            throw new EtBackendException(e);
        } catch (KlishttpdScriptExecutionException e) {
            throw new EtBackendException(e);
        }
    }

    @Override
    public void applyLinkSettings(Port port, InterfaceSettings settings) throws BackendException {
        sendLinkSettings(port, settings);
        sendApply(port);
    }

    protected void sendLinkSettings(Port port, InterfaceSettings settings) throws BackendException {
        KlishttpdScriptBuilder builder = klishCon.getScriptBuilder();
        builder = builder.enter("configure terminal");
        builder = builder.enter("port %s", port.name().toLowerCase());
        // Speed and advertise use the values' toString, so getLinkSpeed and
        // getAutonegotiationParams must not be null.
        builder.append("autoneg %s", settings.isAutonegotiationEnabled()?"enable":"disable");
        builder.append("speed %s", settings.getLinkSpeed().toString());
        builder.append("advertise %s", settings.getAutonegotiationParams().toString());

        try {
            builder.execute();
        } catch (KlishttpdScriptError e) {
            throw new EtBackendException(e);
        } catch (KlishttpdScriptExecutionException e) {
            throw new EtBackendException(e);
        }
    }

    @Override
    public void applyVlanSettings(Port port, InterfaceSettings settings) throws BackendException {
        sendVlanSettings(port, settings);
        sendApply(port);
    }

    protected void sendVlanSettings(Port port, InterfaceSettings settings) throws BackendException {
        KlishttpdScriptBuilder builder = klishCon.getScriptBuilder();
        builder = builder.enter("configure terminal");
        builder = builder.enter("port %s", port.name().toLowerCase());

        VlanSettings cVlan = settings.getCustomerVlanSettings();
        VlanSettings sVlan = settings.getServiceVlanSettings();
        // Both VLAN IDs are always sent, whether or not their VLAN is enabled.
        builder.append("vlan customer %d", cVlan.getVlanId());
        builder.append("vlan service %d", sVlan.getVlanId());
        // Both enabled gives q-in-q, customer only gives single, and anything else gives off,
        // including service enabled with customer disabled.
        if(cVlan.isEnabled() && sVlan.isEnabled()) {
            builder.append("vlan mode q-in-q");
        } else
        if(cVlan.isEnabled()) {
            builder.append("vlan mode single");
        } else {
            builder.append("vlan mode off");
        }

        try {
            builder.execute();
        } catch (KlishttpdScriptError e) {
            throw new EtBackendException(e);
        } catch (KlishttpdScriptExecutionException e) {
            throw new EtBackendException(e);
        }
    }

    @Override
    public void setInterfaceEnabled(Port port, boolean enabled) throws BackendException {
        KlishttpdScript script;
        try {
            // Port.B with false gives "port b state down"; the stored timeouts are not applied.
            script = klishCon.prepareScript("port %s state %s", port.name().toLowerCase(), enabled?"up":"down");
            script.execute();
        } catch (KlishttpdScriptExecutionException e) {
            throw new EtBackendException(e);
        } catch (KlishttpdScriptError err) {
            throw new EtBackendException(err);
        }
    }

    @Override
    public UsbRoutingSettings getUsbRoutingSettings() throws BackendException {
        try {
            // Sends "show android routing status" and parses the result into routing settings.
            JsonMap map = klishCon.prepareScript("show android routing %s", "status")
                    .execute().getResultMap();

            return EtUsbRoutingSettings.fromMap(map);
        } catch (KlishttpdScriptExecutionException e) {
            throw new EtBackendException(e);
        } catch (KlishttpdScriptError err) {
            throw new EtBackendException(err);
        } catch (KlishttpdUnmarshallException e) {
            throw new EtBackendException(e);
        }
    }

    @Override
    public void setUsbRoutingEnabled(boolean state) throws BackendException {
        try {
            // Runs "configure terminal" and then "android routing start" or "stop".
            KlishttpdScriptBuilder builder = klishCon.getScriptBuilder()
                    .enter("configure terminal")
                    .append("android routing %s", state?"start":"stop");
            builder.execute();
        } catch (KlishttpdScriptExecutionException e) {
            throw new EtBackendException(e);
        } catch (KlishttpdScriptError err) {
            throw new EtBackendException(err);
        }
    }

    @Override
    public List<IpRoute> getRoutingTable() throws BackendException {
        return new ArrayList<IpRoute>();
    }

    @Override
    public void setRoute(IpRoute ipRoute) throws BackendException {

    }

    @Override
    public void removeRoute(IpRoute ipRoute) throws BackendException {

    }
    @Override
    public DnsSettings getDnsSettings() throws BackendException {
        return new EtDnsSettings();
    }

    @Override
    public void setDnsSettings(DnsSettings dnsSettings) throws BackendException {

    }

    @Override
    public void setScriptConnectionTimeout(int timeout) {
        // Stored only; getInterfaceSettings reads it on its next call, and a negative value
        // restores the script default.
        this.connectionTimeout = timeout;
    }

    @Override
    public void setScriptReadingTimeout(int timeout) {
        this.readingTimeout = timeout;
    }
}
