package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The application's settings: the shipped settings.properties, then the settings.properties of the
 * app's files folder when there is one, then the texts of the selected language ("&lt;code&gt;.&lt;key&gt;"
 * over "&lt;key&gt;"). Every settings view reads the one table, so a reload reaches all of them.
 */
public final class AppContext {
    private static AppContext instance;

    private final Properties properties = new Properties();
    private final File localSettings;
    private final Configuration configuration = new Configuration(properties, "");
    private final SecurityPolicy policy = new SecurityPolicy(properties);
    private final EntryList entries = new EntryList(properties);

    private AppContext(File filesDir) {
        localSettings = new File(filesDir, "settings.properties");
    }

    /**
     * Loads the registry and the settings of the app whose files are in the given folder.
     */
    public static void init(File filesDir) {
        Registry.file = new File(filesDir, "registry.properties");
        KeyManager.instance = new AppKeyManager();
        instance = new AppContext(filesDir);
        Registry.getInstance().reset();
        instance.reload();
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * @return the settings, or null before init
     */
    public static Configuration getSettings() {
        return instance == null ? null : instance.configuration;
    }

    public static Configuration getConfiguration() {
        return getSettings();
    }

    public static AppContext getStorage() {
        return instance;
    }

    public SecurityPolicy getPolicy() {
        return policy;
    }

    public AppContext getProduct() {
        return this;
    }

    public AppContext getDetails() {
        return this;
    }

    public AppContext getResourceSet() {
        return this;
    }

    public AppContext getFeatures() {
        return this;
    }

    /**
     * @return the online help address
     */
    public String getTarget() {
        return configuration.get("product.target");
    }

    public Resources getResources() {
        return new Resources(properties);
    }

    public StringResources getStrings() {
        return new StringResources(properties);
    }

    public boolean isMultiInstance() {
        return configuration.is("feature.multiInstance");
    }

    /**
     * @return the configuration of crypto application i
     */
    Configuration getApplication(int index) {
        return new Configuration(properties, "app." + index + ".");
    }

    public EntryList getTokenSource() {
        return entries;
    }

    /**
     * @return one row {code, name} per language
     */
    public String[][] getRows() {
        Vector codes = configuration.list("languages");
        String[][] rows = new String[codes.size()][];
        for (int i = 0; i < rows.length; i++) {
            String code = (String) codes.elementAt(i);
            rows[i] = new String[] { code, configuration.get("language." + code, code) };
        }
        return rows;
    }

    /**
     * Loads the settings again into the same table, in the registry's language.
     */
    public void reload() {
        synchronized (properties) {
            properties.clear();
            try {
                load(AppContext.class.getResourceAsStream("/settings.properties"));
                if (localSettings.isFile()) {
                    load(new FileInputStream(localSettings));
                }
            } catch (IOException e) {
                throw new ErrorException("InternalError", e.getMessage(), e);
            }
            String language = Registry.getInstance().getInstances().getLanguage();
            if (!Utils.isEmpty(language)) {
                String prefix = language + ".";
                for (Enumeration keys = properties.propertyNames(); keys.hasMoreElements();) {
                    String key = (String) keys.nextElement();
                    if (key.startsWith(prefix)) {
                        properties.setProperty(key.substring(prefix.length()), properties.getProperty(key));
                    }
                }
            }
            entries.load();
        }
    }

    private void load(InputStream stream) throws IOException {
        try {
            properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } finally {
            stream.close();
        }
    }
}
