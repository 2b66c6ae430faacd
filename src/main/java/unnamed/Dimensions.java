package unnamed;

public final class Dimensions {
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public int id = -1;

	/**
	 * _cmd is stored as id; offsetX and offsetY start at 0.
	 */
	Dimensions(int _cmd, int _width, int _height) {
		id = _cmd;
		width = _width;
		height = _height;
	}
}
