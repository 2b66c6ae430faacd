package unnamed;

/**
 * Three shapes of record: kind 6 from the first constructor, 12 from the second, the caller's kind
 * from the third. z and i are not stored.
 */
public final class ChatRecord {
    public String title;
    public String subtitle;
    public String displayTitle;
    public boolean enabled;
    public boolean multiline;
    public int position;
    public int limit;
    public int kind;
    public int count;
    public KeyValue[] items;

    public ChatRecord(boolean z, boolean multiline, String title, int i, String subtitle) {
        this.enabled = true;
        this.title = title;
        this.kind = 6;
        this.subtitle = subtitle;
        this.multiline = multiline;
        this.displayTitle = this.title;
    }

    /**
     * multiline is always false here, whatever is passed in.
     */
    public ChatRecord(boolean z, int i, int limit, int position, KeyValue[] items, boolean multiline, int kind) {
        this.enabled = true;
        this.kind = 12;
        this.count = position;
        this.items = items;
        this.multiline = false;
        this.position = kind;
        this.limit = limit;
    }

    public ChatRecord(boolean enabled, String title, int kind, String subtitle) {
        this.enabled = enabled;
        this.title = title;
        this.kind = kind;
        this.subtitle = subtitle;
        this.displayTitle = this.title;
    }
}
