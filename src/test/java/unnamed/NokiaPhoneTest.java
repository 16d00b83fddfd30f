/*
 * Starts the game with the driver DriverFactory picks and checks that it is NokiaDriver. It then
 * checks that loading finishes, that the backlight call is printed, that the splash can be drawn
 * again, and that the options list and middle key work through NokiaDriver's own handlers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.FullCanvas;

import fendario.drivers.NokiaDriver;

/** Jobs 1 and 12: the game as a Nokia phone (the Nokia UI API present) starts and runs it. */
public class NokiaPhoneTest {
    @BeforeClass
    public static void startPhone() {
        start(null, null);
    }

    @Test
    public void startsWithSplashAndLightsThenTitle() {
        assertTrue(main.canvas instanceof NokiaDriver);
        assertEquals(100, main.loadProgress);
        // The line comes from System.out, which Phone.start copies into printed.
        assertTrue(printed.toString().contains("Nokia DeviceControl: lights 0 at 100%"));
        assertNotNull("title icon", main.icon);
        // MicroEmulator may drop its first paints, so loading can end before one: paint the splash again
        main.initialized = false;
        // Clearing both flags makes the next paint draw the loading splash again. initialized is
        // set back afterwards so later tests see a ready game.
        GameBase.introDrawn = false;
        main.canvas.repaint();
        waitFor("the loading swirl", () -> GameBase.introDrawn);
        main.initialized = true;
    }

    @Test
    public void softKeysOpenOptionsByPriorityAndMiddleKeyIsFire() {
        NokiaDriver nokia = (NokiaDriver) main.canvas;
        // Soft key 1 opens the Options list in priority order. Picking index 1 and firing
        // SELECT_COMMAND opens Instructions.
        nokia.keyPressed(FullCanvas.KEY_SOFTKEY1);
        List options = list("Options");
        assertArrayEquals(new String[] {"New game", "Instructions", "Vibrator:On", "About", "Exit"}, items(options));
        options.setSelectedIndex(1, true);
        nokia.commandAction(List.SELECT_COMMAND, options);
        assertTrue(shows("Instructions") instanceof Form);
        command(main.backCommand);
        shows(null);

        // Soft key 2 also opens Options, and its cancel command returns to the canvas with the
        // game still on the title, state 0.
        nokia.keyPressed(FullCanvas.KEY_SOFTKEY2);
        nokia.commandAction(nokia.cancelCommand, list("Options"));
        shows(null);
        assertEquals(0, main.state);

        waitFor("the title to take keys", () -> main.stateTime > 500);
        // Key code -5 acts as fire on the title and opens level selection.
        nokia.keyPressed(-5);
        list("Select Level");
    }
}
