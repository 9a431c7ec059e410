package unnamed;

/**
 * An error shown to the user. The code names the error's text key (for example "PasswordEmpty");
 * it is null when only a text is given.
 */
public class ErrorException extends RuntimeException {
    private final String code;

    public ErrorException(String text) {
        this(null, text);
    }

    public ErrorException(String code, String text) {
        super(text);
        this.code = code;
    }

    public ErrorException(String code, String text, Throwable cause) {
        super(text, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
