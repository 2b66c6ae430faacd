package unnamed;

/**
 * Holds attributes set by numeric code. count and index default to -1, and each constructor sets
 * type (1 titled, 0 text).
 */
public final class FormState
{

    /**
     * extra is not used. level keeps only its low 8 bits.
     */
    public FormState(String title, int level, int index, int extra)
    {
        count = -1;
        this.index = -1;
        type = 1;
        this.title = title;
        this.index = index;
        this.level = (byte)level;
        mode = 0;
    }

    /**
     * flag and extra are not used, so enabled always starts false.
     */
    public FormState(String text, int index, boolean flag, int extra)
    {
        count = -1;
        this.index = -1;
        type = 0;
        this.text = text;
        enabled = false;
        this.index = index;
        depth = 0;
    }

    public FormState()
    {
        count = -1;
        index = -1;
    }

    /**
     * Unknown codes are ignored. Numeric codes go through Integer.parseInt, which throws
     * NumberFormatException on null or non-numeric text. Byte fields keep only the low 8 bits, so
     * "300" stores 44.
     */
    public final void setAttribute(int attributeCode, String value)
    {
        switch(attributeCode)
        {
        case 53: // '5'
            count = Integer.parseInt(value);
            break;

        case 54: // '6'
            index = Integer.parseInt(value);
            break;

        case 55: // '7'
            text = value;
            break;

        case 57: // '9'
            iconName = value;
            break;

        case 58: // ':'
            flags = (byte)Integer.parseInt(value);
            break;

        case 59: // ';'
            label = value;
            break;

        case 60: // '<'
            style = (byte)Integer.parseInt(value);
            break;

        case 75: // 'K'
            hint = value;
            break;

        case 76: // 'L'
            align = (byte)Integer.parseInt(value);
            break;

        default:
            break;

        case 2: // '\002'
            details = value;
            break;

        case 1: // '\001'
            description = value;
            break;

        case 90: // 'Z'
            tag = value;
            break;

        case 78: // 'N'
            kind = (byte)Integer.parseInt(value);
            break;

        case 77: // 'M'
            nameText = value;
            break;

        case 80: // 'P'
            weight = (byte)Integer.parseInt(value);
            break;

        case 4: // '\004'
            title = value;
            break;

        case 79: // 'O'
            link = value;
            break;

        case 69: // 'E'
            level = (byte)Integer.parseInt(value);
            break;

        case 70: // 'F'
            mode = (byte)Integer.parseInt(value);
            break;
        }
    }

    /**
     * Action 0 increments depth and any other value decrements it. There is no lower bound, so
     * depth can go negative.
     */
    public final void adjustDepth(int action, int extra)
    {
        if(action == 0)
            depth++;
        else
            depth--;
    }

    public int index;
    public int count;
    public String iconName;
    public byte weight;
    public byte level;
    public String title;
    public int type;
    public String text;
    public boolean enabled;
    public byte style;
    public byte flags;
    public byte kind;
    public byte mode;
    public String details;
    public String link;
    public byte align;
    public int depth;
    public String hint;
    public String tag;
    public String label;
    public String description;
    public String nameText;
}
