package app.component;

/** Thrown by ComponentManager when a component cannot be changed. */
public class ComponentException extends Exception {
    public ComponentException(String message) {
        super(message);
    }

    public ComponentException(String message, Throwable cause) {
        super(message, cause);
    }
}
