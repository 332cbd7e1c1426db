/*
 * Factory for scripts bound to one URL; it keeps no connection open, and each KlishttpdScript
 * opens its own when executed.
 */
package taltalor.et.klish;

import java.net.URL;

/**
 * The device's klish CLI reached over HTTP at one URL. Every script is sent as its own request.
 */
public class KlishttpdURLConnection {

    private final URL url;

    public KlishttpdURLConnection(URL url) {
        this.url = url;
    }

    /**
     * @return a script of one command line, made with String.format
     */
    public KlishttpdScript prepareScript(String format, Object... args) {
        // Formatting happens here, so the script text is fixed before execute.
        return new KlishttpdScript(url, String.format(format, args));
    }

    public KlishttpdScriptBuilder getScriptBuilder() {
        return new KlishttpdScriptBuilder(url);
    }
}
