package unnamed;

public final class Dimensions {
	public int width;
	public int height;
	public int right;
	public int bottom;
	public int id = -1;

	/**
	 * _cmd is stored as id; right and bottom start at 0.
	 */
	Dimensions(int _cmd, int _width, int _height) {
		id = _cmd;
		width = _width;
		height = _height;
	}
}
