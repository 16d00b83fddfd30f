package unnamed;

public class FrameSet {
	public byte[][] frameData;
	public int[] frameWidths;
	public int frameCount;
	public String title;
	public String description;
	public byte extra;
	public int reserved;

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
		this.frameCount = (array[startOffset++] & 0xFF);
		if (version >= 67) {
			this.extra = array[startOffset++];
		}
		if (startOffset >= array.length) {
			return;
		}
		this.readFrames(array, startOffset);
	}

	public void readFrames(byte[] array, int offset) {
		this.frameData = new byte[this.frameCount][];
		this.frameWidths = new int[this.frameCount];
		for (int i = 0; i < this.frameCount; ++i) {
			final int frameWidth = array[offset++] & 0xFF;
			final int frameHeight = array[offset++] & 0xFF;
			final byte[] frame = new byte[frameWidth * frameHeight];
			for (int j = 0; j < frameWidth * frameHeight; ++j) {
				frame[j] = array[offset++];
			}
			this.frameData[i] = frame;
			this.frameWidths[i] = frameWidth;
		}
	}
}
