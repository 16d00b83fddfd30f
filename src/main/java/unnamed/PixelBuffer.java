/*
 * Holds a row-major int pixel array with its width and height. extract and copyInto cut one tile
 * out of a sheet. resize rescales in place in two separable passes, interpolating when enlarging
 * and area-averaging when shrinking, and may grow the array, so afterwards pixels can be longer
 * than width * height. scaledCopy is a nearest-neighbour scale.
 */
package unnamed;

/// Utility class for uncompressed ARGB images
public class PixelBuffer {
	public int[] pixels;
	public int width;
	public int height;

	public PixelBuffer(int width, int height) {
		this.allocate(width, height);
	}

	private void allocate(int width, int height) {
		this.pixels = new int[width * height];
		this.width = width;
		this.height = height;
	}

	public PixelBuffer extract(int tilePos, int newWidth, int newHeight) {
		return this.copyInto(tilePos, new PixelBuffer(newWidth, newHeight));
	}

	public PixelBuffer copyInto(int tilePos, PixelBuffer target) {
		// Tiles are numbered row by row across the sheet: a 64-wide sheet of 16x16 tiles has 4 per
		// row, so tilePos 5 starts at 16 * 64 + 16 = 1040.
		final int tilesPerRow = this.width / target.width;
		final int columnOffset = tilePos % tilesPerRow * target.width;
		final int start = tilePos / tilesPerRow * this.width * target.height + columnOffset;
		for (int i = 0; i < target.height; ++i) {
			System.arraycopy(this.pixels, start + this.width * i, target.pixels, i * target.width, target.width);
		}
		return target;
	}

	public PixelBuffer resize(final int newWidth, int newHeight) {
		if (newHeight == -1) {
			// Passing -1 for one dimension keeps the aspect ratio.
			newHeight = newWidth * this.height / this.width;
		}
		int width;
		if (newWidth == -1) {
			width = newHeight * this.width / this.height;
		}
		else {
			width = newWidth;
		}
		// Room for the larger of the horizontal-pass result and the final image, both at the new
		// width.
		final int required = ((width * this.height > width * newHeight) ? (width * this.height) : (width * newHeight));
		if (this.pixels.length < required) {
			final int[] pixels = new int[required];
			System.arraycopy(this.pixels, 0, pixels, 0, this.width * this.height);
			this.pixels = pixels;
			System.gc();
		}
		// Horizontal pass: interpolate when enlarging, average when shrinking
		if (width > this.width) {
			// Enlarging runs from the last pixel backward, so each write lands at or after the
			// source it reads and the pass can work in place. Source positions are 8.8 fixed
			// point: widening 3 to 5 gives col 1 a pos of 128, a half blend of pixels 0 and 1.
			int dst = width * this.height - 1;
			final int srcSpan = this.width - 1 << 8;
			final int dstSpan = width - 1;
			for (int row = this.height - 1; row >= 0; --row) {
				final int rowStart = row * this.width;
				for (int col = width - 1; col >= 0; --col) {
					final int pos = col * srcSpan / dstSpan;
					final int src = (pos >> 8) + rowStart;
					if ((pos & 0xFF) == 0x0) {
						this.pixels[dst--] = this.pixels[src];
					}
					else {
						this.pixels[dst--] = this.blendColor(this.pixels[src], this.pixels[src + 1], pos & 0xFF);
					}
				}
			}
		}
		else {
			// step is source pixels per output in 20.12 fixed point; each source pixel adds 4096,
			// and any excess over step carries into the next output. Shrinking 4 to 3 gives step
			// 5461: the second pixel puts 1365 into the first output and carries 2731.
			final int step = (this.width << 12) / width;
			int src = 0;
			int dst = 0;
			for (int row = 0; row < this.height; ++row) {
				int filled = 0;
				int alpha = 0;
				int red = 0;
				int green = 0;
				int blue = 0;
				for (int col = 0; col < this.width; ++col) {
					filled += 4096;
					final int color = this.pixels[src++];
					final int weight = 4096 - ((filled <= step) ? 0 : (filled - step));
					alpha += weight * (color >> 24 & 0xFF);
					red += weight * (color >> 16 & 0xFF);
					green += weight * (color >> 8 & 0xFF);
					blue += weight * (color & 0xFF);
					if (filled >= step || col == this.width - 1) {
						this.pixels[dst++] = alpha / step << 24 | red / step << 16 | green / step << 8 | blue / step;
						final int rest = 4096 - weight;
						filled = rest;
						alpha = rest * (color >> 24 & 0xFF);
						red = rest * (color >> 16 & 0xFF);
						green = rest * (color >> 8 & 0xFF);
						blue = rest * (color & 0xFF);
					}
				}
			}
		}
		// Vertical pass
		if (newHeight > this.height) {
			// Rows now have the new width, and enlarging again runs bottom-up per column so it can
			// work in place.
			final int srcSpan = this.height - 1 << 8;
			final int dstSpan = newHeight - 1;
			for (int col = width - 1; col >= 0; --col) {
				int dst = (newHeight - 1) * width + col;
				for (int row = newHeight - 1; row >= 0; --row) {
					final int pos = row * srcSpan / dstSpan;
					final int src = (pos >> 8) * width + col;
					if ((pos & 0xFF) == 0x0) {
						this.pixels[dst] = this.pixels[src];
					}
					else {
						this.pixels[dst] = this.blendColor(this.pixels[src], this.pixels[src + width], pos & 0xFF);
					}
					dst -= width;
				}
			}
		}
		else {
			final int step = (this.height << 12) / newHeight;
			for (int col = 0; col < width; ++col) {
				int src = col;
				int dst = col;
				int filled = 0;
				int alpha = 0;
				int red = 0;
				int green = 0;
				int blue = 0;
				for (int row = 0; row < this.height; ++row) {
					filled += 4096;
					final int color = this.pixels[src];
					src += width;
					final int weight = 4096 - ((filled <= step) ? 0 : (filled - step));
					alpha += weight * (color >> 24 & 0xFF);
					red += weight * (color >> 16 & 0xFF);
					green += weight * (color >> 8 & 0xFF);
					blue += weight * (color & 0xFF);
					if (filled >= step || row == this.height - 1) {
						this.pixels[dst] = alpha / step << 24 | red / step << 16 | green / step << 8 | blue / step;
						dst += width;
						final int rest = 4096 - weight;
						filled = rest;
						alpha = rest * (color >> 24 & 0xFF);
						red = rest * (color >> 16 & 0xFF);
						green = rest * (color >> 8 & 0xFF);
						blue = rest * (color & 0xFF);
					}
				}
			}
		}
		this.width = width;
		this.height = newHeight;
		return this;
	}

