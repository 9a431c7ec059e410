/*
 * Saves one Instance through the Registry singleton into a new temporary folder, resets the
 * registry, and checks that the item count, the active instance's name, its activation data and
 * its policy come back as saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RegistryTest {

    @Test
    public void savedInstancesAreReadBack() throws Exception {
        File folder = Files.createTempDirectory("registry").toFile();
        // A fresh temporary folder keeps data from earlier runs out of the item count asserted
        // below.
        AppContext.init(folder);
        Instance instance = new Instance();
        instance.setName("phone");
        instance.setActivationData(new byte[] { 1, 2, 3 });
        instance.setPolicy("ALWAYS");
        Registry.getInstance().getInstances().getItems().addElement(instance);
        Registry.getInstance().getInstances().setActive(instance);
        Registry.getInstance().save();

        // The checks below pass only if what save() wrote is read back after this call.
        Registry.getInstance().reset();

        assertEquals(1, Registry.getInstance().getInstances().getItems().size());
        Instance read = Registry.getInstance().getInstances().getActive();
        assertEquals("phone", read.getName());
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.getActivationData());
        assertEquals("ALWAYS", read.getPolicy());
    }
}
