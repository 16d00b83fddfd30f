/*
 * Runs a tile-grid puzzle board. The constructor sizes tiles to the screen, loads tile and actor
 * images and every level set, and setupLevel then builds a cellGrid with a one-cell border around
 * the chosen level and paints it into boardImage. Each cell int holds a tile id in its low 6 bits
 * and behaviour bits from tileFlags; while the cell is moving it also holds the sign bit and its
 * Mover slot in bits 20 to 30. Each frame, updateFrame steers the actors, picks a direction for
 * every Mover, retires those that stop, and lets processQueue clear queued cells and start timed
 * effects. animateBoard then steps the Movers, restores effects after 400 ms, and opens and blinks
 * the exit; setupLevel must run before these, since it allocates cellGrid and boardGraphics.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance is passed to Actor.steer, Actor.activate and Mover.step, which gives those classes
 * access to the public fields below.
 */
public class GameBoard {

    /* ── loaded resources ─────────────────────────────────── */
    public Vector levels;
    /**
     * Selects the set that setupLevel reads; setupLevel's own argument only picks a level inside
     * that set.
     */
    public int levelIndex;
    /**
     * Both counts feed nextLetter, so each must grow as soon as a set is added, or the next probe
     * would reuse the same letter.
     */
    public int b2LevelCount;         // packaged levels
    public int h2LevelCount;         // player-created levels

    /**
     * Built from the icon sheet, scaled to the default font height; colour displays use icons 0 to
     * 3, others icons 4 to 7.
     */
    public Image arrowUp, arrowDown, arrowLeft, arrowRight;

    /* ── tile flag table ──────────────────────────────────── */
    /* behaviour flags per tile id; OR-ed with the id into each cell */
    public static final int[] tileFlags = new int[0x2b];
    /* [dx,dy] pairs of the cells around a position */
    public static final byte[] neighborOffsets = new byte[0x12];
    /**
     * Paired dx/dy tables used by queuePushes, selected by the direction code in their names;
     * slots the static blocks leave unset are 0. The 256 and 512 tables list all eight neighbours
     * except (-1,0) and (1,0) respectively. The 1024 table lists the row above plus both sides,
     * the 2048 table the row below plus both sides, and 3840, which is 256|512|1024|2048, all
     * eight.
     */
    public static final byte[] dx2048 = new byte[0x5];
    public static final byte[] dy2048 = new byte[0x5];
    public static final byte[] dx1024 = new byte[0x5];
    public static final byte[] dy1024 = new byte[0x5];
    public static final byte[] dx256 = new byte[0x7];
    public static final byte[] dy256 = new byte[0x7];
    public static final byte[] dx512 = new byte[0x7];
    public static final byte[] dy512 = new byte[0x7];
    public static final byte[] dx3840 = new byte[0x8];
    public static final byte[] dy3840 = new byte[0x8];

    /* ── tile image arrays ────────────────────────────────── */
    public Image[] tileImages;   // tile sheet cut into tileSize squares
    public Image[] explosionImages;  // tiles 15..19

    /* ── current level geometry ───────────────────────────── */
    public byte[] levelData;      // tile index array for current level
    /**
     * 0x80000000 marks an active Mover whose slot sits in bits 20 to 30; the array may be longer
     * than gridSize because setupLevel reuses it.
     */
    public int[] cellGrid;        // per-cell tile id (low 6 bits) plus flags

    /**
     * Width and height include the border ring, so each is two more than the level's own size;
     * gridSize is their product.
     */
    public int gridWidth;
    public int gridHeight;
    public int gridSize;
    public static int tileSize;   // tile edge in pixels
    public int speed;             // pixels moved a second
    public int scaleFactor;        // (tileSize*2)<<12 / 1000  → fixed-point factor
    public int smallGap;
    /**
     * Milliseconds summed by animateBoard since redrawBoard reset it; drives the exit blink.
     */
    public int animTime;

    /* ── off-screen board buffer ──────────────────────────── */
    public Image boardImage;
    public Graphics boardGraphics;

    /* ── game state ───────────────────────────────────────── */
    public int pendingCount;   // objects still to be cleared (0 = exit may open)

    /**
     * Grid position of the tile-6 cell found by redrawBoard; animateBoard turns it into tile 8
     * once pendingCount and effectCount allow.
     */
    public int exitX, exitY;
    /**
     * Inverts which cells rise: computeMove and triggerUnit compare bit 0x10000 against it.
     */
    public boolean flipped;   // true after a flip

    /* cells currently in motion */
    public Mover[] units;
    /**
     * Only slots 0 to unitCount-1 are live; removeUnit swaps a retired Mover past this mark so
     * createUnit can reuse the object.
     */
    public int unitCount;

    /* ── vfx ──────────────────────────────────────────────── */
    public Rect[] effects;   // cells temporarily cleared, restored after a delay
    /**
     * Same live-prefix rule as unitCount; updateEffects swap-removes finished entries.
     */
    public int effectCount;

    /* ── work queues ──────────────────────────────────────── */
    public IntList flaggedCells;   // queued cell positions
    /**
     * Each entry packs a tile id in bits 24 to 31, x in bits 12 to 23 and y in bits 0 to 11, the
     * layout emitDirections writes and processQueue reads.
     */
    public IntList currentQueue;   // cells to process this step
    public IntList nextQueue;      // cells for the next step (swapped with current each step)
    /**
     * Filled with (x << 12) | y, and only when main.animated is set.
     */
    public IntList trail;          // trail block locations

    /* ── actors ───────────────────────────────────────────── */
    public Actor player;
    /**
     * loadTiles gives each of the ten slots an Actor; redrawBoard assigns spawn cells to the first
     * enemyCount of them in grid scan order.
     */
    public Actor[] enemies = new Actor[10];      // enemies, following the walls
    public int enemyCount;

    /* ── misc ─────────────────────────────────────────────── */
    public Main main;

