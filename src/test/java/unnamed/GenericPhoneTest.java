/*
 * Runs the game on FullscreenDriver and checks it through its commands and raw input calls. It
 * covers the info forms and Back, pausing while another screen covers the canvas, a device soft
 * key reaching the game, and pointer taps and drags. All tests share one started game, so a
 * @Before first returns to the title and each test starts from the same state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Jobs 2, 11, 14 and 15 on a phone without a device API: the generic FullscreenDriver. */
public class GenericPhoneTest {
    @BeforeClass
    public static void startPhone() {
        // With a driver named, start sets phone.driver and launches DriverMain, whose static block
        // installs that driver before the game is made.
        start("fendario.drivers.FullscreenDriver", null);
    }

    @Before
    public void onTitle() {
        // Leaves any game that an earlier test ended in.
        title();
    }

    @Test
    public void instructionsAndAboutShowTheirTextAndBackReturns() {
        command(main.instructionsCommand);
        Form form = (Form) shows("Instructions");
        assertEquals("Collect all hearts and kill all enemies to unlock exit.", ((StringItem) form.get(0)).getText());
        command(main.backCommand);
        shows(null);
        command(main.aboutCommand);
        assertTrue(((StringItem) ((Form) shows("About")).get(0)).getText().startsWith("Boulder 2 v1.02"));
        command(main.backCommand);
        shows(null);
    }

    @Test
    public void hiddenCanvasPausesTheGame() {
        // Showing another Form hides the canvas. After the pause is seen and 100 ms have passed,
        // frameCount must stay fixed for 300 ms.
        Display.getDisplay(main).setCurrent(new Form("Call"));
        waitFor("the pause", () -> main.paused);
        GameBase.sleepMillis(100);
        int frame = main.frameCount;
        GameBase.sleepMillis(300);
        assertEquals(frame, main.frameCount);
        Display.getDisplay(main).setCurrent(main.canvas);
        // Putting the canvas back must both clear paused and move frameCount past the saved value.
        waitFor("the game to go on", () -> !main.paused && main.frameCount > frame);
    }

    @Test
    public void commandsAreOnThePhonesOwnSoftKeys() {
        // The canvas is shorter than the device display, so the phone keeps room for its own soft
        // key labels.
        assertTrue("not full screen", main.canvas.getHeight() < DeviceFactory.getDevice().getDeviceDisplay().getFullHeight());
        J2SEInputMethod keypad = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // SOFT2 is pressed and released on the emulator's keypad, so it arrives as a phone key.
        // The Select Level list then appearing shows that it reached a game command.
        for (Object button : ((DeviceImpl) DeviceFactory.getDevice()).getButtons()) {
            if (((J2SEButton) button).getName().equals("SOFT2")) {
                keypad.buttonPressed((J2SEButton) button, '\0');
                keypad.buttonReleased((J2SEButton) button, '\0');
            }
        }
        choose("Select Level", 0);
    }

    @Test
    public void tapIsFireAndDragSteers() {
        // The tap is sent only after the title has been up 500 ms, as the Nokia key test also
        // waits.
        waitFor("the title to take keys", () -> main.stateTime > 500);
        input("pointerPressed", 50, 50);
        input("pointerReleased", 50, 50);
        choose("Select Level", 0);
        // transitionTime above 1000 ms means the intro's text is up, and a tap then has 2 s to
        // reach state 1.
        waitFor("the intro's text", () -> main.state == 3 && main.transitionTime > 1000);
        input("pointerPressed", 50, 50);
        input("pointerReleased", 50, 50);
        waitFor("the tap to skip the intro", 2000, () -> main.state == 1);
        // A press and then a 20 pixel drag to the right steers right until the player leaves tileX
        // 1.
        input("pointerPressed", 50, 50);
        input("pointerDragged", 70, 50);
        waitFor("the player to walk right", () -> main.world.player.tileX > 1);
        input("pointerReleased", 70, 50);
        // Releasing the pointer must clear the right key in keyState.
        assertFalse(main.keyState.right);
        // Fire held for up to 3 s must make the player self-destruct.
        press(Canvas.FIRE);
        waitFor("fire held after a tap to self-destruct", 3000, () -> main.world.player.state > 0);
        release(Canvas.FIRE);
    }
}
