/*
 * A sliding unit on the GameBoard grid. step moves its pixels by speed on every call and, when
 * phase is 0, tries to claim the next cell: either an empty one, or one held by another unit it
 * can displace. targetX and targetY keep the pre-step pixels, which are used to undo the step when
 * blocked and by a pushing unit to snap this one back.
 */
package unnamed;

public class Mover {
	public int pixelX;
	public int pixelY;
	public int tileX;
	public int tileY;
	public int tileValue;
	public int direction;
	public int lastDirection;
	public int tile;
	public boolean directionSet;
	public int targetX;
	public int targetY;

	public void step(GameBoard b, int speed, int phase) {
		if (this.direction == 0) {
			return;
		}
		this.targetX = this.pixelX;
		this.targetY = this.pixelY;
		int nextTileX = this.tileX;
		int nextTileY = this.tileY;
		switch (this.direction) {
		case 1024:
			this.pixelY += speed;
			++nextTileY;
			break;
		case 512:
			this.pixelX += speed;
			++nextTileX;
			break;
		case 256:
			this.pixelX -= speed;
			--nextTileX;
			break;
		case 2048:
			this.pixelY -= speed;
			--nextTileY;
			break;
		}
		if (phase == 0) {
			final int cell = b.cellGrid[nextTileY * b.gridWidth + nextTileX];
			boolean occupyCell = false;
			if ((cell & 0x3F) == 0x0) {
				b.queuePushes(this.tileX, this.tileY, this.direction);
				b.setCell(this.tileX, this.tileY, GameBoard.tileFlags[0]);
				b.cellGrid[nextTileY * b.gridWidth + nextTileX] = this.tileValue;
				this.tileX = nextTileX;
				this.tileY = nextTileY;
				occupyCell = true;
			}
			else {
				// Only a cell holding another unit (sign bit set) can be pushed into
				boolean blocked = (cell & Integer.MIN_VALUE) == 0x0;
				Mover blocker = null;
				if (!blocked) {
					final int index = (cell & 0x7FF00000) >> 20;
					blocker = b.units[index];
					// Horizontal moves are stopped by a unit moving vertically; after that, moves
					// right or down are stopped unless this unit moves vertically and the other
					// horizontally, so left passes non-vertical units, up passes any, and down
					// passes only horizontal ones.
					blocked = ((this.direction & 0x300) != 0x0 && (blocker.direction & 0xC00) != 0x0);
					if (!blocked && ((this.direction & 0xC00) == 0x0 || (blocker.direction & 0x300) == 0x0) && (this.direction == 512 || this.direction == 1024)) {
						blocked = true;
					}
				}
				if (!blocked) {
					// The displaced unit is pulled back to its own last target pixels and tile,
					// stopped, and rewritten into the grid before this unit takes the cell.
					if (blocker.pixelX > blocker.targetX) {
						--blocker.tileX;
					}
					else if (blocker.pixelX < blocker.targetX) {
						++blocker.tileX;
					}
					else if (blocker.pixelY > blocker.targetY) {
						--blocker.tileY;
					}
					else if (blocker.pixelY < blocker.targetY) {
						++blocker.tileY;
					}
					blocker.pixelX = blocker.targetX;
					blocker.pixelY = blocker.targetY;
					blocker.direction = 0;
					b.cellGrid[blocker.tileY * b.gridWidth + blocker.tileX] = blocker.tileValue;
					b.queuePushes(this.tileX, this.tileY, this.direction);
					b.setCell(this.tileX, this.tileY, GameBoard.tileFlags[0]);
					b.cellGrid[nextTileY * b.gridWidth + nextTileX] = this.tileValue;
					this.tileX = nextTileX;
					this.tileY = nextTileY;
					occupyCell = true;
				}
			}
			if (!occupyCell) {
				this.direction = 0;
				this.pixelX = this.targetX;
				this.pixelY = this.targetY;
			}
		}
		this.lastDirection = this.direction;
	}
}
