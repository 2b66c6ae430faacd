package unnamed;

public final class NamedEntry {

	public int type;
	public String text;

	public int x;
	public int y;

	/**
	 * x and y are not set here and start at 0.
	 */
	public NamedEntry(int kind, String value) {
		type = kind;
		text = value;
	}
}
