package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Emoticon cache entry. aliases lists the other names of the entry, separated by spaces. An alias
 * record has no label and no image.
 */
public final class CacheEntry {
    public String name;
    public String aliases;
    public String label;
    public Image image;

    public CacheEntry() {
    }

    public CacheEntry(String name, String aliases, String label, Image image) {
        this.name = name;
        this.aliases = aliases;
        this.label = label;
        this.image = image;
    }
}
