/*
 * Marks a range of parts, from start to end inclusive, with an optional url, a kind and a sound.
 */
package unnamed;

public final class LinkRegion {
   public int start;
   public int end;
   public String url = null;
   public int kind = 0;
   public SoundPlayer sound = null;

   public LinkRegion(int start, int end) {
      this.start = start;
      this.end = end;
   }
}
