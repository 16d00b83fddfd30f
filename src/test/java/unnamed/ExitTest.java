package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import fendario.drivers.NokiaDriver;

/** Job 4: Exit returns to the title from a game, and ends the MIDlet on the title. */
public class ExitTest {
    @BeforeClass
    public static void startPhone() {
        start(null, null);
    }

    @Test
    public void exitLeavesTheGameThenTheMidlet() {
        newGame(0);
        play();
        // This Exit is sent from a running game.
        command(main.exitCommand);
        waitFor("the title", () -> main.state == 0);
        // Back on the title, its first command is New game again.
        assertEquals("New game", ((javax.microedition.lcdui.Command) ((NokiaDriver) main.canvas).commands.elementAt(0)).getLabel());
        // On the title, the same Exit ends the MIDlet, so the emulator's current MIDlet stops
        // being this one.
        command(main.exitCommand);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != main);
    }
}
