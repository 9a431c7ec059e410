/*
 * Launches with no activated instance and checks that the start screen (0) leads to the activation
 * method screen (20).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestSupport {

    @Test
    public void startWithoutInstanceOpensTheActivationMethods() {
        launch();
        assertEquals(0, app.getScreenId());
        assertNotNull(view("view_start"));
        tap("command_start");
        assertEquals(20, app.getScreenId());
        assertNotNull(view("view_select_activation"));
    }
}
