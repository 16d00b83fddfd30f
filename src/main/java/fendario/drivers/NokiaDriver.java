/*
 * Nokia full-screen canvas that forwards painting, visibility and input to the bound game and
 * emulates a command menu. Commands registered through addCommand are kept sorted by priority.
 * Either soft key opens an Options list of their labels and pauses the game. Choosing an entry
 * restores the earlier screen, resumes the game and passes the matching command to the listener
 * set through setCommandListener. The middle soft key code -5 is turned into the game canvas's
 * fire key code.
 */
package fendario.drivers;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import unnamed.GameBase;

public class NokiaDriver extends com.nokia.mid.ui.FullCanvas implements DeviceDriver, CommandListener {

    public GameBase game;
    /**
     * Kept in ascending priority order. The Options list is built in this same order, so a list
     * index equals the vector index.
     */
    public Vector commands = new Vector();
    public CommandListener commandListener;
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 10);
    /**
     * The screen that was current when the Options list opened; commandAction restores it.
     */
    public Displayable previous;
    public List optionsList;

    public void vibrate(int frequency, long duration) {

        if (GameBase.vibrateOn) {
            try {
                // Any failure from the vibration call is swallowed.
                DeviceControl.startVibra(frequency, duration);
            } catch (Exception ex) {
                return;

            }
        }
    }

    public Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Exception ex) {
            return null;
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
        Displayable cur = Display.getDisplay(game).getCurrent();
        // The list is rebuilt on each soft key press so that it shows the commands registered at
        // that moment.
        if ((keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY2) && cur != optionsList) {
            optionsList = new List("Options", List.IMPLICIT);
            for (int i = 0; i < commands.size(); i++) {
                Command cmd = (Command) commands.elementAt(i);
                optionsList.append(cmd.getLabel(), null);
            }
            optionsList.addCommand(game.backCommand);
            optionsList.addCommand(cancelCommand);
            optionsList.setCommandListener(this);
            previous = cur;
            Display.getDisplay(game).setCurrent(optionsList);
            game.pauseGame();
        } else {
            // The middle soft key is passed on as the fire key.
            if (keyCode == -5 && cur != optionsList) {
                game.keyPressed(game.canvas.getKeyCode(FIRE));
            } else {
                game.keyPressed(keyCode);
            }

        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode != '#') {
            // Releases of '#' never reach the game. The code -5 is mapped the same way as in
            // keyPressed, so a press and its release carry the same code.
            game.keyReleased(keyCode == -5 ? game.canvas.getKeyCode(FIRE) : keyCode);
        }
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

    public void addCommand(Command command) {
        int i = 0;
        for (i = 0; i < commands.size(); i++) {
            // Inserts before the first command of equal or higher priority, so among equal
            // priorities the newest one comes first.
            if (((Command) commands.elementAt(i)).getPriority() >= command.getPriority()) {
                commands.insertElementAt(command, i);
                return;
            }
        }
        commands.addElement(command);
    }

    public void removeCommand(Command cmd) {
        commands.removeElement(cmd);
    }

    public void setLights(int rgb, int percent) {
        DeviceControl.setLights(rgb, percent);
    }

    public void setCommandListener(CommandListener cl) {
        commandListener = cl;
    }

    public void commandAction(Command c, Displayable d) {
        game.resumeGame();
        Display.getDisplay(game).setCurrent(previous);
        // Select and Back both dispatch the highlighted command; Cancel only closes the list and
        // resumes the game.
        if ((c == List.SELECT_COMMAND || c == game.backCommand) && commandListener != null) {
            commandListener.commandAction((Command) commands.elementAt(optionsList.getSelectedIndex()), d);
        }
    }
}