    static {
        // Unset ids stay 0. The code below tests these bits: 0x80000 adds the cell to trail,
        // 0x8000 lets computeMove move it, and 0x4000 makes processQueue skip it. 0x20000 makes a
        // cleared cell queue its neighbours, 0x10000 is compared with flipped to choose rising or
        // falling, and 0x80, 0x40 and 0x2000 steer computeMove and triggerUnit. Border tile 5 and
        // tile 15 both carry 0x4000.
        tileFlags[1]  = 0x1040;
        tileFlags[2]  = 0x40300;
        tileFlags[3]  = 0x40C00;
        tileFlags[4]  = 0xf80;
        tileFlags[5]  = 0x4f80;
        tileFlags[6]  = 0xf00;
        tileFlags[8]  = 0x1000;
        tileFlags[10] = 0x8f80;
        tileFlags[14] = 0x28f80;
        tileFlags[15] = 0x4000;
        tileFlags[20] = 0x89080;
        tileFlags[25] = 0x98FC0;
        tileFlags[29] = 0xAF00;
        tileFlags[30] = 0x6D80;
        tileFlags[31] = 0x6E80;
        tileFlags[32] = 0x1040;
        tileFlags[33] = 0xf80;
        tileFlags[42] = 0x80;
    }

    static {
        // Nine (dx,dy) pairs read by emitDirections: (0,0), (-1,0), (1,0), (0,-1), (0,1), then the
        // four diagonals. A count of 5 therefore covers the cell itself and its four orthogonal
        // neighbours.
        neighborOffsets[2] = -1;
        neighborOffsets[4] = 1;
        neighborOffsets[7] = -1;
        neighborOffsets[9] = 1;
        neighborOffsets[10] = -1;
        neighborOffsets[11] = -1;
        neighborOffsets[12] = 1;
        neighborOffsets[13] = -1;
        neighborOffsets[14] = -1;
        neighborOffsets[15] = 1;
        neighborOffsets[16] = 1;
        neighborOffsets[17] = 1;
    }

    static {
        dx2048[0] = -1;
        dx2048[1] = 1;
        dx2048[2] = -1;
        dx2048[4] = 1;
    }

    static {
        dy2048[2] = 1;
        dy2048[3] = 1;
        dy2048[4] = 1;
    }

    static {
        dx1024[0] = -1;
        dx1024[2] = 1;
        dx1024[3] = -1;
        dx1024[4] = 1;
    }

    static {
        dy1024[0] = -1;
        dy1024[1] = -1;
        dy1024[2] = -1;
    }

    static {
        dx256[0] = -1;
        dx256[2] = 1;
        dx256[3] = 1;
        dx256[4] = -1;
        dx256[6] = 1;
    }

    static {
        dy256[0] = -1;
        dy256[1] = -1;
        dy256[2] = -1;
        dy256[4] = 1;
        dy256[5] = 1;
        dy256[6] = 1;
    }

    static {
        dx512[0] = -1;
        dx512[2] = 1;
        dx512[3] = -1;
        dx512[4] = -1;
        dx512[6] = 1;
    }

    static {
        dy512[0] = -1;
        dy512[1] = -1;
        dy512[2] = -1;
        dy512[4] = 1;
        dy512[5] = 1;
        dy512[6] = 1;
    }

    static {
        dx3840[0] = -1;
        dx3840[2] = 1;
        dx3840[3] = -1;
        dx3840[4] = 1;
        dx3840[5] = -1;
        dx3840[7] = 1;
    }

    static {
        dy3840[0] = -1;
        dy3840[1] = -1;
        dy3840[2] = -1;
        dy3840[5] = 1;
        dy3840[6] = 1;
        dy3840[7] = 1;
    }

    /* ════════════════════════════════════════════════════════ */
    /*  Constructor — builds all resources needed before play  */
    /* ════════════════════════════════════════════════════════ */

    public GameBoard(Main main) {
        // Initial size of the Mover and Rect pools and of the IntList capacities; both pools grow
        // by 15 when full.
        final int MAX_UNITS = 10;

        this.main = main;
        // A tenth of the smaller screen side, at least 10: a 240×320 screen gives min(24, 32) =
        // 24.
        tileSize = Math.max(10, Math.min(this.main.screenWidth / 10, this.main.screenHeight / 10));
        // Colour displays snap to a size that has its own sheet, /t_17.png, /t_12.png or
        // /t_10.png, so the 24 above becomes 17. Monochrome keeps 24 and scales the 10-pixel
        // sheet.
        if (this.main.colorDisplay) {
            if (tileSize >= 14) {
                tileSize = 17;
            } else if (tileSize >= 11) {
                tileSize = 12;
            } else {
                tileSize = 10;
            }
        }
        // With tileSize 17 this is 68 pixels a second, four tiles.
        speed = 4 * tileSize;
        // Multiplication binds tighter than the shift, so 17 gives (34 << 12) / 1000 = 139264 /
        // 1000 = 139.
        scaleFactor = (tileSize * 2 << 12) / 1000;
        // Integer division: 17 gives 5, 10 gives 3.
        smallGap = tileSize / 3;
        // Must come before any setupLevel, because redrawBoard writes spawn positions into the
        // Actors created here.
        loadTiles(null, null);

        // A 56×28 buffer has room for eight 14×14 icons, the indices 0 to 7 extracted below.
        PixelBuffer icons = readRaw("/ic.raw", new PixelBuffer(56, 28));
        int arrowSize = Font.getDefaultFont().getHeight();
        if (this.main.colorDisplay) {
            arrowUp    = GameBase.createPng(icons.extract(0, 14, 14).resize(arrowSize, arrowSize).pixels, arrowSize, arrowSize);
            arrowDown  = GameBase.createPng(icons.extract(1, 14, 14).resize(arrowSize, arrowSize).pixels, arrowSize, arrowSize);
            arrowLeft  = GameBase.createPng(icons.extract(2, 14, 14).resize(arrowSize, arrowSize).pixels, arrowSize, arrowSize);
            arrowRight = GameBase.createPng(icons.extract(3, 14, 14).resize(arrowSize, arrowSize).pixels, arrowSize, arrowSize);
        } else {
            arrowUp    = GameBase.createPng(icons.extract(4, 14, 14).scaledCopy(arrowSize, arrowSize, false).pixels, arrowSize, arrowSize);
            arrowDown  = GameBase.createPng(icons.extract(5, 14, 14).scaledCopy(arrowSize, arrowSize, false).pixels, arrowSize, arrowSize);
            arrowLeft  = GameBase.createPng(icons.extract(6, 14, 14).scaledCopy(arrowSize, arrowSize, false).pixels, arrowSize, arrowSize);
            arrowRight = GameBase.createPng(icons.extract(7, 14, 14).scaledCopy(arrowSize, arrowSize, false).pixels, arrowSize, arrowSize);
        }

        byte[] levelBytes;
        levels = new Vector();
        h2LevelCount = 0;
        b2LevelCount = 0;
        // Probes /l/a.b2, /l/b.b2 and so on until loadResource returns null. nextLetter advances
        // because b2LevelCount grows each pass, so three packaged sets are followed by a probe for
        // /l/d.b2.
        while ((levelBytes = this.main.loadResource(new StringBuffer("/l/").append(nextLetter()).append(".b2").toString(), null)) != null) {
            levels.addElement(new FrameSet(levelBytes));
            b2LevelCount++;
        }
        levelIndex = 0;

        char suffix;
        // Player sets continue the same letter sequence, so with three packaged sets the first
        // record is d.h2. suffix is kept so the matching .l2 record uses the same letter before
        // h2LevelCount moves on. A missing record, or one whose first byte is 0, ends the scan.
        while ((levelBytes = this.main.loadRecord(new StringBuffer(String.valueOf(suffix = nextLetter())).append(".h2").toString(), null)) != null) {
            if (levelBytes[0] == 0) break;
            FrameSet level = new FrameSet(levelBytes);
            levels.addElement(level);
            // An optional .l2 record with the same letter adds levels to the set just created.
            byte[] levelData = this.main.loadRecord(new StringBuffer(String.valueOf(suffix)).append(".l2").toString(), null);
            if (levelData != null) {
                level.readLevels(levelData, 0);
            }
            h2LevelCount++;
        }

        units = new Mover[MAX_UNITS];
        effects = new Rect[MAX_UNITS];
        flaggedCells = new IntList(MAX_UNITS);
        currentQueue = new IntList(MAX_UNITS);
        nextQueue = new IntList(MAX_UNITS);
        trail = new IntList(MAX_UNITS);
        // Each pool slot holds an object up front, so createUnit and processQueue reuse them
        // instead of allocating during play.
        for (int i = MAX_UNITS - 1; i >= 0; i--) {
            units[i] = new Mover();
            effects[i] = new Rect();
        }
    }

