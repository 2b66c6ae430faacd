/*
 * Holds one key and value with a display name, a masked flag and a colour; when the display name
 * passed in is null, the key is used as the display name instead.
 */
package unnamed;

public final class LabeledEntry {
        public String key;
        public String value;
        public String displayName;
        public boolean masked;
        public int colour;

        LabeledEntry(String key, String value, String displayName, boolean masked, int colour) {
                this.key = key;
                this.value = value;
                if (displayName != null) {
                        this.displayName = displayName;
                } else {
                        this.displayName = key;
                }

                this.masked = masked;
                this.colour = colour;
        }
}
