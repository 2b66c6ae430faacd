/*
 * Plain data holder whose public fields are set by one of three constructors; each constructor
 * fills a different subset and leaves the rest at Java defaults (null, 0, false).
 */
package unnamed;

/**
 * Three shapes of record: kind 6 from the first constructor, 12 from the second, the caller's kind
 * from the third. unusedFlag and unusedNumber are not stored.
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

    public ChatRecord(boolean unusedFlag, boolean multiline, String title, int unusedNumber, String subtitle) {
        this.enabled = true;
        this.title = title;
        this.kind = 6;
        this.subtitle = subtitle;
        this.multiline = multiline;
        // displayTitle copies the title reference once, so assigning title later does not update
        // it.
        this.displayTitle = this.title;
    }

    /**
     * Leaves title, subtitle and displayTitle null, so code reading those fields must handle this
     * shape.
     */
    public ChatRecord(boolean unusedFlag, int unusedNumber, int limit, int count, KeyValue[] items, boolean multiline, int position) {
        this.enabled = true;
        this.kind = 12;
        this.count = count;
        this.items = items;
        // The multiline argument is not read here; this shape always ends with multiline false.
        this.multiline = false;
        this.position = position;
        this.limit = limit;
    }

    /**
     * Leaves multiline false, items null and position, limit and count at 0.
     */
    public ChatRecord(boolean enabled, String title, int kind, String subtitle) {
        this.enabled = enabled;
        this.title = title;
        this.kind = kind;
        this.subtitle = subtitle;
        this.displayTitle = this.title;
    }
}
