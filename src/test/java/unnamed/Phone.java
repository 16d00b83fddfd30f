package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, headless and in this JVM (one per test class), and drives
 * it as a player does: keys through the driver, commands and list choices through the game's own.
 */
public class Phone {
    /**
     * This holds all output since start and is never cleared, so tests search from an offset they
     * took first. A StringBuffer is used because the emulator's threads append to it while tests
     * read it.
     */
    static final StringBuffer printed = new StringBuffer();
    static Main main;
    static String home;

    /** Starts the game with that driver (null: the one DriverFactory picks) on a device (null: the default). */
    static Main start(String driver, String device) {
        // DriverMain reads this property once, when its class loads.
        if (driver != null) {
            System.setProperty("phone.driver", driver);
        }
        // A fresh home per start (nanoTime) keeps record stores from one run out of the next.
        return start(driver == null ? Main.class.getName() : DriverMain.class.getName(), device,
                new File("target/home-" + System.nanoTime()).getAbsolutePath());
    }

    static Main start(String midlet, String device, String recordHome) {
        home = recordHome;
        // With --rms file, record stores are kept under user.home, so each home has its own.
        System.setProperty("user.home", home);
        final PrintStream out = System.out;
        // Output still reaches the console and is also copied into printed. Each byte becomes one
        // char.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                printed.append((char) b);
                out.write(b);
            }
        }, true));
        // With the system class loader, the MIDlet's classes are the ones this test sees. The cast
        // to Main and reads of static fields such as GameBase.vibrateOn depend on that.
        final ArrayList<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "file"));
        if (device != null) {
            args.addAll(Arrays.asList("--device", device));
        }
        args.add(midlet);
        // Headless.main runs the emulator and does not return, so it gets its own thread.
        new Thread(() -> Headless.main(args.toArray(new String[0]))).start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Main);
        main = (Main) MIDletBridge.getCurrentMIDlet();
        // The game is ready only when it is initialized, on the title, and showing its canvas.
        waitFor("the title", () -> main.initialized && main.state == 0 && current() == main.canvas);
        return main;
    }

    /** Starts the game again in a new JVM on the same record stores; returns what it read at its start. */
    static String restart() throws Exception {
        // This runs Phone.main in a new JVM with the same java and class path, on this home's
        // record stores. Its stderr is merged into stdout.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), Phone.class.getName(), home).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String started = null;
        // All output is read to the end so the child never blocks on a full pipe. The last
        // "started:" line wins, and the result is null if none came.
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith("started:")) {
                started = line;
            }
        }
        p.waitFor();
        return started;
    }

    public static void main(String[] args) {
        start(Main.class.getName(), null, args[0]);
        System.out.println("started: vibrateOn=" + GameBase.vibrateOn + " animated=" + main.animated
                + " reached=" + main.world.getLevel(0).reached);
        // This ends the child JVM, which restart waits for.
        System.exit(0);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 60000, condition);
    }

    /**
     * Polls every 10 ms. On timeout, the failure names the game's state and the screen shown.
     */
    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + main.state + ", showing " + current() + ")");
            }
            GameBase.sleepMillis(10);
        }
    }

    static Displayable current() {
        return Display.getDisplay(main).getCurrent();
    }

    /** Calls a driver's input method (keyPressed, pointerDragged, ...) as the phone does. */
    static void input(String method, int... values) {
        try {
            Class<?>[] types = new Class<?>[values.length];
            Object[] boxed = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                types[i] = int.class;
                boxed[i] = values[i];
            }
            // getMethod finds only public methods, inherited ones included. The method must take
            // exactly values.length ints.
            main.canvas.getClass().getMethod(method, types).invoke(main.canvas, boxed);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int gameAction) {
        // The game action is mapped to the key code of the driver in use.
        input("keyPressed", main.canvas.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        input("keyReleased", main.canvas.getKeyCode(gameAction));
    }

    static void command(Command c) {
        // The command goes straight to the game's listener, with the screen now shown as its
        // source.
        main.commandAction(c, current());
    }

    /** Waits until the phone shows a screen of that title (null: the game's canvas). */
    static Displayable shows(String title) {
        waitFor(title == null ? "the game canvas" : title, () -> title == null ? current() == main.canvas
                : current() != null && title.equals(current().getTitle()));
        return current();
    }

    static List list(String title) {
        waitFor(title, () -> current() instanceof List && title.equals(current().getTitle()));
        return (List) current();
    }

    /** Picks a world or level as the player does, once the game waits for the choice. */
    static void choose(String title, int index) {
        List l = list(title);
        // The selection is made only once the game's choice field reads -1, the way a player picks
        // from a list already shown.
        waitFor("the game to wait for a choice", () -> (l.getTitle().equals("Select World") ? main.worldChoice : main.levelChoice) == -1);
        l.setSelectedIndex(index, true);
        main.commandAction(List.SELECT_COMMAND, l);
    }

    static String[] items(List l) {
        String[] s = new String[l.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = l.getString(i);
        }
        return s;
    }

    /** Back to the title screen: Exit during a game. */
    static void title() {
        // Exit is sent only from a game, because on the title it ends the MIDlet.
        if (main.state != 0) {
            command(main.exitCommand);
        }
        waitFor("the title", () -> main.state == 0 && current() == main.canvas);
    }

    /** New game from the title, that level of the only world, up to the level's intro. */
    static void newGame(int level) {
        newGame(-1, level);
    }

    /** New game from the title, that level of that world (-1: the only world), up to the level's intro. */
    static void newGame(int world, int level) {
        title();
        command(main.newGameCommand);
        if (world >= 0) {
            choose("Select World", world);
        }
        choose("Select Level", level);
        intro();
    }

    static void intro() {
        waitFor("the level intro", () -> main.state == 3 && main.messageLines != null && current() == main.canvas);
    }

    /** Skips the level intro with fire, as soon as the game takes it. */
    static void play() {
        // Fire is pressed only after more than 1000 ms of the intro's transition.
        waitFor("the intro's text", () -> main.transitionTime > 1000);
        press(javax.microedition.lcdui.Canvas.FIRE);
        // Fire is held until play starts, then let go, so it does not stay held into the level.
        waitFor("the game", () -> main.state == 1);
        release(javax.microedition.lcdui.Canvas.FIRE);
    }

    /** Holds a key until the condition holds. */
    static void hold(int gameAction, String what, BooleanSupplier until) {
        press(gameAction);
        waitFor(what, until);
        release(gameAction);
    }

    /** A level pack in FrameSet's format: version 66, title, description, levels of {width, height, ids}. */
    static byte[] pack(String description, int[]... levels) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(66);
        // The 32 bytes of text are "Test" plus four spaces, then the description cut to 24 chars
        // and padded with spaces. "Rules" gives "Test    Rules" followed by 19 spaces.
        b.write(("Test    " + description + "                        ").getBytes(), 0, 32);
        // Like the other fields, this is written as one byte, so counts, sizes and ids must each
        // lie in 0 to 255.
        b.write(levels.length);
        for (int[] level : levels) {
            for (int id : level) {
                b.write(id);
            }
        }
        return b.toByteArray();
    }

    /** Saves a player-made world ("b.h2" + "b.l2") and runs the start code that lists the worlds. */
    static void playerWorld(String description, int[]... levels) {
        byte[] p = pack(description, levels);
        // The header is the first 34 bytes: the version, 32 bytes of text and the level count. The
        // level data follows it.
        main.saveRecord("b.h2", Arrays.copyOf(p, 34));
        main.saveRecord("b.l2", Arrays.copyOfRange(p, 34, p.length));
        // Pausing, running the MIDlet's start code again and resuming lists the worlds again, this
        // one included.
        main.pauseGame();
        main.initMidlet();
        main.resumeGame();
    }
}
