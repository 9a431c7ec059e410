package unnamed;

/**
 * A one-time password and the challenge it answers.
 */
public class OtpResult {
    private final String otp;
    private final String challenge;

    public OtpResult(String otp, String challenge) {
        this.otp = otp;
        this.challenge = challenge;
    }

    public final String getOtp() {
        return otp;
    }

    public final String getChallenge() {
        return challenge;
    }
}
