/*
 * The BackendException of the klish-based classes; the constructor keeps the klish exception as
 * its cause.
 */
package taltalor.et;

import taltalor.api.et.BackendException;

/**
 * A klishttpd failure: the CLI refused a line, didn't answer, or printed something unreadable.
 */
public class EtBackendException extends BackendException {

    public EtBackendException(Exception cause) {
        super(cause);
    }
}
