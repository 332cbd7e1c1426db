/*
 * Wraps the IOException of a failed exchange, such as a refused connection or a timeout.
 */
package taltalor.et.klish;

/**
 * klishttpd did not answer: refused, timed out or broken off.
 */
public class KlishttpdScriptExecutionException extends Exception {

    public KlishttpdScriptExecutionException(Throwable cause) {
        super(cause);
    }
}
