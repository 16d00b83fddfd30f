/*
 * Runs a MIDlet game skeleton. It owns the driver canvas, a loop thread, a small integer state
 * machine, viewport scrolling, key and pointer input, option storage in a record store, a loading
 * splash and an uncompressed PNG encoder. The constructor shows the canvas and loads options.
 * startApp resets and starts the thread, whose run method does one-time setup through initMidlet
 * and then loops: it applies a pending nextState via changeState, measures frame time, samples
 * keys and calls the subclass update, then requests a repaint. Input handlers and commandAction
 * only write shared fields such as keyState, nextState and paused, which the loop reads on its
 * next frame.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import fendario.drivers.DeviceDriver;

public abstract class GameBase extends MIDlet implements Runnable,
        CommandListener {
    //Basic
    public static DeviceDriver driver;
    /**
     * Created once in startApp; the null check keeps a later startApp from starting a second loop.
     */
    public Thread gameThread;
    /**
     * While true the loop keeps throttling but skips logic and repaint, and both key handlers
     * return at once.
     */
    public boolean paused;
    /**
     * Target milliseconds between frame starts; 33 gives about 30 frames per second when the
     * device keeps up.
     */
    public int frameDelay = 33;
    // viewport
    public int marginX;
    /**
     * marginX and marginY centre content smaller than the screen; setContentSize clamps them to
     * zero for larger content, where scrolling takes over.
     */
    public int marginY;
    public int contentWidth;
    public int contentHeight;
    /**
     * Recomputed on every paintView as the content-to-screen translation; updatePointer subtracts
     * it to turn touch positions into content coordinates.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Set by content size, pan and resume changes so that the next paintView clears the whole
     * screen; paintView clears it again.
     */
    public boolean needsRedraw;
    public int screenWidth; // current device viewport.
    public int screenHeight;
    // basic commands
    public Command backCommand;
    public Command exitCommand;
    public Command newGameCommand;
    public Command continueCommand;
    public Command instructionsCommand;
    public Command aboutCommand;
    public Command vibrateOnCommand;
    public Command vibrateOffCommand;
    /**
     * Restored in the constructor and written by saveOptions.
     */
    public static boolean vibrateOn = true;
    // Input
    public KeyState keyState;
    // Application flow
    public boolean initialized;
    public boolean stateInitialized;
    public int state;
    /**
     * Writers only set nextState; the loop applies it through changeState at the start of a frame,
     * so key flags are reset at a single point.
     */
    public int nextState;
    /**
     * Milliseconds spent in the current state; keyPressed needs more than 500 before FIRE may skip
     * a state.
     */
    public int stateTime;
    public boolean skipAllowed = true;
    // canvas
    public Canvas canvas;
    public boolean colorDisplay;
    //play area background
    public Image background;
    public int backgroundColor;
    public int level; // the level being played, from 0
    public boolean restartPending;
    public int lives;
    // Timers
    public int levelTime;
    /**
     * Distinct from keyState; each frame the loop passes keyState to keyProcessor.update before
     * calling update.
     */
    public KeyState keyProcessor = new KeyState();
    // milliseconds elapsed in the last frame
    public int frameMillis;
    //tick counter relative to state change
    public int frameCount;
    // Splash screen
    public Image bufferImage;
    public Graphics bufferGraphics;
    /**
     * The constructor reaches 20, and setLoadProgress maps 0 to 100 percent onto 20 to 100.
     */
    public int loadProgress; // 0-100
    /**
     * Static flags: the grey swirl is drawn only once, and drawSwirl uses introOffset to continue
     * from the last row drawn.
     */
    public static boolean introDrawn;
    public static int introOffset;
    //screen offset
    public int panX;
    public int panY;
    // set while a repaint is pending
    public boolean repaintPending;

    /**
     * The driver is cast to Canvas, so DriverFactory must return an object that is both; screen
     * size is read first because the buffer and content size depend on it.
     */
    public GameBase() {
        // Initialize
        driver = DriverFactory.getDriver();
        driver.setGame(this);
        canvas = (Canvas) driver;

        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();

        // switch display to game canvas and paint on it immediately
        Display.getDisplay(this).setCurrent(canvas);
        // Without platform double buffering, frames go into a screen-sized image that paintSplash
        // copies to the screen in one drawImage.
        if (!canvas.isDoubleBuffered()) {
            bufferImage = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
        // Counts as colour only when the display reports at least 255 colours.
        colorDisplay = Display.getDisplay(this).isColor()
                && Display.getDisplay(this).numColors() >= 255;

        // Each requestRepaint during construction redraws the splash at the new progress.
        loadProgress = 4;
        requestRepaint();
        keyState = new KeyState();
        setContentSize(screenWidth, screenHeight);
        // commands
        newGameCommand = new Command("New game", Command.SCREEN, 0);
        instructionsCommand = new Command("Instructions", Command.SCREEN, 1);
        vibrateOnCommand = new Command("Vibrator:On", Command.SCREEN, 4);
        vibrateOffCommand = new Command("Vibrator:Off", Command.SCREEN, 4);
        continueCommand = new Command("Continue game", Command.SCREEN, 0);
        aboutCommand = new Command("About", Command.SCREEN, 6);
        exitCommand = new Command("Exit", Command.SCREEN, 7);
        backCommand = new Command("", Command.SCREEN, 8);
        canvas.setCommandListener(this);
        loadProgress = 10;
        requestRepaint();
        //Load settings
        String options = loadText("", null);
        if (options != null) {
            String[] s = splitString(options, '|');
            int i = 0;
            vibrateOn = s[i++].indexOf('1') >= 0;
        }
        loadProgress = 20;
        requestRepaint();
    }

    /**
     * A resume after pauseApp only clears paused and keeps the current state; any other call
     * resets to the initial state and starts the loop thread if none exists.
     */
    public void startApp() {
        //resume if the application is paused,
        //otherwise reset and start the game loop
        if (this.paused) {
            paused = false;
            return;
        }
        reset();        
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * vibrates the phone for the specified duration milliseconds
     * @param duration
     */
    public void vibrate(long duration) {
        // vibrateOn is not checked here, so callers decide whether to vibrate.
        driver.vibrate(50,duration);
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void clearBackground() {
        setBackground(null);
    }

    /**
     * The content size follows the image so scrolling covers it; with no image it falls back to
     * the screen size, which gives zero margins.
     */
    public void setBackground(Image img) {
        background = img;
        if (img == null) {
            setContentSize(screenWidth, screenHeight);
        } else {
            setContentSize(img.getWidth(), img.getHeight());
        }
    }

    public Form showMessage(String title, String text) {
        return showForm(title, text, true);
    }

    /**
     * Replaces the canvas with a text form; the back command returns to the canvas through
     * commandAction. The loop thread keeps running meanwhile, since nothing here sets paused.
     */
    public Form showForm(String title, String text, boolean backButton) {
        Form form = new Form(title);
        form.append(text);
        if (backButton)
            form.addCommand(backCommand);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
        return form;
    }

    /**
     * Serves both the canvas and every form, since showForm registers this listener as well.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == aboutCommand) {
            showMessage("About", "Boulder 2 v1.02, © Example Games");
        } else if (c == instructionsCommand) {
            showMessage("Instructions",
                    "Collect all hearts and kill all enemies to unlock exit.");
        } else if (c == vibrateOnCommand) {
            // The On command is shown while vibration is on, so choosing it turns vibration off,
            // swaps in the Off command and stores the setting.
            vibrateOn = false;
            canvas.removeCommand(vibrateOnCommand);
            canvas.addCommand(vibrateOffCommand);
            saveOptions();
        } else if (c == vibrateOffCommand) {
            vibrateOn = true;
            canvas.removeCommand(vibrateOffCommand);
            canvas.addCommand(vibrateOnCommand);
            saveOptions();
        } else if (c == exitCommand) {
            // Exit quits only from state 0; elsewhere reset makes the loop enter state 0 on its
            // next frame.
            if (state == 0)
                notifyDestroyed();
            else
                reset();
        } else if (c == newGameCommand) {
            // Only requests the change; changeState applies it on the next loop frame.
            nextState = 3;
        } else if (c == continueCommand) {
            // Clears paused directly rather than through resumeGame, so needsRedraw is not set
            // here.
            paused = false;
        } else if (c == backCommand) {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * Writes "1|" when vibration is on and "|" otherwise, the format the constructor parses.
     */
    public void saveOptions() {
        String options = "";
        if (vibrateOn)
            options += '1';
        saveText("", options + '|');
    }

    public boolean saveText(String name, String text) {
        return saveRecord(name, text.getBytes());
    }

    /**
     * Each name holds one record. The store is deleted and recreated, so the data always becomes
     * record 1, which loadRecord reads. A failed delete is ignored because the store may not exist
     * yet. Returns false if opening or writing fails.
     */
    public boolean saveRecord(String recordName, byte[] data) {
        System.gc();
        // remove old record set, if exists.
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
        }
        // create new and write a record.
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore(recordName, true);
            r.addRecord(data, 0, data.length);
            r.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                r.closeRecordStore();
            } catch (Exception ignore) {}
            return false;
        }
    }

    /**
     * Decodes with the platform default encoding, matching the getBytes call in saveText.
     */
    public String loadText(String name, String defaultValue) {
        byte[] data = loadRecord(name, null);
        if (data != null) {
            return new String(data);
        }
        return defaultValue;
    }

    /**
     * Opens without creating, so a missing store throws and yields defaultValue. The finally block
     * closes on every path and ignores the failure when the store never opened.
     */
    public byte[] loadRecord(String recordName, byte[] defaultValue) {
        RecordStore r = null;
        try {
            // open a record store, read the first record
            // written by saveRecord().
            r = RecordStore.openRecordStore(recordName, false);
            return r.getRecord(1);
        } catch (Exception e) {
            return defaultValue;
        } finally {
            try {
                r.closeRecordStore();
            } catch (Exception ignore) {}
        }
    }

    //Rendering
    // main paint method just paints all
    public void paintAll(Graphics g) {
        paintView(g, 0, 0);
    }

    /**
     * Centres the view on (viewX, viewY), clamped so no content edge enters the screen, then adds
     * pan and margin. Example: screen width 240, content 480, viewX 100: 120-100 = 20, max(20,
     * -240) = 20, min(20, 0) = 0, so the left edge shows. With viewX 400: -280 is clamped to -240,
     * which shows the right edge. Ends with the translation and content clip set for the subclass.
     */
    public void paintView(Graphics g, int viewX, int viewY) {
        // this is the most crude method of calculating which areas need to be redrawn.
        // Paint whole background on clear
        boolean drawFullBackground = needsRedraw
                && (background == null
                || contentWidth < screenWidth
                || contentHeight < screenHeight);
        // beginPaint sets needsRedraw, so the flag must be cleared after it, not before.
        beginPaint(g);
        needsRedraw = false;

        g.setColor(backgroundColor);
        if (drawFullBackground) {
            // Paint background that is anchored to screen even though content is scrolling
            // Not very efficient - only need to paint portions left uncovered by background image.
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        //scroll offset on X
        scrollX = panX
                + marginX
                + Math.min(Math.max(screenWidth/2 - viewX, -contentWidth
                        + screenWidth), 0);

        //scroll offset on Y
        scrollY = panY
                + marginY
                + Math.min(Math.max(screenHeight/2 - viewY, -contentHeight
                        + screenHeight), 0);
        //Since we use the content of the game as background of the game
        //we translate the graphical object with the values obtained above
        //called scrollX and scrollY.
        g.translate(scrollX, scrollY);
        //draw the background image, or fill the content area
        //if the whole screen was not already cleared.
        if (background != null) {
            // Drawn at content origin because g is already translated by the scroll offset.
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (!drawFullBackground) {
            g.fillRect(0, 0, contentWidth, contentHeight);
        }

        applyViewport(g);
    }

    /**
     * Removes any translation left from a previous paint so that absolute screen coordinates
     * apply.
     */
    public void beginPaint(Graphics g) {
        // get rid of old transformation and clipping
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        needsRedraw = true;
    }

    /**
     * Translates by the difference so the result is exactly (scrollX, scrollY) whatever came
     * before. The clip is given in translated coordinates, so its screen origin is (marginX,
     * marginY) and its size is the content size.
     */
    public void applyViewport(Graphics g) {
        g.translate(scrollX - g.getTranslateX(), scrollY - g.getTranslateY());
        g.setClip(marginX - g.getTranslateX(), marginY - g.getTranslateY(),
                contentWidth, contentHeight);
    }

    /**
     * Example: screen 240x320 with content 176x208 gives margins (32, 56); content 480 wide gives
     * -120, which is clamped to 0.
     */
    private void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        // center on screen, if they fit.
        marginY = (screenHeight - contentHeight) / 2;
        marginX = (screenWidth - contentWidth) / 2;
        if (marginX < 0)
            marginX = 0;
        if (marginY < 0)
            marginY = 0;
        needsRedraw = true;
    }

    /**
     * Only a real change of offset forces a full background repaint.
     */
    public void setPan(int panX, int panY) {
        if (panX != this.panX || panY != this.panY)
            needsRedraw = true;
        this.panX = panX;
        this.panY = panY;
    }

    /**
     * State -1 differs from nextState 0, so the loop calls changeState(0) on its next frame.
     * Clearing stateInitialized lets the next entry to state 3 call startLevel again.
     */
    public void reset() {
        level = 0;
        lives = 0;
        nextState = 0;
        state = -1;
        stateInitialized = false;
        // Clean-up for pending changes: start from initial settings
        System.gc();
    }

    public void gameOver() {
        nextState = 2;
    }

    /**
     * With lives left, requests state 3 and sets restartPending, which updateState clears whenever
     * the current state is not 3.
     */
    public void loseLife() {
        lives--;
        if (lives <= 0)
            nextState = 2;
        else {
            nextState = 3;
            restartPending = true;
        }
    }

    /**
     * Sets the successor of the current state. 0 goes to 3, 3 to 1, and 1 to 4. State 4 goes to 2
     * if no lives remain; otherwise it increments level and returns to 3. State 2 calls reset,
     * which yields nextState 0.
     */
    public void updateState() {
        if (state != 3)
            restartPending = false;
        switch (state) {
        case 0:
            nextState = 3;
            return;
        case 1:
            nextState = 4;
            return;
        case 2: //gameover
            reset();
            break;
        case 3:
            nextState = 1;
            return;
        case 4:
            if (lives <= 0) {// oli viimane elu
                nextState = 2;
                return;
            }
            level++;
            nextState = 3;
            break;
        }
    }


    /**
     * Clears all direction and fire flags so a key held across the change is not seen in the new
     * state, and restarts stateTime and frameCount. The first entry to state 3 after a reset swaps
     * the menu command, zeroes levelTime and calls startLevel; later entries skip that until reset
     * clears stateInitialized.
     */
    public void changeState(int nextState) {
        stateTime = 0;
        // Reset direction on state change
        keyState.right = keyState.left = keyState.up = keyState.fire = keyState.down = false;
        frameCount = 0;
        switch (nextState) {
            case 0: { // NEW GAME MENU
                canvas.removeCommand(continueCommand);
                canvas.addCommand(newGameCommand);
                break;
            }
            case 3: {// MAIN GAME
                if (!stateInitialized) {
                    canvas.removeCommand(newGameCommand);
                    canvas.addCommand(continueCommand);
                    levelTime = 0;
                    startLevel();
                    stateInitialized = true;
                }
                break;
            }
        }
        state = nextState;
    }

    /**
     * Example: 50 percent gives 20 + 4000 / 100 = 60.
     */
    public void setLoadProgress(int percent) {
        loadProgress = 20 + percent * 80 / 100;
        requestRepaint();
    }

    public void run() {
        driver.setLights(0,100);
        // One-time setup runs on the loop thread, so initMidlet can load while the splash repaints
        // progress. Menu commands are added only after it finishes.
        if (!initialized) {
            initMidlet();
            setLoadProgress(100);
            canvas.addCommand(instructionsCommand);
            if (vibrateOn)
                canvas.addCommand(vibrateOnCommand);
            else
                canvas.addCommand(vibrateOffCommand);
            canvas.addCommand(aboutCommand);
            canvas.addCommand(exitCommand);
            initialized = true;
        }
        long renderStart;
        long nextRenderStart = 0;
        long time = System.currentTimeMillis();
        for (;;) {
            /*
             * This algorithm targets consistent frame rate whenever possible.
             * Skipping frame before the previous frame was full drawn
             * effectively throttles animation to device's capabilities.
             */
            // Throttle the frame rate.
            long now = System.currentTimeMillis();
            // Sleeps only when at least 15 ms remain before the planned start; otherwise it
            // yields, so a late frame starts at once. Example: frameDelay 33, last start 1000, now
            // 1010: 1033 is not below 1025, so it sleeps 23 ms.
            if (nextRenderStart < now + 15)
                Thread.yield();
            else
                GameBase.sleepMillis(nextRenderStart - now);
            renderStart = System.currentTimeMillis();
            nextRenderStart = renderStart + frameDelay;
            if (!this.paused) {
                frameCount++;
                // Apply pending state change
                // Can't do it sooner, or key state will be ruined
                if (nextState != state) {
                    changeState(nextState);
                    renderStart = System.currentTimeMillis();
                    time = renderStart;
                }
                // Count time in current state
                frameMillis = (int) (System.currentTimeMillis() - time);
                stateTime += frameMillis;
                if (frameMillis > 200)
                    frameMillis = 200;

                // Game logic
                keyProcessor.update(keyState);
                // A tap becomes a FIRE press in onPointerReleased. Clearing fire right after
                // keyProcessor samples it limits the tap to this frame.
                if (dragged) {
                    keyState.fire = false;
                    dragged = false;
                }
                this.update();

                requestRepaint();
            }
            // The next frameMillis then spans one frame start to the next.
            time = renderStart;
        }
    }

    /**
     * serviceRepaints blocks until the paint completes, so drawing time falls inside the loop
     * frame.
     */
    public void requestRepaint() {
        if (!this.repaintPending) {
            this.repaintPending = true;
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }
    }

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void initMidlet();

    public abstract void startLevel();

    /**
     * Sets the same flag as pauseApp, so the loop stops updating and the key handlers ignore
     * input.
     */
    public void pauseGame() {
        System.gc();
        paused = true;
    }

    /**
     * needsRedraw makes the next paintView clear the whole screen.
     */
    public void resumeGame() {
        needsRedraw = true; // ugly state flag
        paused = false;
    }

    // Splash screen swirl
    public void drawSwirl(Graphics g, int ratio, int[] colors, int step) {
        int size = this.screenWidth < screenHeight ? screenWidth : screenHeight;
        int radius = size / 5;
        // radius in fixed point with 8 fractional bits
        int r = radius << 8;
        int a = -r + 2 * r * ratio / 100;
        int startY;

        // After the first draw, later calls resume from the row after the last one drawn once that
        // row is below the centre; otherwise they start from the top again.
        if (introOffset > 0 && introDrawn)
            startY = introOffset;
        else
            startY = -r;
        if (introDrawn)
            introOffset = a + 1;
        int midX = screenWidth / 2;
        int midY = screenHeight / 2;

        for (int y = startY; y < a; y += step) {
            for (int x = -r; x < r; x += 256) {
                int hit = 0;
                if (inRing(x, y, radius))
                    hit++;
                if (inRing(x + 128, y, radius))
                    hit++;
                if (inRing(x, y + 128, radius))
                    hit++;
                if (inRing(x + 128, y + 128, radius))
                    hit++;
                if (hit > 0) {
                    g.setColor(colors[hit]);
                    g.fillRect((x >> 8) + midX, (y >> 8) + midY, 1, 1);
                }
            }
        }
    }

    /**
     * Tests an 8.8 fixed-point point against a ring of the given pixel radius. The radius and
     * coordinates are halved together until the radius is at most 32; for example 48 becomes 24
     * and x 12288 becomes 6144. Squared distance and rr share scale, so the tests compare squared
     * radius fractions. The point must lie within the radius and beyond 15% of it. It must also
     * lie within 25%, beyond 90%, or in an angular band where |x/y| is tested against 0.5 (128),
     * with opposite rules above and below the centre.
     */
    private static final boolean inRing(int x, int y, int r) {
        // Apply fixed-point to x and y as we go along, to avoid overflow.
        while (r > 32) {
            r >>= 1;
            x >>= 1;
            y >>= 1;
        }
        int rr = r * r << 8;
        // Distance from 0x0 multiplied by 256
        int point = (x * x + y * y) >> 8;
        if (point <= rr && point >= 225 * rr / 10000
                && (point <= 625 * rr / 10000 || point >= 8100 * rr / 10000
                || y < 0 && Math.abs((x << 8) / y) > 128 || y > 0
                        && Math.abs((x << 8) / y) <= 128))
            return true;
        else
            return false;
    }

    /**
     * Until initialized, draws the splash: the grey swirl once, then on each call the yellow swirl
     * grown to loadProgress, with the text. Afterwards it calls render only for paints that
     * followed requestRepaint; other paints just copy the existing buffer when there is one.
     * Exceptions from render are dropped.
     */
    public void paintSplash(Graphics g) {
        boolean rendered = repaintPending;
        this.repaintPending = false;
        Graphics o = bufferGraphics == null ? g : bufferGraphics;
        if (!initialized) {
            if (!introDrawn) {
                o.setColor(backgroundColor);
                o.fillRect(0, 0, screenWidth, screenHeight);
                int r = 5;
                int c[];
                c = new int[r];
                // Entries 1 to 4 step from black to the full colour in quarters, indexed by the
                // swirl hit count; entry 0 is unused.
                c[1] = blendColor(0, 0xff708070, 64);
                c[2] = blendColor(0, 0xff708070, 128);
                c[3] = blendColor(0, 0xff708070, 192);
                c[4] = 0xff708070;
                drawSwirl(o, 100, c, 512);
                introDrawn = true;
            }
            int p = loadProgress;
            int c[];
            int r = 5;
            c = new int[r];
            c[1] = blendColor(0, 0xffffff00, 64);
            c[2] = blendColor(0, 0xffffff00, 128);
            c[3] = blendColor(0, 0xffffff00, 192);
            c[4] = 0xffffff00;
            drawSwirl(o, p, c, 256);
            o.setColor(0xffffffff);
            o.drawString("Boulder 2", screenWidth / 2, 4, Graphics.TOP
                    | Graphics.HCENTER);
            // The previous font is restored after drawing the smaller footer text.
            Font f = o.getFont();
            o.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));
            o.drawString("© Example Games", screenWidth / 2, screenHeight
                    - 4, Graphics.BOTTOM | Graphics.HCENTER);
            o.setFont(f);
        } else { // Render game canvas on subsequent loading
            if (rendered)
                try {
                    render(o);
                } catch (Throwable t) {
                }
        }
        if (bufferGraphics != null) {
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Mixes each channel linearly: factor 0 gives c1 and 255 gives c2, and factors above 255 are
     * clamped. The top byte is always zero. Example: c1 0, c2 0xff708070, factor 128: red
     * 112*128/255 = 56, green 128*128/255 = 64, giving 0x384038.
     */
    public static int blendColor(int c1, int c2, int factor) {
        if (factor > 255)
            factor = 255;
        return (((c1 >> 16 & 0xff) * (255 - factor) + (c2 >> 16 & 0xff)
                        * (factor)) / 255 << 16)
                | (((c1 >> 8 & 0xff) * (255 - factor) + (c2 >> 8 & 0xff)
                        * (factor)) / 255 << 8)
                | ((c1 & 0xff) * (255 - factor) + (c2 & 0xff) * (factor)) / 255;
    }

    //In here we track the movements for detecting the direction.
    public void keyPressed(int keyCode) {
        if (this.paused) {
            return;
        }
        // Pressing a direction clears its opposite so keyState never holds both; a release clears
        // only its own flag.
        switch (canvas.getGameAction(keyCode)) {
        case Canvas.UP:
            keyState.up = true;
            // Disable opposite direction key
            keyState.down = false;
            break;
        case Canvas.DOWN:
            keyState.down = true;
            // Disable opposite direction key
            keyState.up = false;
            break;
        case Canvas.LEFT:
            keyState.left = true;
            // Disable opposite direction key
            keyState.right = false;
            break;
        case Canvas.RIGHT:
            keyState.right = true;
            // Disable opposite direction key
            keyState.left = false;
            break;
        case Canvas.FIRE:
            // After 500 ms in state 0, 2, 3 or 4, FIRE advances via updateState instead of setting
            // fire; state 1 and early presses set fire normally.
            if (stateTime > 500 && skipAllowed) {
                //jump out of the state
                switch (this.state) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        updateState();
                        return;
                }
            }
            keyState.fire = true;
            break;
        }
    }

    public void keyReleased(int keyCode) {
        if (this.paused) {
            return;
        }
        switch (canvas.getGameAction(keyCode)) {
        case Canvas.UP:
            keyState.up = false;
            break;
        case Canvas.DOWN:
            keyState.down = false;
            break;
        case Canvas.LEFT:
            keyState.left = false;
            break;
        case Canvas.RIGHT:
            keyState.right = false;
            break;
        case Canvas.FIRE:
            keyState.fire = false;
            break;
        default:

        }
    }

    /**
     * Names starting with "http:" open a network connection through Connector; all others are read
     * as application resources. A missing resource or any failure yields defaultValue. The finally
     * block closes both and ignores failures for those never opened.
     */
    public byte[] loadResource(String name, byte[] defaultValue) {
        InputStream is = null;
        StreamConnection c = null;
        try {
            if (name.startsWith("http:")) {
                c = (StreamConnection) Connector.open(name);
                is = c.openInputStream();
            } else {
                is = getClass().getResourceAsStream(name);
            }
            if (is == null)
                return defaultValue;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int n = 0;
            byte[] data = new byte[256];
            // Copies in 256-byte reads until end of stream.
            while ((n = is.read(data)) != -1) {
                b.write(data, 0, n);
            }
            return b.toByteArray();
        } catch (Exception e) {
            return defaultValue;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps empty fields and always returns at least one element: "a||b" gives ["a", "", "b"], and
     * a trailing delimiter adds a trailing empty string.
     */
    public static String[] splitString(String value, char delimiter) {
        Vector v = new Vector();
        int i, p;
        p = value.indexOf(delimiter, i = 0);
        for (; p >= 0; p = value.indexOf(delimiter, i)) {
            v.addElement(value.substring(i, p));
            i = p + 1;
        }

        v.addElement(value.substring(i, value.length()));

        String[] s = new String[v.size()];
        for (i = 0; i < s.length; i++) {
            s[i] = (String) v.elementAt(i);
        }

        return s;
    }

    /**
     * An interruption just ends the sleep early.
     */
    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    // Pointer handling
    public int pointerDownX, pointerDownY;
    /**
     * Set by a tap so the loop clears keyState.fire after one frame.
     */
    public boolean dragged = false;

    //start the dragging
    public void onPointerPressed(int x, int y) {
        // pointerState 1 marks a press that has not yet moved past the drag threshold.
        pointerDownX = x;
        pointerDownY = y;
        keyState.pointerState = 1;
        updatePointer(x, y);
    }
    //what we need to do at the end of the gesture 
    public void onPointerReleased(int x, int y) {
        //check if we stared and finished the gesture in the same point
        if (keyState.pointerState == 1) {
            // A release with no drag counts as a tap and goes through keyPressed as FIRE, so the
            // state-skipping rule applies too. A release after a drag stops all movement.
            keyPressed(canvas.getKeyCode(Canvas.FIRE));
            dragged = true;
        } else
            keyState.right = keyState.left = keyState.up = keyState.down = false;
        keyState.pointerState = 0;
        updatePointer(x, y);
    }

    /**
     * Once the pointer moves more than 3 pixels on either axis from the anchor, directions follow
     * the sign of each delta, possibly two at once. The anchor then moves to the current point.
     * Example: anchor (100, 100), pointer (106, 99): right is set, while up and down stay false.
     */
    public void onPointerDragged(int x, int y) {
        //vectors
        int dx = x - pointerDownX;
        int dy = y - pointerDownY;
        final int DRAG_THRESHOLD = 3;
        //compare the absolute values
        if ((dx < 0 ? -dx : dx) > DRAG_THRESHOLD
                || (dy < 0 ? -dy : dy) > DRAG_THRESHOLD) {
            keyState.pointerState = 2;
            keyState.left = dx < -DRAG_THRESHOLD;
            keyState.right = dx > DRAG_THRESHOLD;
            keyState.up = dy < -DRAG_THRESHOLD;
            keyState.down = dy > DRAG_THRESHOLD;
            // continuous dragging support
            pointerDownX = x;
            pointerDownY = y;
        }
        updatePointer(x, y);
    }

    /**
     * Uses scrollX and scrollY from the last paint, giving content coordinates.
     */
    private final void updatePointer(int x, int y) {
        keyState.pointerX = x - scrollX;
        keyState.pointerY = y - scrollY;
    }

    // PNG image encoder.
    public static Image createPng(int[] pixels, int width, int height) {
        byte[] b = encodePng(pixels, width, height);
        return Image.createImage(b, 0, b.length);
    }

    /**
     * Builds an uncompressed PNG: signature, IHDR for 8-bit RGBA, one IDAT chunk holding a zlib
     * stream of stored deflate blocks, and IEND. The layout is sized and written first with gaps.
     * Pixel rows are filled in afterwards, then the Adler-32 and the IDAT CRC, since both depend
     * on them. ARGB ints are reordered to R, G, B, A after a zero filter byte per row.
     */
    public static byte[] encodePng(int[] pixels, int w, int h) {
        // bytes per scanline: filter byte plus RGBA pixels
        int lineSize = 1 + 4 * w;
        // Whole rows are grouped into blocks whose length fits the 16-bit LEN field. Example: w 16
        // gives lineSize 65 and 754 rows (49010 bytes) per block; h 1000 gives one full block and
        // a last one of 246 rows.
        int IDAT_MAXBLOCK = 49062;
        int SCANLINES_PER_IDAT = IDAT_MAXBLOCK / lineSize;
        int IDAT_BLOCKS = h / SCANLINES_PER_IDAT;
        int idatBlockSize = SCANLINES_PER_IDAT * lineSize;
        int idatSize = IDAT_BLOCKS * (5 + idatBlockSize);
        int lastIdatBlockSize;
        if (h % SCANLINES_PER_IDAT != 0) {
            IDAT_BLOCKS++;
            lastIdatBlockSize = h % SCANLINES_PER_IDAT * lineSize;
            idatSize += lastIdatBlockSize + 5;
        } else {
            lastIdatBlockSize = idatBlockSize;
        }
        // chunkLen is the IDAT chunk: 12 bytes for length, type and CRC, 2 zlib header bytes, 4
        // Adler bytes and the blocks. The 33 bytes before it hold the signature and IHDR, and 12
        // after it hold IEND.
        int chunkLen = 18 + idatSize;
        byte[] b = new byte[33 + chunkLen + 12];
        int p = 0;
        String HDR_SIGNATURE = "\211PNG\r\n\032\n";
        String HDR_IHDR = "IHDR";
        String HDR_IDAT = "IDAT";
        String HDR_IEND = "IEND";
        for (int i = 0; i < 8; i++) {
            b[p++] = (byte) HDR_SIGNATURE.charAt(i);
        }
        int crcStart;
        // IHDR data is 13 bytes: width, height, bit depth 8, colour type 6 (RGBA), then zero
        // compression, filter and interlace.
        p = writeInt(13, b, p);
        crcStart = p;
        p = writeAscii(HDR_IHDR, b, p);
        p = writeInt(w, b, p);
        p = writeInt(h, b, p);
        b[p++] = 8;
        b[p++] = 6;
        b[p++] = 0;
        b[p++] = 0;
        b[p++] = 0;
        // Chunk CRCs cover the type and data but not the length field.
        resetCrc();
        updateCrc(b, crcStart, p - crcStart);
        writeCrc(b, p);
        p += 4;
        int idatStart = p;
        // The chunk length excludes its own length, type and CRC fields.
        p = writeInt(chunkLen - 12, b, p);
        p = writeAscii(HDR_IDAT, b, p);
        // zlib stream header bytes, ahead of the deflate blocks.
        b[p++] = 0x78;
        b[p++] = (byte) 0xda;
        int dp = p;
        // Writes the block headers in file order. blk counts down, so the last block (blk 0) gets
        // the final flag and the remainder size. LEN is little-endian, followed by its one's
        // complement; the data area is skipped and filled later.
        for (int blk = IDAT_BLOCKS - 1; blk >= 0; blk--) {
            int blockSize = blk == 0 ? lastIdatBlockSize : idatBlockSize;
            b[p++] = (byte) (blk == 0 ? 1 : 0);
            b[p++] = (byte) (blockSize & 0xff);
            b[p++] = (byte) (blockSize >> 8 & 0xff);
            b[p++] = (byte) ((blockSize & 0xff) ^ 0xff);
            b[p++] = (byte) ((blockSize >> 8 & 0xff) ^ 0xff);
            p += blockSize;
        }
        // Skips the Adler-32 and the IDAT CRC, which are written once the rows exist.
        p += 4;
        p += 4;
        p = writeInt(0, b, p);
        crcStart = p;
        p = writeAscii(HDR_IEND, b, p);
        resetCrc();
        updateCrc(b, crcStart, p - crcStart);
        writeCrc(b, p);
        p += 4;
        // The Adler-32 runs over every row's bytes, filter byte included, in row order.
        resetAdler();
        for (int j = 0; j < h; j++) {
            int row = j * w;
            int block = j / SCANLINES_PER_IDAT;
            int line = j % SCANLINES_PER_IDAT;
            // Row j goes into block j / SCANLINES_PER_IDAT, past that block's 5-byte header.
            int lineStart = dp + 5 + block * (5 + idatBlockSize) + line * lineSize;
            p = lineStart;
            int stride = w;
            b[p++] = 0;
            while (stride > 0) {
                b[p++] = (byte) (pixels[row] >> 16 & 0xff);
                b[p++] = (byte) (pixels[row] >> 8 & 0xff);
                b[p++] = (byte) (pixels[row] & 0xff);
                b[p++] = (byte) (pixels[row] >> 24 & 0xff);
                row++;
                stride--;
            }
            updateAdler(b, lineStart, lineSize);
        }
        // The Adler-32 goes right after the last block, at dp plus the total block size.
        writeAdler(b, dp + idatSize);
        resetCrc();
        // Covers the type, the zlib header, the blocks and the Adler-32, which is idatSize + 2 + 8
        // bytes from the type onward; the CRC follows them.
        updateCrc(b, idatStart + 4, idatSize + 2 + 8);
        writeCrc(b, idatStart + idatSize + 2 + 8 + 4);
        return b;
    }

    // Chunk writing helpers
    private static int writeInt(int i, byte[] b, int p) {
        b[p++] = (byte) (i >> 24 & 0xff);
        b[p++] = (byte) (i >> 16 & 0xff);
        b[p++] = (byte) (i >> 8 & 0xff);
        b[p++] = (byte) (i & 0xff);
        return p;
    }

    /**
     * Writes the low byte of each char.
     */
    private static int writeAscii(String s, byte[] b, int p) {
        for (int i = 0; i < s.length(); i++) {
            b[p++] = (byte) s.charAt(i);
        }
        return p;
    }

    //Adler-32 implementation
    public static long adler;

    /**
     * Shared static state: a reset, the updates and the final write must run as one sequence, with
     * no other checksum work in between.
     */
    public static void resetAdler() {
        adler = 1;
    }

    public static byte[] writeAdler(byte[] c, int p) {
        c[p++] = (byte) (adler >>> 24);
        c[p++] = (byte) (adler >>> 16);
        c[p++] = (byte) (adler >>> 8);
        c[p] = (byte) adler;
        return c;
    }

    /**
     * The sums are reduced modulo 65521 only after each run of at most 5552 bytes, and the result
     * packs s2 above s1. Example: from reset, one zero byte gives s1 1 and s2 1, so 0x00010001.
     */
    public static void updateAdler(byte[] buf, int p, int length) {
        final int BASE = 65521;
        final int NMAX = 5552;
        int k;
        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        while (length > 0) {
            k = length < NMAX ? length : NMAX;
            length -= k;
            while (k != 0) {
                s1 += buf[p++] & 0xff;
                s2 += s1;
                k--;
            }
            s1 %= BASE;
            s2 %= BASE;
        }
        adler = (s2 << 16) | s1;
    }

    /**
     * One entry per byte value, filled by the static block and used by updateCrc.
     */
    public static final long[] crcTable;
    //CRC-32 implementation
    public static long crc;

    /**
     * Starts with all 32 bits set; writeCrc inverts the value at the end.
     */
    public static void resetCrc() {
        crc = 0xFFFFFFFFL;
    }

    /**
     * Writes the inverted register big-endian without changing crc.
     */
    public static byte[] writeCrc(byte[] c, int p) {
        long finalCrc = ~crc;
        c[p++] = (byte) (finalCrc >> 24 & 0xff);
        c[p++] = (byte) (finalCrc >> 16 & 0xff);
        c[p++] = (byte) (finalCrc >> 8 & 0xff);
        c[p] = (byte) (finalCrc & 0xff);
        return c;
    }

    /**
     * Table-driven, processing the low bits first. Masking with 0xff after the XOR keeps the index
     * in range even for negative bytes.
     */
    public static void updateCrc(byte[] c, int p, int len) {
        for (int i = p; i < p + len; i++) {
            crc = crcTable[(int) ((crc ^ c[i]) & 0xff)] ^ (crc >> 8);
        }
    }

    static {
        // Fill crc table.
        long polynomial = 0xEDB88320L;
        // Each entry is its byte value shifted right eight times, XORing the polynomial whenever a
        // one bit falls out.
        crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1L) == 1L ? polynomial ^ (c >> 1) : (c >> 1);
            }
            crcTable[i] = c;
        }
    }

}
