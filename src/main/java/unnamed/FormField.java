/*
 * Plain data holder for one menu row. The four constructors fill different subsets of the fields,
 * and the two longer ones chain to the seven-argument one. Any field a constructor leaves alone
 * keeps its declared default.
 */
package unnamed;

/**
 * One row of a ScrollMenu. target is the link the row opens, if any; divider draws a separator line
 * under the row.
 */
public final class FormField
{
    /**
     * With the three-argument constructor, iconId stays -1 and type stays 1, since that
     * constructor sets neither.
     */
    public int iconId = -1;
    public String label;
    public byte type = 1;
    public String subText;
    public int position = -1;
    public String target;
    public String trailingText;
    public boolean hasArrow;
    public boolean divider;

    public FormField(int iconId, String label, byte type, String subText, int position, String target, boolean hasArrow)
    {
        this.iconId = iconId;
        this.label = label;
        this.type = type;
        this.subText = subText;
        this.position = position;
        this.target = target;
        this.hasArrow = hasArrow;
    }

    /**
     * The chained call leaves trailingText unset, so it is filled in afterwards; divider stays
     * false.
     */
    public FormField(int iconId, String label, byte type, String subText, int position, String target, String trailingText, boolean hasArrow)
    {
        this(iconId, label, type, subText, position, target, hasArrow);
        this.trailingText = trailingText;
    }

    /**
     * Takes divider in place of target. Target is always null here, and trailingText and divider
     * are set after the chained call.
     */
    public FormField(int iconId, String label, byte type, String subText, int position, String trailingText, boolean hasArrow, boolean divider)
    {
        this(iconId, label, type, subText, position, null, hasArrow);
        this.trailingText = trailingText;
        this.divider = divider;
    }

    /**
     * Does not chain. iconId, type and position keep their defaults (-1, 1, -1), and subText,
     * trailingText and hasArrow stay unset.
     */
    public FormField(String label, String target, boolean divider)
    {
        this.label = label;
        this.target = target;
        this.divider = divider;
    }
}
