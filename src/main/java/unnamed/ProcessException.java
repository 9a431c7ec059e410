package unnamed;

/**
 * Ends a device step (such as the biometric prompt) without an error: the flow is dismissed.
 */
public class ProcessException extends Exception {
    public ProcessException(String message) {
        super(message);
    }
}
