/*
 * Siemens full-screen canvas that forwards painting, visibility changes, key events and pointer
 * events to the bound game. It maps vibration, image loading and lights onto the Siemens game and
 * UI APIs.
 */
package fendario.drivers;

import com.hellomoto.fullscreen.FullCn;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameBase;

public class SiemensDriver extends FullCn implements DeviceDriver {

    public GameBase game;

    public void vibrate(int frequency, long duration) {
        if (GameBase.vibrateOn) {
            // The frequency is ignored; only the duration is used, narrowed to int.
            Vibrator.triggerVibrator((int) duration);

        }
    }

    public Image loadImage(String filename) {
        try {
            // Uses the Siemens loader that skips scaling; an IOException returns null.
            return com.siemens.mp.ui.Image.createImageWithoutScaling(filename);
        } catch (IOException ex) {
            return null;
        }
    }


    public void setLights(int rgb, int percent) {
        // The light is only on or off. The colour is ignored, any positive percent turns it on,
        // and zero or a negative value turns it off.
        if (percent > 0) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

    public void setGame(GameBase gb) {
        game = gb;
    }

    public void paint(Graphics g) {
        game.paintSplash(g);
    }

    public void showNotify() {
        game.resumeGame();
    }

    public void hideNotify() {
        game.pauseGame();
    }

    public void keyPressed(int keyCode) {
        game.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        game.keyReleased(keyCode);
    }


    public void pointerPressed(int x, int y) {
        game.onPointerPressed(x, y);
    }

    public void pointerReleased(int x, int y) {
        game.onPointerReleased(x, y);
    }

    public void pointerDragged(int x, int y) {
        game.onPointerDragged(x, y);
    }

}
