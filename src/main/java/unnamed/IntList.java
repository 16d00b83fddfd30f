/*
 * Growable int array; callers write data and size directly, and ensureCapacity reallocates with 20
 * spare slots, keeping the first size values.
 */
package unnamed;

public class IntList {
	public int[] data;
	public int size;

	public IntList(final int capacity) {
		this.data = new int[capacity];
		this.size = 0;
	}

	public void ensureCapacity(final int capacity) {
		if (capacity <= this.data.length) {
			return;
		}
		final int[] data = new int[capacity + 20];
		System.arraycopy(this.data, 0, data, 0, this.size);
		this.data = data;
	}

	public void clear() {
		this.size = 0;
	}
}