    /**
     * Drops the old images and Actors and collects garbage first, so the old sheet can be freed
     * before the new one loads; then it rebuilds every Actor from the new frames. With a null
     * image array the sheet comes from resources. Otherwise the given images overwrite tileImages
     * from index 0, up to the shorter length.
     */
    public void loadTiles(String s, Image[] image) {
        this.explosionImages = null;
        this.player = null;
        for (int i = this.enemies.length - 1; i >= 0; i--) {
            this.enemies[i] = null;
        }
        System.gc();
        if (image == null) {
            this.tileImages = null;
            System.gc();
            if (this.main.colorDisplay) {
                this.tileImages = this.loadSpriteFrames(new StringBuffer("/t_").append(tileSize).append(".png").toString(), tileSize, 35, 1);
            } else {
                // The monochrome sheet has 10-pixel tiles. When tileSize differs, frames 0 to 50
                // are rescaled, which covers every index sliceImages reads below (the last enemy
                // frame is 50).
                this.tileImages = this.loadSpriteFrames("/m_.png", 10, 35, 1);
                if (tileSize != 10) {
                    for (int i = 0; i < 51; i++) {
                        this.tileImages[i] = ImageTools.scaleImage(this.tileImages[i], tileSize, tileSize, true);
                    }
                }
            }
        } else {
            System.arraycopy(image, 0, this.tileImages, 0, Math.min(image.length, this.tileImages.length));
        }

        // Frames 15 to 19 as a plain five-frame run.
        this.explosionImages = this.sliceImages(this.tileImages, 15, 5, false, false);
        // Each actor direction takes three frames and ping-pongs them to four, e.g. 33, 34, 35,
        // 34. Right-facing frames are the left ones mirrored. The last Actor argument is the cell
        // id, 33 or 42, that redrawBoard treats as a spawn.
        Image[] playerLeft = this.sliceImages(this.tileImages, 33, 3, true, false);
        Image[] playerRight = this.sliceImages(this.tileImages, 33, 3, true, true);
        Image[] playerUp = this.sliceImages(this.tileImages, 36, 3, true, false);
        Image[] playerDown = this.sliceImages(this.tileImages, 39, 3, true, false);
        Image[] enemyLeft = this.sliceImages(this.tileImages, 42, 3, true, false);
        Image[] enemyRight = this.sliceImages(this.tileImages, 42, 3, true, true);
        Image[] enemyUp = this.sliceImages(this.tileImages, 45, 3, true, false);
        Image[] enemyDown = this.sliceImages(this.tileImages, 48, 3, true, false);
        this.player = new Actor(playerLeft, playerRight, playerUp, playerDown, 33);
        // All enemies share the same frame arrays.
        for (int i = this.enemies.length - 1; i >= 0; i--) {
            this.enemies[i] = new Actor(enemyLeft, enemyRight, enemyUp, enemyDown, 42);
        }
    }

    /**
     * Returns count frames starting at first, optionally mirrored left to right. With pingPong it
     * appends the inner frames in reverse so the run plays back and forth: count 3 gives length 4,
     * with slot 3 equal to slot 1. Unmirrored slots hold the same Image objects as images.
     */
    private Image[] sliceImages(Image[] images, int first, int count, boolean pingPong, boolean mirrored) {
        Image[] slice = new Image[pingPong ? (count + count - 2) : count];
        System.arraycopy(images, first, slice, 0, count);
        if (mirrored) {
            for (int i = 0; i < count; i++) {
                Image image = slice[i];
                int width = image.getWidth();
                int height = image.getHeight();
                Image mirror = Image.createImage(width, height);
                Graphics graphics = mirror.getGraphics();
                for (int x = 0; x < width; x++) {
                    graphics.setClip(x, 0, 1, height);
                    // Clipped to destination column x, the image is shifted so that source column
                    // width - 1 - x lands there, since x - (2x + 1 - width) = width - 1 - x.
                    graphics.drawImage(image, 2 * x + 1 - width, 0, Graphics.TOP | Graphics.LEFT);
                }
                slice[i] = mirror;
            }
        }
        // Runs after mirroring, so the copied frames are the mirrored ones.
        if (pingPong) {
            for (int i = 0; i < count - 2; i++) {
                slice[count + i] = slice[count - 2 - i];
            }
        }
        return slice;
    }

