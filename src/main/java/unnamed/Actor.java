/*
 * Moves one sprite over the GameBoard grid, either the key-driven player (code 33) or a
 * wall-following enemy, which the grid marks with 42. steer and queueTurn pick a direction, and
 * tick calls move. move shifts the pixels by speed on every call, but it commits a direction and
 * claims the destination cell only when accumulated is 0, swapping the saved cellValue with the
 * grid. Direction codes are 256 left, 512 right, 1024 down, 2048 up and 0 for none.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
	public int spawnX;
	public int spawnY;
	public int tileX;
	public int tileY;
	public Image[] leftFrames;
	public Image[] rightFrames;
	public Image[] upFrames;
	public Image[] downFrames;
	/**
	 * The asked-for direction; move commits it only at accumulated 0, so a change made mid-tile
	 * waits for the next tile.
	 */
	public int desiredDirection;
	public int appliedDirection;
	public int facing;
	public Image[] currentFrames;
	public int queuedDirection;
	public boolean controlled;
	/**
	 * 0 while in play; activate sets it to 1 once, until reset.
	 */
	public int state;
	public boolean halted;
	public int initialFlags;
	/**
	 * Grid value the actor covers, written back when it leaves; applyCell swaps it for
	 * tileFlags[0].
	 */
	public int cellValue;
	public byte charge; // grows while fire is held: at 8 the player blows up
	public int stepCount;
	public int lastTileX;
	public int lastTileY;
	public int pixelX;
	public int pixelY;
	public Image[] frames;
	public int frameIndex;
	public boolean visible;
	public int frameDelay = 10;
	public long elapsedMs;
	public long pauseStartMs;
	public boolean paused = true;

	public Actor(Image[] leftFrames, Image[] rightFrames, Image[] upFrames, Image[] downFrames, int code) {
		this.visible = true;
		this.controlled = (code == 33);
		// ORs the tile code, 33 or 42, with that code's flags to form the value stamped into the
		// occupied grid cell.
		this.initialFlags = (this.controlled ? (0x21 | GameBoard.tileFlags[33]) : (0x2A | GameBoard.tileFlags[42]));
		this.leftFrames = leftFrames;
		this.rightFrames = rightFrames;
		this.upFrames = upFrames;
		this.downFrames = downFrames;
		this.setFrames(this.leftFrames);
	}

	public void reset() {
		this.desiredDirection = 0;
		this.queuedDirection = 0;
		this.facing = 0;
		this.appliedDirection = 0;
		this.visible = true;
		this.state = 0;
		this.charge = 0;
		this.stepCount = 0;
		this.cellValue = GameBoard.tileFlags[0];
		this.halted = false;
		this.currentFrames = null;
		this.pause();
		this.setFrames(this.leftFrames);
		this.setPosition(this.spawnX * GameBoard.tileSize, this.spawnY * GameBoard.tileSize);
	}

	public void activate(GameBoard g, Actor target) {
		if (this.state != 0) {
			return;
		}
		this.state = 1;
		final boolean leavesHearts = !this.controlled && target != null;
		// Passes 20 as the last argument only for an enemy activated with a target.
		g.emitDirections(this.tileX, this.tileY, (byte) 9, g.currentQueue, leavesHearts ? 20 : 0);
		if (!this.controlled) {
			--g.pendingCount;
		}
	}

	public void steer(GameBoard g, KeyState key) {
		if (this.controlled) {
			this.desiredDirection = this.directionFor(key, g.flipped);
			// Holding action adds 2 per call, so from the 2 seeded by queueTurn three more calls
			// reach 8; releasing halves it each call, 6 to 3 to 1 to 0.
			if (!key.action) {
				if (this.charge <= 0) {
					return;
				}
				this.charge /= 2;
			}
			else if ((this.charge += 2) >= 8) {
				this.activate(g, this);
				return;
			}
			return;
		}
		// Wall following: turn toward the side when it is open, otherwise keep going or turn away
		final int width = g.gridWidth;
		final int index = this.tileY * width + this.tileX;
		int sideOffset;
		int aheadOffset;
		int sideDirection;
		int otherDirection;
		// side is the cell on the actor's right on screen, and otherDirection is the opposite
		// turn; facing left (also the default for 0), it checks the cell above (-width) and the
		// one to the left (-1).
		switch (this.facing) {
		case 512: {
			sideOffset = width;
			aheadOffset = 1;
			sideDirection = 1024;
			otherDirection = 2048;
			break;
		}
		case 1024: {
			sideOffset = -1;
			aheadOffset = width;
			sideDirection = 256;
			otherDirection = 512;
			break;
		}
		case 2048: {
			sideOffset = 1;
			aheadOffset = -width;
			sideDirection = 512;
			otherDirection = 256;
			break;
		}
		default: {
			sideOffset = -width;
			aheadOffset = -1;
			sideDirection = 2048;
			otherDirection = 1024;
			break;
		}
		}
		final int sideCell = g.cellGrid[index + sideOffset] & 0x3F;
		final int aheadCell = g.cellGrid[index + aheadOffset] & 0x3F;
		// So facing left, an open cell above turns it up, unless the player is directly to the
		// left, in which case the next branch keeps it heading on; with both cells blocked it
		// turns down.
		if (((sideCell == 0) || (sideCell == 33)) && aheadCell != 33) {
			this.desiredDirection = sideDirection;
		}
		else if ((aheadCell == 0) || (aheadCell == 33)) {
			this.desiredDirection = this.appliedDirection;
		}
		else {
			this.desiredDirection = otherDirection;
		}
		if (this.facing == 0) {
			this.desiredDirection = 256;
		}
	}

	/**
	 * Between tile boundaries only the first differing key direction is kept, until move consumes
	 * it; action at zero charge seeds charge at 2.
	 */
	public void queueTurn(KeyState key, GameBoard g) {
		final int directionFor = this.directionFor(key, g.flipped);
		if (this.queuedDirection == 0 && this.desiredDirection != directionFor) {
			this.queuedDirection = directionFor;
		}
		if (key.action && this.charge == 0) {
			this.charge = 2;
		}
	}

	private int directionFor(KeyState key, boolean flipped) {
		if (key.left) {
			return 256;
		}
		if (key.right) {
			return 512;
		}
		if (key.up) {
			return flipped ? 1024 : 2048;
		}
		if (key.down) {
			return flipped ? 2048 : 1024;
		}
		return 0;
	}

	public void tick(GameBoard g, int speed, int dt, int accumulated) {
		// Skips a halted actor; after activation the player stops at once, while an enemy stops
		// only once accumulated is back to 0.
		if (this.state > 0 && (this.controlled || accumulated == 0) || this.halted) {
			return;
		}
		this.move(g, speed, accumulated);
		// True when this call completes a tile: with tile size 8 and speed 2, accumulated 6 gives
		// 8 % 8 == 0.
		final boolean aligned = (accumulated + speed) % GameBoard.tileSize == 0;
		if (this.controlled && aligned) {
			if ((this.cellValue & 0x1000) != 0x0) {
				this.applyCell(g);
			}
			else {
				switch (this.cellValue & 0x3F) {
				case 15: {
					this.activate(g, null);
					break;
				}
				case 42: {
					final Actor enemy = g.findEnemyAt(this.tileX, this.tileY);
					this.activate(g, enemy);
					enemy.activate(g, null);
					break;
				}
				}
			}
		}
	}

	private void move(GameBoard g, int speed, int accumulated) {
		int direction = this.appliedDirection;
		if (accumulated == 0) {
			if (this.queuedDirection != 0) {
				this.desiredDirection = this.queuedDirection;
				this.queuedDirection = 0;
			}
			direction = this.desiredDirection;
			if (direction == 0) {
				this.stepCount = 0;
			}
			this.facing = this.desiredDirection;
		}
		final int pixelX = this.pixelX;
		final int pixelY = this.pixelY;
		int nextTileX = this.tileX;
		int nextTileY = this.tileY;
		switch (direction) {
		case 256: {
			this.pixelX -= speed;
			--nextTileX;
			break;
		}
		case 512: {
			this.pixelX += speed;
			++nextTileX;
			break;
		}
		case 1024: {
			this.pixelY += speed;
			++nextTileY;
			break;
		}
		case 2048: {
			this.pixelY -= speed;
			--nextTileY;
			break;
		}
		}
		if (direction != 0 && accumulated == 0) {
			final int cell = g.cellGrid[nextTileY * g.gridWidth + nextTileX];
			// stepCount counts the player's consecutive steps into cells carrying the move's
			// direction bit; from the second such step, a 0x8000 flag there queues the cell.
			if (this.controlled && (cell & direction) != 0x0) {
				++this.stepCount;
				this.lastTileX = nextTileX;
				this.lastTileY = nextTileY;
				if (this.stepCount >= 2 && (cell & 0x8000) != 0x0) {
					g.queueCell(this.lastTileX, this.lastTileY);
				}
			}
			else {
				this.stepCount = 0;
			}
			// A cell holding a unit (sign bit set, 0x40 clear) whose index, in bits 20 to 30,
			// points to one moving up or down.
			final boolean verticalMover = (cell & 0x40) == 0x0 && (cell & Integer.MIN_VALUE) != 0x0 && (g.units[(cell & 0x7FF00000) >> 20].direction & 0xC00) != 0x0;
			// The player enters a cell that lacks the move's direction bit and holds no vertically
			// moving unit, unless its covered cell has 0x40000 plus that bit; an enemy enters only
			// code 0 or the player's 33.
			if (this.controlled && (cell & direction) == 0x0 && !verticalMover && ((this.cellValue & 0x40000) == 0x0 || (this.cellValue & direction) == 0x0)
					|| !this.controlled && ((cell & 0x3F) == 0x0 || (cell & 0x3F) == 33)) {
				// Restore the vacated cell before saving the destination's value and stamping
				// initialFlags; swapping the last two steps would save the actor's own flags.
				g.queuePushes(this.tileX, this.tileY, direction);
				g.setCell(this.tileX, this.tileY, this.cellValue);
				this.cellValue = g.cellGrid[nextTileY * g.gridWidth + nextTileX];
				g.setCell(nextTileX, nextTileY, this.initialFlags);
				if (!this.controlled) {
					switch (cell & 0x3F) {
					case 33: {
						g.player.activate(g, this);
						this.activate(g, null);
						break;
					}
					}
				}
				if (direction == 2048) {
					g.queueCell(nextTileX, nextTileY - 1);
				}
				else if (direction == 1024) {
					g.queueCell(nextTileX, nextTileY + 1);
				}
				this.stepCount = 0;
			}
			else {
				this.pixelX = pixelX;
				this.pixelY = pixelY;
				direction = 0;
			}
		}
		Image[] currentFrames = this.currentFrames;
		// Frames follow desiredDirection, not the applied one, so a blocked actor still faces its
		// input.
		switch (this.desiredDirection) {
		case 256: {
			currentFrames = this.leftFrames;
			break;
		}
		case 512: {
			currentFrames = this.rightFrames;
			break;
		}
		case 1024: {
			currentFrames = this.downFrames;
			break;
		}
		case 2048: {
			currentFrames = this.upFrames;
			break;
		}
		}
		if (currentFrames == null) {
			currentFrames = this.leftFrames;
		}
		if (currentFrames != this.currentFrames) {
			this.setFrames(currentFrames);
		}
		this.currentFrames = currentFrames;
		if (direction == 0) {
			this.pause();
		}
		else {
			this.resume();
		}
		this.appliedDirection = direction;
		this.setPosition(this.pixelX, this.pixelY);
	}

	/**
	 * Called by tick when the player fully arrives on a cell with flag 0x1000: code 20 lowers
	 * pendingCount, 8 halts the player, 32 flips the board, and a unit held in the cell is removed
	 * by its index.
	 */
	public void applyCell(GameBoard g) {
		switch (this.cellValue & 0x3F) {
		case 20: {
			--g.pendingCount;
			break;
		}
		case 8: {
			this.halted = true;
			break;
		}
		case 32: {
			g.toggleFlip();
			break;
		}
		}
		if ((this.cellValue & Integer.MIN_VALUE) != 0x0) {
			g.removeUnit((this.cellValue & 0x7FF00000) >> 20);
		}
		this.cellValue = GameBoard.tileFlags[0];
	}

	public void draw(Graphics g) {
		if (!this.paused) {
			// frameDelay is frames per second: with 4 frames it is 8, so 1300 ms past elapsedMs
			// gives 1300 * 8 / 1000 = 10, which is frame 10 % 4 = 2; while paused the index is
			// kept.
			this.frameIndex = ((int) (System.currentTimeMillis() - this.elapsedMs) * this.frameDelay / 1000 % this.frames.length);
		}
		g.drawImage(this.frames[this.frameIndex], this.pixelX - GameBoard.tileSize, this.pixelY - GameBoard.tileSize, Graphics.TOP | Graphics.LEFT);
	}

	public void setFrames(Image[] frames) {
		this.frameIndex = 0;
		this.frames = frames;
		this.frameDelay = frames.length * 2;
	}

	public void setPosition(int px, int py) {
		this.pixelX = px;
		this.pixelY = py;
		// With tile size 16, a 2-pixel step left from 64 gives 62 and tileX 3 at once, while
		// moving right tileX changes only on reaching 80.
		this.tileX = px / GameBoard.tileSize;
		this.tileY = py / GameBoard.tileSize;
	}

	public void pause() {
		if (this.paused) {
			return;
		}
		this.pauseStartMs = System.currentTimeMillis();
		this.paused = true;
	}

	public void resume() {
		if (!this.paused) {
			return;
		}
		this.elapsedMs += System.currentTimeMillis() - this.pauseStartMs;
		this.paused = false;
	}

	public void start() {
		this.elapsedMs = System.currentTimeMillis();
		this.frameIndex = 0;
		this.visible = true;
		this.paused = false;
	}

	public int frameSetCode() {
		if (this.currentFrames == this.upFrames) {
			return 2048;
		}
		if (this.currentFrames == this.rightFrames) {
			return 512;
		}
		if (this.currentFrames == this.downFrames) {
			return 1024;
		}
		return 256;
	}
}
