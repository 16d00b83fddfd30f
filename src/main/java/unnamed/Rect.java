/*
 * Plain data holder for a time, a tile position and a cell value.
 */
package unnamed;

public class Rect {
	public int time;
	public int tileX;
	public int tileY;
	public int cell;
}
