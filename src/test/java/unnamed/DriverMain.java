package unnamed;

import fendario.drivers.DeviceDriver;

/** The game's MIDlet on the driver that a test picks (property phone.driver), set before the game is made. */
public class DriverMain extends Main {
    static {
        try {
            // This runs when the class loads, before the MIDlet is made, so the driver is in place
            // first. Without the property, Class.forName(null) throws and loading fails.
            DriverFactory.driver = (DeviceDriver) Class.forName(System.getProperty("phone.driver")).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
