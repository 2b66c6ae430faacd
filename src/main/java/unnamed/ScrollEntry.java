package unnamed;

public final class ScrollEntry {

  public String
    text;

  public boolean
    highlighted;

  public int
    width,
    position;

  public ScrollEntry(String text, int width, boolean highlighted, int position) {

    this.text = text;
    this.highlighted = highlighted;
    this.width = width;
    this.position = position;

  }

  /**
   * Direction 0 increases position by speed; any other value decreases it.
   */
  public final void scroll(int direction, int speed) {

    position = ((direction == 0) ? position + speed : position - speed);

  }

}
