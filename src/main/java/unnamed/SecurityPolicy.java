package unnamed;

import java.util.Properties;

/**
 * The policy with its rooted-device rule.
 */
public class SecurityPolicy extends Policy {

    public SecurityPolicy(Properties properties) {
        super(properties);
    }

    /**
     * @return "block" to refuse a rooted device, anything else to let it run
     */
    public final String getRootAction() {
        return get("rootAction", "warn");
    }
}
