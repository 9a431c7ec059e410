package unnamed;

import java.security.SecureRandom;

/**
 * Holds two random keys made once per process; the password holder encrypts the password with
 * them, in memory only.
 */
final class AppKeyManager extends KeyManager {
    private final String primaryKey = randomKey();
    private final String secondaryKey = randomKey();

    private static String randomKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Utils.toHex(key);
    }

    @Override
    protected String getPrimaryKey() {
        return primaryKey;
    }

    @Override
    protected String getSecondaryKey() {
        return secondaryKey;
    }
}