    /**
     * Fills buffer from a stream of 3-byte RGB triples, one pixel per triple, stopping at end of
     * stream or once width × height pixels are set. Colour 0xFF00FF becomes 0xFFFFFF with alpha 0;
     * every other colour gets alpha 0xFF. Any Throwable, a missing resource included, ends reading
     * silently, and the buffer is returned as filled so far.
     */
    public PixelBuffer readRaw(String resourcePath, PixelBuffer buffer) {
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream(resourcePath);
            int pixel = 0;
            int filled = 0;
            byte[] bytes = new byte[3];
            int read;
            while ((read = resourceAsStream.read(bytes, filled, 3 - filled)) != -1 && pixel < buffer.width * buffer.height) {
                // read may return fewer bytes than asked, so a partial triple builds up in bytes
                // until filled reaches 3.
                filled += read;
                if (filled == 3) {
                    final int rgb = (bytes[0] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF);
                    buffer.pixels[pixel++] = ((rgb == 0xFF00FF) ? 0xFFFFFF : (0xFF000000 | rgb));
                    filled = 0;
                }
            }
            resourceAsStream.close();
        } catch (Throwable t) {
        }
        return buffer;
    }

    /* ════════════════════════════════════════════════════════ */
    /*  Level lookup helpers                                   */
    /* ════════════════════════════════════════════════════════ */

    public FrameSet getLevel(int n) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside levels.
        return (FrameSet) this.levels.elementAt(n);
    }

    public char nextLetter() {
        // The letter after the last loaded set: 'a' plus the total count, so two packaged sets and
        // one player set give 'd'.
        return (char) (this.b2LevelCount + this.h2LevelCount + 'a');
    }

    /* ════════════════════════════════════════════════════════ */
    /*  Level state queries                                    */
    /* ════════════════════════════════════════════════════════ */

    public boolean isComplete() {
        // Done once pendingCount holds no enemy or tile-20 cell and the player Actor reports
        // halted.
        return this.pendingCount <= 0 && this.player.halted;
    }

    /* ════════════════════════════════════════════════════════ */
    /*  Level setup / board bootstrap                          */
    /* ════════════════════════════════════════════════════════ */

    public boolean setupLevel(int n) {
        // The set comes from levelIndex; n only picks a level inside it, wrapped by levelCount.
        // The result is true only when n needed no wrap: with 5 levels, n = 7 plays level 2 and
        // returns false.
        FrameSet levelSet = getLevel(levelIndex);
        int levelIdx = n % levelSet.levelCount;
        levelData  = levelSet.levelData[levelIdx];
        gridWidth  = levelSet.levelWidths[levelIdx];
        // Height follows from the data length: 48 bytes at width 8 are 6 rows, and adding the
        // border ring gives a 10×8 grid of 80 cells.
        gridHeight = levelData.length / gridWidth;
        gridWidth  += 2;
        gridHeight += 2;
        gridSize   = gridWidth * gridHeight;
        // Kept when large enough, so its length may exceed gridSize; redrawBoard rewrites only
        // indices below gridSize.
        if (cellGrid == null || cellGrid.length < gridSize) {
            cellGrid = new int[gridSize];
        }
        // The image covers only the inner level cells. A cell at grid x is drawn at (x - 1) *
        // tileSize, so the border falls outside and is clipped.
        int bw = gridWidth  * tileSize - 2 * tileSize;
        int bh = gridHeight * tileSize - 2 * tileSize;
        // Recreated only when the size changes; the old buffer is released first so it can be
        // collected before the new allocation.
        if (boardImage == null || boardImage.getWidth() != bw || boardImage.getHeight() != bh) {
            releaseBuffer();
            boardImage = Image.createImage(bw, bh);
            boardGraphics = boardImage.getGraphics();
        }
        // redrawBoard also resets all per-level state, so setupLevel is the single entry point for
        // starting a level.
        redrawBoard();
        return levelIdx == n;
    }

    public void releaseBuffer() {
        boardImage = null;
        boardGraphics = null;
        System.gc();
    }

    /**
     * Rebuilds cellGrid and the board image from levelData, resets every per-level counter and
     * queue, then turns cells that can already move into Movers. nextQueue is not cleared here
     * because processQueue clears it before use.
     */
    public void redrawBoard() {
        final int HEART_TILE = 20;

        flipped = false;
        pendingCount = 0;
        animTime = 0;
        unitCount = 0;
        effectCount = 0;
        flaggedCells.clear();
        currentQueue.clear();
        trail.clear();
        enemyCount = 0;
        // Inner cell (x, y) reads levelData[(y - 1) * (gridWidth - 2) + (x - 1)]; with gridWidth
        // 10, cell (3, 2) reads index 1 * 8 + 2 = 10.
        for (int i = 0; i < gridSize; ++i) {
            int tileX = i % gridWidth;
            int tileY = i / gridWidth;
            
            // border cells are filled with tile 5
            int tile = (tileX == 0 || tileY == 0 || tileX == gridWidth - 1 || tileY == gridHeight - 1) 
            ? 5 
            : (levelData[(tileY - 1) * (gridWidth - 2) + (tileX - 1)] & 0xff);
            
            // Ids 33 and 42 mark the player and enemy spawns. Each enemy counts toward
            // pendingCount, like each tile-20 cell.
            if (tile == 33 || tile == 42) {
                if (tile == 33) {
                    player.spawnX = tileX;
                    player.spawnY = tileY;
                } else {
                    enemies[enemyCount].spawnX = tileX;
                    enemies[enemyCount++].spawnY = tileY;
                    ++pendingCount;
                }
            } else if (tile == 6) {
                exitX = tileX;
                exitY = tileY;
            } else if (tile == HEART_TILE) {
                ++pendingCount;
            }
            if ((tileFlags[tile] & 0x80000) != 0) {
                addTrail(tileX, tileY);
            }
            // Spawn cells keep their id and flags in cellGrid.
            cellGrid[i] = (tileFlags[tile] | tile);
            // Ids 33 and up are actor frames in tileImages, so those cells are painted with image
            // 0 instead.
            if (tile >= 33) {
                tile = 0;
            }
            boardGraphics.drawImage(tileImages[tile], (tileX - 1) * tileSize, (tileY - 1) * tileSize, Graphics.TOP | Graphics.LEFT);
        }
        // The resets run only after the scan has set the spawn positions.
        player.reset();
        for (int i = enemyCount - 1; i >= 0; --i) {
            enemies[i].reset();
        }
        // Scans every cell, passing column then row to tryActivate, so cells that can already move
        // become Movers before the first frame.
        for (int i = 0; i < gridHeight; ++i) {
            for (int y = 0; y < gridWidth; ++y) {
                tryActivate(y, i);
            }
        }
    }


    /**
     * Packs x into bits 12 and up and y into bits 0 to 11; nothing is recorded unless
     * main.animated is set.
     */
    private void addTrail(int x, int y) {
        if (!main.animated) {
            return;
        }
        // Grows first so the direct write to data stays in bounds.
        trail.ensureCapacity(trail.size + 1);
        trail.data[trail.size++] = ((x << 12) | y);
    }

    /**
     * Queues the neighbours of (posX, posY), taken from the offset table for dir, that have bit
     * 0x8000 but are not yet Movers. A dir other than 256, 512, 1024, 2048 or 3840 queues nothing.
     */
    public void queuePushes(int posX, int posY, int dir) {
        byte[] neighbourOffsetX;
        byte[] neighbourOffsetY;
        switch (dir) {
            case 256: {
                neighbourOffsetX = dx256;
                neighbourOffsetY = dy256;
                break;
            }
            case 512: {
                neighbourOffsetX = dx512;
                neighbourOffsetY = dy512;
                break;
            }
            case 1024: {
                neighbourOffsetX = dx1024;
                neighbourOffsetY = dy1024;
                break;
            }
            case 2048: {
                neighbourOffsetX = dx2048;
                neighbourOffsetY = dy2048;
                break;
            }
            case 3840: {
                neighbourOffsetX = dx3840;
                neighbourOffsetY = dy3840;
                break;
            }
            default: {
                neighbourOffsetX = null;
                neighbourOffsetY = null;
                break;
            }
        }
        if (neighbourOffsetX == null) {
            return;
        }
        // Capacity for the whole table is reserved once, so the loop may write to data directly.
        flaggedCells.ensureCapacity(flaggedCells.size + neighbourOffsetX.length);
        for (int i = neighbourOffsetX.length - 1; i >= 0; --i) {
            int x = posX + neighbourOffsetX[i];
            int y = posY + neighbourOffsetY[i];
            int n = cellGrid[y * gridWidth + x];
            if ((n & 0x8000) != 0 && (n & 0x80000000) == 0x0) {
                flaggedCells.data[flaggedCells.size++] = ((x << 12) | y);
            }
        }
    }

    /**
     * Inverts the rising sense used by computeMove and triggerUnit. A held vertical direction,
     * 2048 or 1024, is swapped so the player's queued move follows the flip. Every cell is
     * rescanned, because cells that were resting may now be free to move the other way.
     */
    public void toggleFlip() {
        flipped = !flipped;
        if (player.queuedDirection == 2048) {
            player.queuedDirection = 1024;
        } else if (player.queuedDirection == 1024) {
            player.queuedDirection = 2048;
        }
        for (int i = 0; i < gridHeight; ++i) {
            for (int j = 0; j < gridWidth; ++j) {
                tryActivate(j, i);
            }
        }
    }

    /**
     * Appends one packed (x << 12) | y entry to flaggedCells.
     */
    public void queueCell(int posX, int posY) {
        flaggedCells.ensureCapacity(flaggedCells.size + 1);
        flaggedCells.data[flaggedCells.size++] = ((posX << 12) | posY);
    }

    /**
     * Swap-removes slot i: the last live Mover moves into i and the removed one goes to the end
     * for reuse. The moved Mover's slot bits are rewritten to i in both its tileValue and its
     * cell, keeping the cell-to-Mover link valid; mask 0x800FFFFF keeps the sign bit and the low
     * 20 bits. Example: with 4 live Movers, removing 1 puts the old slot 3 at slot 1, with index
     * 1.
     */
    public void removeUnit(final int i) {
        if (unitCount > 1 && i < unitCount - 1) {
            final Mover unit = units[i];
            final Mover last = units[unitCount - 1];
            units[i] = last;
            units[unitCount - 1] = unit;
            last.tileValue = ((last.tileValue & 0x800FFFFF) | i << 20);
            cellGrid[gridWidth * last.tileY + last.tileX] = last.tileValue;
        }
        --unitCount;
    }

    /* ════════════════════════════════════════════════════════ */
    /*  Main game update loop                                  */
    /* ════════════════════════════════════════════════════════ */

    public void updateFrame(KeyState keys) {
        // The player steers from keys; enemies get null.
        player.steer(this, keys);
        for (int i = this.enemyCount - 1; i >= 0; i--) {
            this.enemies[i].steer(this, null);
        }

        // Walks down so that removeUnit's swap brings in a Mover from a slot already handled this
        // frame, and none is skipped.
        for (int i = this.unitCount - 1; i >= 0; i--) {
            final Mover unit = this.units[i];
            // directionSet means computeMove already pushed this Mover this frame, so its
            // direction is not recomputed.
            if (!unit.directionSet) {
                unit.direction = this.computeMove(unit.tileX, unit.tileY, unit.lastDirection);
            }
            if (unit.direction == 0) {
                // A Mover that stops after a vertical move (0xC00 is 1024 | 2048) triggers
                // whatever lies beyond it, unless it carries 0x2000.
                if ((unit.lastDirection & 0xC00) != 0x0 && (unit.tileValue & 0x2000) == 0x0) {
                    this.triggerUnit(unit);
                }
                // Masking with 0xFFFFF drops the sign bit and the slot index, turning the cell
                // back into a resting tile; setCell also repaints it.
                this.setCell(unit.tileX, unit.tileY, unit.tileValue & 0xFFFFF);
                this.removeUnit(i);
            }
        }

        // Cleared only after the loop, so a push set on a Mover not yet visited this frame is
        // still honoured.
        for (int i = this.unitCount - 1; i >= 0; i--) {
            this.units[i].directionSet = false;
        }
        // Runs after the Movers, so triggers queued by triggerUnit this frame are cleared in the
        // same frame.
        this.processQueue();
    }

    /**
     * Returns the direction the cell at (x, y) should move, or 0; only cells with 0x8000 move. 256
     * enters x - 1, 512 enters x + 1, 1024 enters y + 1 and 2048 enters y - 1. A target counts as
     * free when its low 6 id bits are 0.
     */
    private int computeMove(final int x, final int y, final int lastDirection) {
        int direction = 0;
        final int index = y * this.gridWidth + x;
        final int cell = this.cellGrid[index];
        if ((cell & 0x8000) != 0x0) {
            // Cells with 0x2000 move only when pushed. The player's previous tile must be this
            // cell after at least two steps, and the player must share its row or column. The cell
            // moves away from the player into a free cell, and the player's desired and queued
            // directions are set to the same code.
            if ((cell & 0x2000) != 0x0) {
                if (this.player.stepCount >= 2 && this.player.lastTileX == x && this.player.lastTileY == y && (this.player.tileY == y || this.player.tileX == x)) {
                    if (this.player.tileX > x && (this.cellGrid[index - 1] & 0x3F) == 0x0) {
                        this.player.desiredDirection = this.player.queuedDirection = 256;
                        return 256;
                    }
                    if (this.player.tileX < x && (this.cellGrid[index + 1] & 0x3F) == 0x0) {
                        this.player.desiredDirection = this.player.queuedDirection = 512;
                        return 512;
                    }
                    if (this.player.tileX == x && this.player.tileY < y && (this.cellGrid[index + this.gridWidth] & 0x3F) == 0x0) {
                        this.player.desiredDirection = this.player.queuedDirection = 1024;
                        return 1024;
                    }
                    if (this.player.tileX == x && this.player.tileY > y && (this.cellGrid[index - this.gridWidth] & 0x3F) == 0x0) {
                        this.player.desiredDirection = this.player.queuedDirection = 2048;
                        return 2048;
                    }
                }
                return 0;
            }
            // Unflipped, cells with 0x10000 rise and the rest fall; flipped reverses this. Rising
            // uses offset -gridWidth and code 2048; falling uses +gridWidth and 1024.
            final boolean rises = (cell & 0x10000) == (this.flipped ? 0 : 0x10000);
            final int fallOffset = rises ? -this.gridWidth : this.gridWidth;
            final int fallStep = rises ? -1 : 1;
            final int fallDirection = rises ? 2048 : 1024;
            final int nextCell = this.cellGrid[index + fallOffset];
            if ((nextCell & 0x3F) == 0x0) {
                direction = fallDirection;
            } else {
                // A side counts as free only when both the side cell and the cell diagonally ahead
                // on that side are empty.
                final boolean leftFree = (this.cellGrid[index + fallOffset - 1] & 0x3F) == 0x0 && (this.cellGrid[index - 1] & 0x3F) == 0x0;
                final boolean rightFree = (this.cellGrid[index + fallOffset + 1] & 0x3F) == 0x0 && (this.cellGrid[index + 1] & 0x3F) == 0x0;
                // A rising cell blocked by another 0x8000 cell pushes it up when y > 1 and the
                // cell two ahead is free, provided neither side is free or the blocker lacks 0x80.
                // The blocker's existing Mover is reused, or a new one is made at y - 1. This cell
                // itself returns 0 unless the player rule below applies.
                if ((!leftFree && !rightFree || (nextCell & 0x80) == 0x0) && rises && (nextCell & 0x8000) != 0x0 && y > 1 && (this.cellGrid[index + 2 * fallOffset] & 0x3F) == 0x0) {
                    Mover pushed;
                    if ((nextCell & 0x80000000) != 0x0) {
                        pushed = this.units[(nextCell & 0x7FF00000) >> 20];
                    } else {
                        pushed = this.createUnit(x, y - 1, 2048);
                    }
                    pushed.direction = 2048;
                    pushed.directionSet = true;
                } else if ((nextCell & 0x80) != 0x0 && ((nextCell & 0x80000000) == 0x0 || !rises)) {
                    // A cell arriving vertically first triggers its own Mover through its slot
                    // bits. tryActivate passes lastDirection 0, so only existing Movers reach
                    // this.
                    if ((lastDirection & 0xC00) != 0x0) {
                        this.triggerUnit(this.units[(cell & 0x7FF00000) >> 20]);
                    }
                    // With both sides free, a Mover already sliding sideways (0x300 is 256 | 512)
                    // keeps the vertical code. Otherwise row parity breaks a tie: both sides free
                    // with lastDirection 0 gives 256 on odd y, e.g. y = 3, and 512 on even y.
                    if (leftFree && rightFree && (lastDirection & 0x300) != 0x0) {
                        direction = fallDirection;
                    } else if (leftFree && (!rightFree || (y & 0x1) != 0x0)) {
                        direction = 256;
                    } else if (rightFree && (!leftFree || (y & 0x1) == 0x0)) {
                        direction = 512;
                    }
                    // If the player stands on the cell just ahead and wants to move in the chosen
                    // direction, the vertical code is used instead.
                    if (this.player.tileX == x && this.player.tileY == y + fallStep && this.player.desiredDirection == direction) {
                        direction = fallDirection;
                    }
                }
            }
            // The player can also push a gravity cell sideways, by the same rule as above but only
            // within a row; this overrides any direction chosen so far.
            if (this.player.stepCount >= 2 && this.player.lastTileX == x && this.player.lastTileY == y && this.player.tileY == y) {
                if (this.player.tileX > x && (this.cellGrid[index - 1] & 0x3F) == 0x0) {
                    this.player.desiredDirection = this.player.queuedDirection = 256;
                    direction = 256;
                } else if (this.player.tileX < x && (this.cellGrid[index + 1] & 0x3F) == 0x0) {
                    this.player.desiredDirection = this.player.queuedDirection = 512;
                    direction = 512;
                }
            }
        }
        return direction;
    }

    /**
     * Acts on the cell one step beyond the Mover in its vertical sense, and does nothing when that
     * cell has 0x40. A Mover with 0x20000 queues itself and its four orthogonal neighbours into
     * currentQueue. One with neither 0x20000 nor 0x40 queues around the next cell if that cell has
     * 0x20000. Otherwise it activates the player (id 0x21 = 33) or the enemy found there (id 0x2A
     * = 42).
     */
    private void triggerUnit(final Mover mover) {
        final int tileValue = mover.tileValue;
        final int tileX = mover.tileX;
        final int nextY = mover.tileY + (((tileValue & 0x10000) == (this.flipped ? 0 : 0x10000)) ? -1 : 1);
        final int index = tileX + nextY * this.gridWidth;
        final int nextCell = this.cellGrid[index];
        if ((tileValue & 0x20000) != 0x0 && (nextCell & 0x40) == 0x0) {
            this.emitDirections(mover.tileX, mover.tileY, (byte)5, this.currentQueue, 0);
        } else if ((tileValue & 0x20000) == 0x0 && (tileValue & 0x40) == 0x0 && (nextCell & 0x40) == 0x0) {
            if ((nextCell & 0x20000) != 0x0) {
                this.emitDirections(tileX, nextY, (byte)5, this.currentQueue, 0);
            } else if ((nextCell & 0x3F) == 0x21) {
                this.player.activate(this, null);
            } else if ((nextCell & 0x3F) == 0x2A) {
                final Actor enemy = this.findEnemyAt(tileX, nextY);
                if (enemy != null) {
                    enemy.activate(this, this.player);
                }
            }
        }
    }

    /**
     * Clears each cell queued in currentQueue, except cells with 0x4000 (border tile 5 and tile 15
     * among them). Each cleared cell becomes tile 15 and starts a Rect that restores the queued id
     * after 400 ms. A cleared cell with 0x20000 queues its own ring into nextQueue, so a chain
     * spreads one ring per call. Removing a Mover, activating an actor or lowering pendingCount
     * for tile 20 (0x14) all happen before the cell is overwritten.
     */
    public void processQueue() {
        this.nextQueue.clear();
        for (int n = 0; n < this.currentQueue.size; ++n) {
            final int packed = this.currentQueue.data[n];
            final int x = (packed & 0xFFF000) >> 12;
            final int y = packed & 0xFFF;
            // The value to restore: the queued id from bits 24 to 31 joined with its tileFlags.
            // With id 0, as every emitDirections call in this class passes, that is 0, an empty
            // cell.
            final int leaves = ((packed & 0xFF000000) >> 24) | GameBoard.tileFlags[(packed & 0xFF000000) >> 24];
            final int index = x + y * this.gridWidth;
            final int cell = this.cellGrid[index];
            if ((cell & 0x4000) == 0x0) {
                if ((cell & 0x20000) != 0x0) {
                    this.emitDirections(x, y, (byte)5, this.nextQueue, 0);
                }
                if ((cell & 0x80000000) != 0x0) {
                    this.removeUnit((cell & 0x7FF00000) >> 20);
                } else if ((cell & 0x3F) == 0x21) {
                    this.player.activate(this, null);
                } else if ((cell & 0x3F) == 0x2A) {
                    final Actor enemy = this.findEnemyAt(x, y);
                    if (enemy != null) {
                        enemy.activate(this, null);
                    }
                }
                if ((cell & 0x3F) == 0x14) {
                    --this.pendingCount;
                }
                // cellGrid changes, but the board image is not repainted here.
                this.cellGrid[index] = (0xF | GameBoard.tileFlags[15]);
                // A full effects pool grows by 15 fresh Rects.
                if (this.effectCount == this.effects.length) {
                    final Rect[] effects = new Rect[this.effectCount + 15];
                    System.arraycopy(this.effects, 0, effects, 0, this.effectCount);
                    this.effects = effects;
                    for (int i = this.effectCount; i < this.effects.length; ++i) {
                        this.effects[i] = new Rect();
                    }
                }
                final Rect rect = this.effects[this.effectCount++];
                rect.time = 0;
                rect.tileX = x;
                rect.tileY = y;
                rect.cell = leaves;
            }
        }
        // The ring queued this call becomes the next currentQueue, and the old list is cleared at
        // the start of the next call.
        final IntList currentQueue = this.currentQueue;
        this.currentQueue = this.nextQueue;
        this.nextQueue = currentQueue;
    }

    // tiles 30 and 31 force the player to the right or left
    public void handleSpecialKeys(KeyState keys) {
        // Acts only while the player's cell has 0x2000; keys is changed in place, and any other id
        // leaves it untouched.
        if ((player.cellValue & 8192) != 0) {
            switch (player.cellValue & 63) {
                case 30: {
                    keys.right = true;
                    keys.left = keys.down = keys.up = false;
                    return;
                }
                case 31: {
                    keys.left = true;
                    keys.right = keys.down = keys.up = false;
                    return;
                }
            }
        }
    }

    /**
     * Order matters: effects are restored first, then Movers step, then the exit is checked. The
     * exit turns from 6 to 8 once pendingCount is 0 or less and no effect is waiting, and it
     * blinks between images id and id + 1.
     */
    public void animateBoard(final int ticks, final int millis, final int tileOffset) {
        this.updateEffects(millis);
        for (int i = this.unitCount - 1; i >= 0; i--) {
            this.units[i].step(this, ticks, tileOffset);
        }
        final int exitIndex = this.exitX + this.exitY * this.gridWidth;
        final int exitTile = this.cellGrid[exitIndex] & 0x3F;
        // exitTile was read before this write, so the frame that opens the exit still draws 6 or
        // 7; 8 or 9 start on the next frame.
        if (exitTile == 6 && this.pendingCount <= 0 && this.effectCount == 0) {
            this.cellGrid[exitIndex] = (0x8 | GameBoard.tileFlags[8]);
        }
        this.animTime += millis;
        // The first 300 ms of each 500 draw image exitTile + 1 and the last 200 ms draw image
        // exitTile; e.g. animTime 1350 leaves 350, so lit is 0.
        final int lit = (this.animTime % 500 >= 300) ? 0 : 1;
        if (exitTile == 8 || exitTile == 6) {
            this.boardGraphics.drawImage(this.tileImages[exitTile + lit], (this.exitX - 1) * GameBoard.tileSize, (this.exitY - 1) * GameBoard.tileSize, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Starts a Mover at (x, y) if the cell is not one already and computeMove finds a direction.
     * lastDirection 0 keeps computeMove from triggering a Mover.
     */
    public boolean tryActivate(final int x, final int y) {
        final int index = x + y * this.gridWidth;
        if ((this.cellGrid[index] & 0x80000000) != 0x0) {
            return false;
        }
        final int direction = this.computeMove(x, y, 0);
        if (direction != 0) {
            this.createUnit(x, y, direction);
            return true;
        }
        return false;
    }

    /**
     * Returns the highest-numbered active enemy on that tile, or null.
     */
    public Actor findEnemyAt(final int x, final int y) {
        for (int i = this.enemyCount - 1; i >= 0; --i) {
            if (this.enemies[i].tileX == x && this.enemies[i].tileY == y) {
                return this.enemies[i];
            }
        }
        return null;
    }

    // restore temporarily cleared cells once their delay has passed
    public void updateEffects(final int millis) {
        // Walks down so the swap-remove below brings in an entry already handled.
        for (int i = this.effectCount - 1; i >= 0; --i) {
            final Rect rect = this.effects[i];
            rect.time += millis;
            if (rect.time > 400) {
                // Restores only if the cell is still tile 15; anything written over it meanwhile
                // is kept. A restored tile 20 counts again in pendingCount, undoing processQueue's
                // decrement.
                if ((this.cellGrid[rect.tileY * this.gridWidth + rect.tileX] & 0x3F) == 0xF) {
                    this.setCell(rect.tileX, rect.tileY, rect.cell);
                    if ((rect.cell & 0x3F) == 0x14) {
                        ++this.pendingCount;
                    }
                }
                // All eight neighbours are then queued, whether or not the cell was restored.
                this.queuePushes(rect.tileX, rect.tileY, 3840);
                if (this.effectCount > 1 && i < this.effectCount - 1) {
                    final Rect last = this.effects[this.effectCount - 1];
                    this.effects[i] = last;
                    this.effects[this.effectCount - 1] = rect;
                }
                --this.effectCount;
            }
        }
    }

    /**
     * Appends count packed entries, one per neighborOffsets pair from count - 1 down to 0, each
     * holding tile in bits 24 to 31; count must not exceed the nine pairs. Addition binds tighter
     * than the shift, so the x offset is added before shifting.
     */
    public void emitDirections(final int x, final int y, final byte count, final IntList list, final int tile) {
        list.ensureCapacity(list.size + count);
        for (int neighbor = count - 1; neighbor >= 0; neighbor--) {
            list.data[list.size++] = ((tile << 24) | ((x + GameBoard.neighborOffsets[neighbor * 2] << 12) | (y + GameBoard.neighborOffsets[neighbor * 2 + 1])));
        }
    }

    /**
     * Marks the cell as a Mover with the sign bit and slot unitCount in bits 20 to 30, paints
     * image 0 over it on the board, and fills the next pool slot, growing the pool by 15 when
     * full. The pixel position is x * tileSize in grid space, one tile beyond where the board
     * image draws that cell.
     */
    private Mover createUnit(int x, int y, int direction) {
        int index = x + y * gridWidth;
        int value = cellGrid[index] | 0x80000000 | unitCount << 20;
        cellGrid[index] = value;
        boardGraphics.drawImage(tileImages[0], (x - 1) * tileSize, (y - 1) * tileSize, Graphics.TOP | Graphics.LEFT);
        if (unitCount == units.length) {
            Mover[] units = new Mover[unitCount + 15];
            System.arraycopy(this.units, 0, units, 0, unitCount);
            this.units = units;
            for (int i = unitCount; i < this.units.length; ++i) {
                this.units[i] = new Mover();
            }
        }
        final Mover mover = units[unitCount++];
        mover.tileX = x;
        mover.tileY = y;
        mover.pixelX = x * tileSize;
        mover.pixelY = y * tileSize;
        mover.tileValue = value;
        mover.tile = (value & 0x3F);
        mover.direction = direction;
        mover.lastDirection = 0;
        mover.directionSet = false;
        return mover;
    }

    /**
     * Writes value and adds a trail entry when it has 0x80000. It repaints only ids below 33,
     * since higher ids are actor frames.
     */
    public void setCell(int x, int y, int value) {
        if ((value & 0x80000) != 0x0) {
            this.addTrail(x, y);
        }
        this.cellGrid[x + y * this.gridWidth] = value;
        if ((value &= 0x3F) < 33) {
            this.boardGraphics.drawImage(this.tileImages[value], (x - 1) * tileSize, (y - 1) * tileSize, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Cuts the sheet into size × size frames row by row, frame i coming from column i % columns
     * and row i / columns; pixels beyond whole frames are dropped. Each frame is filled black
     * first, so transparent sheet pixels come out black instead of a mutable image's initial
     * white. progress is reported to main and rises by progressStep per frame.
     */
    private Image[] loadSpriteFrames(final String path, final int size, int progress, final int progressStep) {
        final Image image = DriverFactory.getDriver().loadImage(path);
        final int columns = image.getWidth() / size;
        final int rows = image.getHeight() / size;
        final Image[] frames = new Image[columns * rows];
        for (int i = 0; i < frames.length; ++i) {
            final Image tile = Image.createImage(size, size);
            final Graphics graphics = tile.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, size, size);
            graphics.drawImage(image, -(i % columns) * size, -(i / columns % rows) * size, Graphics.TOP | Graphics.LEFT);
            frames[i] = tile;
            this.main.setLoadProgress(progress);
            progress += progressStep;
        }
        return frames;
    }
}
