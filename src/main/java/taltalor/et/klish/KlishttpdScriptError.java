/*
 * Thrown when klishttpd answers with a status other than 200.
 */
package taltalor.et.klish;

/**
 * The CLI refused a line of a script; the message is its reply.
 */
public class KlishttpdScriptError extends Exception {

    public KlishttpdScriptError(String message) {
        super(message);
    }
}
