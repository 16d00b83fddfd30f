package unnamed;

public class Rect {
	public int startX;
	public int startY;
	public int endX;
	public int endY;
}
