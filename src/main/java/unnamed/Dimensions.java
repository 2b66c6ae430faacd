package unnamed;

public final class Dimensions {
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int color = -1;

	/**
	 * A band of colour behind page text; right and bottom start at 0.
	 */
	Dimensions(int color, int left, int top) {
		this.color = color;
		this.left = left;
		this.top = top;
	}
}
