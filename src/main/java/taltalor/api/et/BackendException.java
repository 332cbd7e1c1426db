/*
 * Checked exception every NetworkController call declares; the cause holds the underlying failure.
 */
package taltalor.api.et;

/**
 * The tester's backend could not carry out a request.
 */
public class BackendException extends Exception {

    public BackendException(Throwable cause) {
        super(cause);
    }
}
