/*
 * Runs "show port <x> tests" for one port and turns each "key: value" line of the reply into a map
 * entry keyed by direction. Any failure to reach or use the CLI returns null rather than throwing,
 * so callers must check for it.
 */
package taltalor.et.test.network;

import java.util.EnumMap;
import java.util.Map;

import taltalor.api.et.Port;
import taltalor.et.klish.KlishttpdScriptError;
import taltalor.et.klish.KlishttpdScriptExecutionException;
import taltalor.et.klish.KlishttpdURLConnection;

/**
 * Asks the device which tests run on a port.
 */
public class EtRunningTests {

    public enum Direction {
        TX,
        RX
    }

    private final KlishttpdURLConnection klishCon;

    public EtRunningTests(KlishttpdURLConnection klishCon) {
        this.klishCon = klishCon;
    }

    /**
     * Reads "show port a tests", lines such as "tx: latency" and "rx: none". Each value is the
     * text after the colon as printed, leading space included.
     * @return the test of each direction, or null when the device can't be read
     */
    public Map<Direction, String> getRunningTests(Port port) {
        String output;
        try {
            output = klishCon.prepareScript("show port %s tests", port.toLowercaseString())
                    .execute().getOutput();
        } catch (KlishttpdScriptError e) {
            return null;
        } catch (KlishttpdScriptExecutionException e) {
            return null;
        }
        Map<Direction, String> tests = new EnumMap<Direction, String>(Direction.class);
        // Lines without a colon, or starting with one, are skipped; the key is trimmed and
        // upper-cased before Direction.valueOf, so " tx" maps to TX.
        for (String line : output.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                tests.put(Direction.valueOf(line.substring(0, colon).trim().toUpperCase()),
                        line.substring(colon + 1));
            }
        }
        return tests;
    }
}
