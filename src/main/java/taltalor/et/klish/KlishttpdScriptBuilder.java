/*
 * Accumulates formatted command lines joined by newlines and sends them as one script. Nothing
 * reaches the device before execute, and the lines are not cleared afterwards.
 */
package taltalor.et.klish;

import java.net.URL;

/**
 * Collects command lines into one script.
 */
public class KlishttpdScriptBuilder {

    private final URL url;
    private final StringBuilder script = new StringBuilder();

    KlishttpdScriptBuilder(URL url) {
        this.url = url;
    }

    /**
     * Adds a line that opens a CLI view; the lines after it run in that view.
     */
    public KlishttpdScriptBuilder enter(String format, Object... args) {
        return append(format, args);
    }

    public KlishttpdScriptBuilder append(String format, Object... args) {
        if (script.length() > 0) {
            script.append('\n');
        }
        // Each line goes through String.format, so a literal % must be written %%; enter("port
        // a").append("apply") sends "port a\napply".
        script.append(String.format(format, args));
        return this;
    }

    public KlishttpdScriptResult execute()
            throws KlishttpdScriptError, KlishttpdScriptExecutionException {
        return new KlishttpdScript(url, script.toString()).execute();
    }
}
