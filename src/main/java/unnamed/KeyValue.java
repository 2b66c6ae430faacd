/*
 * A mutable key and value pair with a checked flag that starts false.
 */
package unnamed;

public final class KeyValue {
  public String key;

  public String value;

  public boolean checked = false;

  public KeyValue(String key, String value) {
    this.key = key;
    this.value = value;
  }
}
