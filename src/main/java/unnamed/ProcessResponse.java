package unnamed;

/**
 * The status and digest of a hash operation.
 */
public class ProcessResponse extends OperationResult {

    public ProcessResponse(int status, byte[] data) {
        super(status, data);
    }
}
