/*
 * Holds a rectangle, a type code, a form index, and references to an image, text and several
 * widget objects.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class FormElement {
   int left;
   int top;
   int right;
   int bottom;
   int type;
   int formIndex;
   public Image image;
   public GraphicsState text;
   public LabeledEntry input;
   public TabHeader button;
   public ScrollableList select;
   public NamedValue textArea;
   public NamedFlag checkbox;
}
