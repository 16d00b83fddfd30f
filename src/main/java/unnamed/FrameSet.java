/*
 * Parses a level pack from bytes: a version byte that must be 66 or 67, an 8-byte title, a 24-byte
 * description and an unsigned level count. Version 67 adds one extra byte, and the levels follow
 * if any bytes remain.
 */
package unnamed;

public class FrameSet {
	public byte[][] levelData;
	public int[] levelWidths;
	public int levelCount;
	public String title;
	public String description;
	public byte extra;
	public int reached; // highest level reached

	public FrameSet(final byte[] array) {
		int startOffset = 0;
		final byte version = array[startOffset++];
		if (version < 66 || version > 67) {
			throw new IllegalArgumentException();
		}
		this.title = new String(array, startOffset, 8).trim();
		startOffset += 8;
		this.description = new String(array, startOffset, 24).trim();
		startOffset += 24;
		this.levelCount = (array[startOffset++] & 0xFF);
		if (version >= 67) {
			this.extra = array[startOffset++];
		}
		if (startOffset >= array.length) {
			return;
		}
		this.readLevels(array, startOffset);
	}

	public void readLevels(byte[] array, int offset) {
		this.levelData = new byte[this.levelCount][];
		this.levelWidths = new int[this.levelCount];
		for (int i = 0; i < this.levelCount; ++i) {
			// Each level is an unsigned width byte and height byte followed by width*height cells;
			// only the width is kept, since the height follows from the array length.
			final int levelWidth = array[offset++] & 0xFF;
			final int levelHeight = array[offset++] & 0xFF;
			final byte[] level = new byte[levelWidth * levelHeight];
			for (int j = 0; j < levelWidth * levelHeight; ++j) {
				level[j] = array[offset++];
			}
			this.levelData[i] = level;
			this.levelWidths[i] = levelWidth;
		}
	}
}
