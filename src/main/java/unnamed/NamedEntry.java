package unnamed;

public final class NamedEntry {

	public int code;
	public String name;

	public int flags;
	public int extra;

	/**
	 * flags and extra are not set here and start at 0.
	 */
	public NamedEntry(int type, String text) {
		code = type;
		name = text;
	}
}
