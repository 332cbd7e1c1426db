/*
 * Thrown when CLI output is not JSON or holds an unreadable value.
 */
package taltalor.et.klish;

/**
 * The CLI printed something other than the data expected.
 */
public class KlishttpdUnmarshallException extends Exception {

    public KlishttpdUnmarshallException(String message) {
        super(message);
    }
}
