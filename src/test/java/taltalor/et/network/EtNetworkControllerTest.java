/*
 * Unit tests of EtNetworkController and EtRunningTests against a fresh KlishttpdStandIn for each
 * test, reached over HTTP on the port it reports. Inputs are written as JSON fragments and parsed
 * with EtInterfaceSettings.fromMap. Results are checked through getInterfaceSettings for what runs
 * and getInterfaceConfig for what is written. Where the exact form sent to the device matters,
 * such as MAC spelling and VLAN mode, the raw "show port config" text is checked.
 */
package taltalor.et.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.URL;
import java.util.Map;

import klishttpd.KlishttpdStandIn;
import taltalor.api.et.Port;
import taltalor.api.et.network.InterfaceSettings;
import taltalor.api.et.network.VlanSettings;
import taltalor.et.EtBackendException;
import taltalor.et.klish.KlishttpdURLConnection;
import taltalor.et.klish.KlishttpdUnmarshallException;
import taltalor.et.test.network.EtRunningTests;
import taltalor.util.json.JsonMap;

public class EtNetworkControllerTest {

    private static final String STATIC_IP =
            "\"dhcp\": false, \"ip\": \"192.0.2.10\", \"mask\": \"255.255.255.0\"";

    private KlishttpdStandIn standIn;
    private KlishttpdURLConnection klishCon;
    private EtNetworkController controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed, and the URL below is built from getPort(), not from that number;
        // "a:tx=latency" is what readsRunningTests expects.
        standIn = new KlishttpdStandIn(0, "a:tx=latency");
        klishCon = new KlishttpdURLConnection(new URL("http://127.0.0.1:" + standIn.getPort() + "/"));
        controller = new EtNetworkController(klishCon);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static InterfaceSettings settings(String json) throws Exception {
        return EtInterfaceSettings.fromMap(new JsonMap("{" + json + "}"));
    }

    private InterfaceSettings applied(Port port) throws Exception {
        return controller.getInterfaceSettings(port);
    }

    /**
     * Raw text of the written configuration, for checks on exactly what the controller sent.
     */
    private String config(String port) throws Exception {
        return klishCon.prepareScript("show port %s config", port).execute().getOutput();
    }

    /**
     * Formats the address as dotted text, a slash and the mask bit count; the settings passed in
     * must hold an address.
     */
    private String address(InterfaceSettings settings) {
        return settings.getIpNetworkAddress().getIpAddress().getHostAddress() + "/"
                + settings.getIpNetworkAddress().getIpMaskBitCount();
    }

    @Test
    public void readsAppliedSettings() throws Exception {
        // The timeouts are set before the read, so its script runs with them in place.
        controller.setScriptConnectionTimeout(500);
        controller.setScriptReadingTimeout(2000);
        InterfaceSettings settings = applied(Port.A);
        // The starting state has DHCP and autonegotiation on, the link down, the customer tag off,
        // and no address or speed.
        assertTrue(settings.isDhcpEnabled() && settings.isAutonegotiationEnabled());
        assertFalse(settings.isLinkUp() || settings.getCustomerVlanSettings().isEnabled());
        assertNull(settings.getIpNetworkAddress());
        assertNull(settings.getLinkSpeed());
    }

    @Test
    public void readsWrittenSettingsBeforeApply() throws Exception {
        // sendIpSettings, which is outside the NetworkController interface, writes without
        // applying: the config shows the address while the running settings keep DHCP on.
        controller.sendIpSettings(Port.B, settings(STATIC_IP));
        assertEquals("192.0.2.10/24", address(controller.getInterfaceConfig(Port.B)));
        assertTrue(applied(Port.B).isDhcpEnabled());
    }

    @Test
    public void writesAllAndApplies() throws Exception {
        // Every group at once: address, gateway, MAC, a fixed speed with advertise, and both VLAN
        // tags in q-in-q mode.
        controller.setInterfaceConfig(Port.A, settings(STATIC_IP + ", \"gateway\": \"192.0.2.1\", "
                + "\"mac\": \"00:11:22:33:44:55\", \"autoneg\": false, \"speed\": \"100\", "
                + "\"advertise\": \"100full\", \"vlan\": {\"customer\": 10, \"service\": 20, \"mode\": \"q-in-q\"}"));
        InterfaceSettings settings = applied(Port.A);
        assertEquals("192.0.2.10/24", address(settings));
        assertEquals("192.0.2.1", settings.getDefaultRoute().getHostAddress());
        // The hex parts of the MAC come back as the bytes 0x00 to 0x55.
        assertArrayEquals(new byte[]{0, 0x11, 0x22, 0x33, 0x44, 0x55}, settings.getMacAddress());
        assertFalse(settings.isAutonegotiationEnabled());
        assertEquals("100 100full", settings.getLinkSpeed() + " " + settings.getAutonegotiationParams());
        assertEquals(20, settings.getServiceVlanSettings().getVlanId());
        // q-in-q turns the service tag on as well as the customer tag.
        assertTrue(settings.getServiceVlanSettings().isEnabled());
    }

    @Test
    public void appliesEachGroup() throws Exception {
        // Groups applied one by one accumulate: the address set first is still there after the
        // MAC, link and VLAN calls.
        controller.applyIpSettings(Port.A, settings(STATIC_IP));
        controller.applyMacSettings(Port.A, settings("\"mac\": \"02:00:00:00:00:01\""));
        controller.applyLinkSettings(Port.A, settings("\"speed\": \"10\", \"advertise\": \"10half\""));
        controller.applyVlanSettings(Port.A,
                settings("\"vlan\": {\"customer\": 7, \"service\": 0, \"mode\": \"single\"}"));
        InterfaceSettings settings = applied(Port.A);
        assertEquals("192.0.2.10/24", address(settings));
        // The MAC's last part 01 reads back as byte 1, and mode single enables customer tag 7.
        assertEquals(1, settings.getMacAddress()[5]);
        assertEquals("10half", settings.getAutonegotiationParams());
        assertEquals(7, settings.getCustomerVlanSettings().getVlanId());
        assertTrue(settings.getCustomerVlanSettings().isEnabled());
    }

