/*
 * Holds one list entry: its text, category id, collapsed flag and room count, which
 * adjustRoomCount raises or lowers by a given amount.
 */
package unnamed;

public final class ScrollEntry {

  public String
    text;

  public boolean
    collapsed;

  public int
    categoryId,
    roomCount;

  public ScrollEntry(String text, int categoryId, boolean collapsed, int roomCount) {

    this.text = text;
    this.collapsed = collapsed;
    this.categoryId = categoryId;
    this.roomCount = roomCount;

  }

  /**
   * Direction 0 increases roomCount by amount; any other value decreases it.
   */
  public final void adjustRoomCount(int direction, int amount) {

    roomCount = ((direction == 0) ? roomCount + amount : roomCount - amount);

  }

}
