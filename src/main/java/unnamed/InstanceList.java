package unnamed;

import java.util.Properties;
import java.util.Vector;

/**
 * The registry's instances and the application state saved with them: the active instance, the
 * accepted terms, the language, the time shift against the server and the IVR settings.
 */
public final class InstanceList {
    private final Vector items = new Vector();
    private int active = -1;
    private boolean accepted;
    private String language;
    private long timeShift;
    private String ivr;

    public Vector getItems() {
        return items;
    }

    /**
     * Removes the instance; the active index keeps pointing at the same instance.
     */
    public void remove(Instance instance) {
        Instance current = getActive();
        items.removeElement(instance);
        active = items.indexOf(current);
    }

    public void setActive(Instance instance) {
        active = instance == null ? -1 : items.indexOf(instance);
    }

    Instance getActive() {
        return active >= 0 && active < items.size() ? (Instance) items.elementAt(active) : null;
    }

    public Instance getLast() {
        return items.isEmpty() ? null : (Instance) items.lastElement();
    }

    public int getKeyIndex() {
        return 0;
    }

    /**
     * @return whether the terms were accepted
     */
    public boolean isTermsAccepted() {
        return accepted;
    }

    public void setTermsAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Selects the language code.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    String getLanguage() {
        return language;
    }

    /**
     * Sets the time shift so that now is the given time.
     *
     * @param seconds the server time, in seconds since 1970
     */
    public void setTime(long seconds, boolean current) {
        timeShift = seconds - System.currentTimeMillis() / 1000;
    }

    long getTimeShift() {
        return timeShift;
    }

    /**
     * @return the seconds left in the current OTP time step
     */
    public long getTimeLeft(boolean current) {
        return Utils.TIME_STEP - (System.currentTimeMillis() / 1000 + timeShift) % Utils.TIME_STEP;
    }

    public String getIvrSettings() {
        return ivr;
    }

    public void setIvrSettings(String ivr) {
        this.ivr = ivr;
    }

    /**
     * @return whether the password was entered in this session
     */
    public boolean isUnlocked() {
        return PasswordHolder.hasPassword();
    }

    void clear() {
        items.removeAllElements();
        active = -1;
        accepted = false;
        language = null;
        timeShift = 0;
        ivr = null;
    }

    void store(Properties file) {
        file.setProperty("count", String.valueOf(items.size()));
        file.setProperty("active", String.valueOf(active));
        file.setProperty("enabled", String.valueOf(accepted));
        file.setProperty("timeShift", String.valueOf(timeShift));
        if (language != null) {
            file.setProperty("language", language);
        }
        if (ivr != null) {
            file.setProperty("ivr", ivr);
        }
        for (int i = 0; i < items.size(); i++) {
            ((Instance) items.elementAt(i)).store(file, "i." + i + ".");
        }
    }

    void load(Properties file) {
        int count = Integer.parseInt(file.getProperty("count", "0"));
        for (int i = 0; i < count; i++) {
            Instance instance = new Instance();
            instance.load(file, "i." + i + ".");
            items.addElement(instance);
        }
        active = Integer.parseInt(file.getProperty("active", "-1"));
        accepted = "true".equals(file.getProperty("enabled"));
        timeShift = Long.parseLong(file.getProperty("timeShift", "0"));
        language = file.getProperty("language");
        ivr = file.getProperty("ivr");
    }
}
