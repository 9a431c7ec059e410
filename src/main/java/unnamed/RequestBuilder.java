package unnamed;

/**
 * The scan screen of a token that signs a scanned request: the request's payload and signature
 * are shown above the fields for the scanned data and its format.
 */
public class RequestBuilder extends Screen {

    public RequestBuilder(String title) {
        super(-1, title);
    }

    public final void setType(int type) {
        setId(type);
    }

    public final void setPayload(String payload) {
        if (!Utils.isEmpty(payload)) {
            addLabel(null, payload);
        }
    }

    public final void setSignature(String signature) {
        if (!Utils.isEmpty(signature)) {
            addLabel(null, signature);
        }
    }
}
