/*
 * Unchecked exception raised while a script runs; its three constructors take a message, a message
 * with a cause, or a cause alone.
 */
package yeti.vm;

/**
 * Unchecked exception for errors while running a script.
 */
public class VMException extends RuntimeException {

    private static final long serialVersionUID = 3486043270211354624L;

    public VMException(String message) {
        super(message);
    }

    public VMException(String message, Throwable cause) {
        super(message, cause);
    }

    public VMException(Throwable cause) {
        super(cause);
    }
}
