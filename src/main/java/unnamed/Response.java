package unnamed;

/**
 * The result of reading an activation message: status 0 with the message, or the status of the
 * first check that failed (see Utils.buildErrorMessage).
 */
public class Response {
    private final int status;
    private final ActivationMessage message;

    public Response(int status, ActivationMessage message) {
        this.status = status;
        this.message = message;
    }

    public final int getStatus() {
        return status;
    }

    public final ActivationMessage getActivationMessage() {
        return message;
    }
}
