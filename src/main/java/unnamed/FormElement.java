package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds bounds, offsets and optional content objects of one form item.
 */
final class FormElement {
   int x;
   int y;
   int width;
   int height;
   int offsetX;
   int offsetY;
   public Image image;
   public GraphicsState style;
   public LabeledEntry entry;
   public TabHeader tab;
   public ScrollableList list;
   public NamedValue value;
   public NamedFlag flag;
}
