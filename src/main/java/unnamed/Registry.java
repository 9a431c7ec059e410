package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * The saved instances, kept in registry.properties in the app's files folder (in memory only when
 * no file is set).
 */
public final class Registry {
    private static final Registry instance = new Registry();

    static File file;

    private final InstanceList instances = new InstanceList();

    /**
     * The device template the file was last saved with.
     */
    private String savedTemplate;

    public static Registry getInstance() {
        return instance;
    }

    public InstanceList getInstances() {
        return instances;
    }

    /**
     * @return the selected instance's device, or the device template when no activated data is
     *         selected
     */
    public static DeviceInfo getDeviceInfo() {
        DeviceInfo device = getDeviceInfo(FlowManager.getInstance().getSelected());
        return device != null ? device : new DeviceInfo(Utils.fromHex(AppContext.getSettings().getDiversifierHex()));
    }

    /**
     * @return the instance's device, or null for no instance or one without activation data
     */
    public static DeviceInfo getDeviceInfo(Instance instance) {
        return instance == null || instance.getActivationData() == null ? null : new DeviceInfo(instance.getActivationData());
    }

    /**
     * @return the instance in use: the selected one, else the one marked active, else the first
     */
    public Instance getActiveInstance() {
        Instance active = FlowManager.getInstance().getSelected();
        if (active == null || !instances.getItems().contains(active)) {
            active = instances.getActive();
        }
        return active != null || instances.getItems().isEmpty() ? active : (Instance) instances.getItems().firstElement();
    }

    String getSavedTemplate() {
        return savedTemplate;
    }

    /**
     * Reads the file again.
     */
    public synchronized void reset() {
        instances.clear();
        savedTemplate = null;
        if (file != null && file.isFile()) {
            Properties saved = new Properties();
            try {
                InputStream in = new FileInputStream(file);
                try {
                    saved.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw internalError(e);
            }
            instances.load(saved);
            savedTemplate = saved.getProperty("sv");
        }
    }

    /**
     * Drops the instances left pending by an activation that never ended, except the selected one.
     */
    public synchronized void refresh() {
        Instance selected = FlowManager.getInstance().getSelected();
        Vector items = instances.getItems();
        for (int i = items.size() - 1; i >= 0; i--) {
            Instance item = (Instance) items.elementAt(i);
            if (item != selected && !new DeviceInfo(item.getActivationData()).isActivated()) {
                instances.remove(item);
            }
        }
    }

    public synchronized void save() {
        if (file == null) {
            return;
        }
        Properties saved = new Properties();
        instances.store(saved);
        saved.setProperty("sv", AppContext.getSettings().getDiversifierHex());
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                saved.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw internalError(e);
        }
    }

    private static ErrorException internalError(IOException e) {
        return new ErrorException("InternalError", AppContext.getSettings().getError("InternalError").getText(), e);
    }
}
