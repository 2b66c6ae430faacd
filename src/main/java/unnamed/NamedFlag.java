/*
 * Pairs a text label with a checked state supplied at construction.
 */
package unnamed;

final class NamedFlag {
    public String label;
    public boolean checked = false;

    NamedFlag(String name, boolean state) {
        label = name;
        checked = state;
    }
}