	public PixelBuffer scaledCopy(int newWidth, int newHeight, final boolean returnCopy) {
		if (newHeight == -1) {
			newHeight = newWidth * this.height / this.width;
		}
		if (newWidth == -1) {
			newWidth = newHeight * this.width / this.height;
		}
		final PixelBuffer pixelBuffer = new PixelBuffer(newWidth, newHeight);
		int dst = 0;
		for (int row = 0; row < newHeight; ++row) {
			// Nearest-neighbour: each output row and column maps to a source index by integer
			// scaling, with no blending.
			for (int col = 0, rowStart = row * this.height / newHeight * this.width; col < newWidth; ++col) {
				pixelBuffer.pixels[dst++] = this.pixels[col * this.width / newWidth + rowStart];
			}
		}
		// With returnCopy false, the new pixels replace this buffer's own.
		if (!returnCopy) {
			this.pixels = pixelBuffer.pixels;
			this.width = pixelBuffer.width;
			this.height = pixelBuffer.height;
			return this;
		}
		return pixelBuffer;
	}

	/**
	 * Mixes each channel linearly: amount 0 returns first, and 255 returns second.
	 */
	private int blendColor(final int first, final int second, final int amount) {
		return ((first >> 24 & 0xFF) * (255 - amount) + (second >> 24 & 0xFF) * amount) / 255 << 24
				| ((first >> 16 & 0xFF) * (255 - amount) + (second >> 16 & 0xFF) * amount) / 255 << 16
				| ((first >> 8 & 0xFF) * (255 - amount) + (second >> 8 & 0xFF) * amount) / 255 << 8
				| ((first & 0xFF) * (255 - amount) + (second & 0xFF) * amount) / 255;
	}
}
