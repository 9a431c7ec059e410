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
        AppContext.init(folder);
        Instance instance = new Instance();
        instance.setName("phone");
        instance.setActivationData(new byte[] { 1, 2, 3 });
        instance.setPolicy("ALWAYS");
        Registry.current().instances().getItems().addElement(instance);
        Registry.current().instances().setActive(instance);
        Registry.current().save();

        Registry.current().reset();

        assertEquals(1, Registry.current().instances().getItems().size());
        Instance read = Registry.current().instances().getActive();
        assertEquals("phone", read.getName());
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.getActivationData());
        assertEquals("ALWAYS", read.getPolicy());
    }
}
