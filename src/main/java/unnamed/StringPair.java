/*
 * Mutable holder pairing a key string with a value string.
 */
package unnamed;

final class StringPair {
    public String key;
    public String value;

    StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
