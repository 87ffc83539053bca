/*
 * Unchecked exception type that carries only a message and no cause.
 */
package core.types;

public final class InitializationException extends RuntimeException {
    public InitializationException(String msg) {
        super(msg);
    }
}