    @Test
    public void bringsPortUpAndDown() throws Exception {
        // Enabling B leaves A's link untouched, and disabling B takes it down again.
        controller.setInterfaceEnabled(Port.B, true);
        assertTrue(applied(Port.B).isLinkUp());
        assertFalse(applied(Port.A).isLinkUp());
        controller.setInterfaceEnabled(Port.B, false);
        assertFalse(applied(Port.B).isLinkUp());
    }

    @Test
    public void readsUsbRouting() throws Exception {
        // USB routing starts off on a fresh device.
        assertFalse(controller.getUsbRoutingSettings().isEnabled());
    }

    @Test
    public void startsAndStopsUsbRouting() throws Exception {
        controller.setUsbRoutingEnabled(true);
        assertTrue(controller.getUsbRoutingSettings().isEnabled());
        controller.setUsbRoutingEnabled(false);
        assertFalse(controller.getUsbRoutingSettings().isEnabled());
    }

    @Test
    public void readsRunningTests() {
        Map<EtRunningTests.Direction, String> tests = new EtRunningTests(klishCon).getRunningTests(Port.A);
        // Values keep the space after the colon; RX prints none because the standIn was given only
        // a TX test for port A.
        assertEquals(" latency", tests.get(EtRunningTests.Direction.TX));
        assertEquals(" none", tests.get(EtRunningTests.Direction.RX));
    }

    @Test
    public void dhcpOnKeepsStaticAddressAndOffSendsGatewayOff() throws Exception {
        // Turning DHCP on with a different address keeps the static one stored, and a static
        // setting without a gateway clears the default route.
        controller.applyIpSettings(Port.A, settings(STATIC_IP + ", \"gateway\": \"192.0.2.1\""));
        controller.applyIpSettings(Port.A, settings("\"dhcp\": true, \"ip\": \"198.51.100.1\", \"mask\": \"255.255.0.0\""));
        assertTrue(applied(Port.A).isDhcpEnabled());
        assertEquals("192.0.2.10/24", address(applied(Port.A)));
        controller.applyIpSettings(Port.A, settings(STATIC_IP));
        assertNull(applied(Port.A).getDefaultRoute());
    }

    @Test
    public void macIsSentAsUnsignedHex() throws Exception {
        // Bytes above 0x7F are negative in Java, so the config must show FF and 80 rather than
        // signed values, and reading back must give the same bytes.
        final byte[] mac = {0x0A, (byte) 0xFF, 0, 1, 0x7F, (byte) 0x80};
        // Only getMacAddress is supplied; every other getter of the subclass returns null or
        // false.
        controller.applyMacSettings(Port.B, new EtInterfaceSettings() {
            @Override
            public byte[] getMacAddress() {
                return mac;
            }
        });
        String config = config("b");
        assertTrue(config, config.contains("\"mac\": \"0A:FF:00:01:7F:80\""));
        assertArrayEquals(mac, applied(Port.B).getMacAddress());
    }

    @Test
    public void vlanModeFollowsEnabledTags() throws Exception {
        // Each mode written in is expected back, word for word, in the config.
        for (String mode : new String[]{"off", "single", "q-in-q"}) {
            controller.applyVlanSettings(Port.A,
                    settings("\"vlan\": {\"customer\": 1, \"service\": 2, \"mode\": \"" + mode + "\"}"));
            String config = config("a");
            assertTrue(config, config.contains("\"mode\": \"" + mode + "\""));
        }
        // A service tag without a customer tag is off too.
        controller.applyVlanSettings(Port.A, new EtInterfaceSettings() {
            @Override
            public VlanSettings getCustomerVlanSettings() {
                return new VlanSettings(1, false);
            }

            @Override
            public VlanSettings getServiceVlanSettings() {
                return new VlanSettings(2, true);
            }
        });
        String config = config("a");
        assertTrue(config, config.contains("\"mode\": \"off\""));
    }

    @Test
    public void refusedLineAndSilentDeviceFail() throws Exception {
        try {
            // The space in "100 full" makes the CLI refuse the line, and the cause's message must
            // include the refused line.
            controller.applyLinkSettings(Port.A, settings("\"speed\": \"100 full\", \"advertise\": \"100full\""));
            fail("refused line accepted");
        } catch (EtBackendException e) {
            assertTrue(e.getCause().getMessage().contains("speed 100 full"));
        }
        // With the standIn stopped, controller reads must throw rather than return empty settings,
        // while EtRunningTests returns null.
        standIn.stop();
        try {
            applied(Port.A);
            fail("no answer accepted");
        } catch (EtBackendException e) {
            // expected
        }
        try {
            controller.getInterfaceConfig(Port.A);
            fail("no answer read as no settings");
        } catch (EtBackendException e) {
            // expected
        }
        assertNull(new EtRunningTests(klishCon).getRunningTests(Port.A));
    }

    @Test
    public void unreadableAddressIsRefused() throws Exception {
        // A part above 255, a gateway of three parts and a MAC of two parts must each be refused
        // when parsed.
        for (String json : new String[]{"\"ip\": \"192.0.2.300\"", "\"gateway\": \"192.0.2\"", "\"mac\": \"00:11\""}) {
            try {
                settings(json);
                fail(json + " accepted");
            } catch (KlishttpdUnmarshallException e) {
                // expected
            }
        }
    }
}
