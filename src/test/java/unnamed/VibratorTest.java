package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: the vibrator choice flips, is saved and read back, and big explosions vibrate when it is on. */
public class VibratorTest {
    @BeforeClass
    public static void startPhone() {
        start(null, null);
        // the player in the middle of nine cells of dirt: self-destruct clears all nine
        playerWorld("Nine", new int[] {3, 3, 1, 1, 1, 1, 33, 1, 1, 1, 1});
    }

    static boolean selfDestructVibrates() {
        // printed keeps all output, so only what comes after this offset is counted.
        int from = printed.length();
        newGame(1, 0);
        play();
        // Nine effects at least mean that all nine cells around the player have gone up.
        hold(Canvas.FIRE, "the explosion", () -> main.world.effectCount >= 9);
        waitFor("the explosion to end", () -> main.world.effectCount == 0);
        title();
        // With the default driver, vibration shows as the Nokia DeviceControl line.
        return printed.indexOf("Nokia DeviceControl: vibrate", from) >= 0;
    }

    @Test
    public void vibratorFlipsIsSavedAndShakesBigExplosions() throws Exception {
        assertTrue(selfDestructVibrates());
        // The command flips the setting and saves it.
        command(main.vibrateOnCommand);
        assertFalse(GameBase.vibrateOn);
        assertEquals("|", main.loadText("", null));
        assertFalse(selfDestructVibrates());
        assertTrue(restart().contains("vibrateOn=false"));
    }

    @Test
    public void aSaveThatFindsTheStoreFullClosesIt() throws Exception {
        assertFalse(main.saveRecord("", new byte[2 << 20])); // past the phone's 1 MB of record space
        RecordStore.deleteRecordStore(""); // refused while the store is still open
    }
}
