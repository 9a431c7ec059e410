package unnamed;

/**
 * The status (0 when it worked) and output of a crypto operation.
 */
public class OperationResult {
    private final int status;
    private final byte[] data;

    public OperationResult(int status, byte[] data) {
        this.status = status;
        this.data = data;
    }

    public final int getStatus() {
        return status;
    }

    public final byte[] getData() {
        return data;
    }
}
