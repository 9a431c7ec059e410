package unnamed;

/**
 * The location could not be fetched.
 */
public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
