/*
 * A stand-in for the tester device's klishttpd (the device isn't here), written from
 * shared/klishttpd.md. It keeps each port's written and applied settings, link state and running
 * tests, and the USB routing state, in memory, and answers every command from that state.
 *
 * java stubs/klishttpd/KlishttpdStandIn.java PORT [a:tx=latency b:rx=bert ...]
 */
package klishttpd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KlishttpdStandIn {

    private static class Settings implements Cloneable {
        boolean dhcp = true;
        boolean autoneg = true;
        String ip, mask, gateway, mac, speed, advertise;
        int customer, service;
        String mode = "off";

        Settings copy() {
            try {
                return (Settings) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        String toJson(boolean link) {
            StringBuilder json = new StringBuilder("{\"link\": " + link + ", \"dhcp\": " + dhcp);
            String[][] texts = {{"ip", ip}, {"mask", mask}, {"gateway", gateway}, {"mac", mac},
                    {"speed", speed}, {"advertise", advertise}};
            for (String[] text : texts) {
                if (text[1] != null) {
                    json.append(", \"").append(text[0]).append("\": \"").append(text[1]).append('"');
                }
            }
            return json.append(", \"autoneg\": ").append(autoneg)
                    .append(", \"vlan\": {\"customer\": ").append(customer)
                    .append(", \"service\": ").append(service)
                    .append(", \"mode\": \"").append(mode).append("\"}}\n").toString();
        }
    }

    private static class PortState {
        boolean link;
        Settings written = new Settings();
        Settings applied = new Settings();
        Map<String, String> tests = new HashMap<>();
    }

    private static final String ADDRESS = "(\\d{1,3}(?:\\.\\d{1,3}){3})";

    private final Map<String, PortState> ports = new HashMap<>();
    private boolean routing;
    private final HttpServer server;
    private Matcher matcher;

    /**
     * Listens on 127.0.0.1; port 0 takes a free one.
     * @param tests running tests such as "a:tx=latency"; the others are "none"
     */
    public KlishttpdStandIn(int port, String... tests) throws IOException {
        for (String name : new String[]{"a", "b"}) {
            ports.put(name, new PortState());
            ports.get(name).tests.put("tx", "none");
            ports.get(name).tests.put("rx", "none");
        }
        for (String test : tests) {
            if (!test.matches("[ab]:(tx|rx)=\\S+")) {
                throw new IllegalArgumentException("Not a running test: " + test);
            }
            ports.get(test.substring(0, 1)).tests.put(test.substring(2, 4), test.substring(5));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String script = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        try {
            reply = execute(script);
        } catch (IllegalArgumentException e) {
            status = 400;
            reply = "% Unknown command: " + e.getMessage() + "\n";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Runs the lines in order, starting at the top view; the first line it can't run is refused,
     * after the lines before it have taken effect.
     */
    private String execute(String script) {
        StringBuilder out = new StringBuilder();
        String view = "top";
        for (String line : script.split("\n")) {
            line = line.trim();
            String command = view + " " + line;
            PortState port = ports.get(view);
            Settings written = port == null ? null : port.written;
            if (line.isEmpty()) {
                continue;
            } else if (is(command, "top show port ([ab]) config")) {
                out.append(ports.get(arg(1)).applied.toJson(ports.get(arg(1)).link));
            } else if (is(command, "top show port ([ab]) tests")) {
                Map<String, String> tests = ports.get(arg(1)).tests;
                out.append("tx: ").append(tests.get("tx")).append("\nrx: ")
                        .append(tests.get("rx")).append('\n');
            } else if (is(command, "top port ([ab]) state (up|down)")) {
                ports.get(arg(1)).link = arg(2).equals("up");
            } else if (is(command, "top show android routing status")) {
                out.append("{\"enabled\": ").append(routing).append("}\n");
            } else if (is(command, "top configure terminal")) {
                view = "config";
            } else if (is(command, "config android routing (start|stop)")) {
                routing = arg(1).equals("start");
            } else if (is(command, "config port ([ab])")) {
                view = arg(1);
            } else if (is(command, "[ab] show")) {
                out.append(written.toJson(port.link));
            } else if (is(command, "[ab] dhcp (enable|disable)")) {
                written.dhcp = arg(1).equals("enable");
            } else if (is(command, "[ab] ip addr " + ADDRESS)) {
                written.ip = arg(1);
            } else if (is(command, "[ab] ip mask " + ADDRESS)) {
                written.mask = arg(1);
            } else if (is(command, "[ab] ip gateway (?:" + ADDRESS + "|off)")) {
                written.gateway = arg(1);
            } else if (is(command, "[ab] mac ([0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){5})")) {
                written.mac = arg(1);
            } else if (is(command, "[ab] autoneg (enable|disable)")) {
                written.autoneg = arg(1).equals("enable");
            } else if (is(command, "[ab] speed (\\S+)")) {
                written.speed = arg(1);
            } else if (is(command, "[ab] advertise (\\S+)")) {
                written.advertise = arg(1);
            } else if (is(command, "[ab] vlan customer (\\d{1,4})")) {
                written.customer = Integer.parseInt(arg(1));
            } else if (is(command, "[ab] vlan service (\\d{1,4})")) {
                written.service = Integer.parseInt(arg(1));
            } else if (is(command, "[ab] vlan mode (q-in-q|single|off)")) {
                written.mode = arg(1);
            } else if (is(command, "[ab] apply")) {
                port.applied = written.copy();
            } else {
                throw new IllegalArgumentException(line);
            }
        }
        return out.toString();
    }

    private boolean is(String line, String regex) {
        matcher = Pattern.compile(regex).matcher(line);
        return matcher.matches();
    }

    private String arg(int group) {
        return matcher.group(group);
    }

    public static void main(String[] args) throws IOException {
        KlishttpdStandIn standIn = new KlishttpdStandIn(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("klishttpd stand-in on http://127.0.0.1:" + standIn.getPort() + "/");
    }
}
