/*
 * Data holder for an index with label and detail strings; the labelId argument is not stored.
 */
package unnamed;

public final class MenuItem {
    public int index;
    public String label;
    public String detail;

    public MenuItem(int index, int labelId, String label, String detail) {
        this.index = index;
        this.label = label;
        this.detail = detail;
    }
}
