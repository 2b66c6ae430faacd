/*
 * Stores one entry's attributes in public fields that other code reads directly. Values arrive in
 * one of two ways. One of the two argument constructors fills a titled entry (title, presence) or
 * a text entry (text, memberCount). Otherwise setAttribute sets them one at a time, mapping a
 * numeric code to a field and parsing numeric values into int or byte. adjustMemberCount then
 * moves memberCount up or down after construction.
 */
package unnamed;

/**
 * Holds attributes set by numeric code. contactId and groupId default to -1, and each constructor sets
 * type (1 titled, 0 text).
 */
public final class FormState
{

    /**
     * extra is not used. presence keeps only its low 8 bits.
     */
    public FormState(String title, int presence, int groupId, int extra)
    {
        // groupId is reset to -1 here, as in every constructor, and then replaced by the groupId
        // argument further down.
        contactId = -1;
        this.groupId = -1;
        type = 1;
        this.title = title;
        this.groupId = groupId;
        // For example, presence 300 is stored as 44 and 200 as -56.
        this.presence = (byte)presence;
        hidden = 0;
    }

    /**
     * flag and extra are not used, so collapsed always starts false.
     */
    public FormState(String text, int groupId, boolean flag, int extra)
    {
        contactId = -1;
        this.groupId = -1;
        type = 0;
        this.text = text;
        collapsed = false;
        this.groupId = groupId;
        memberCount = 0;
    }

    public FormState()
    {
        contactId = -1;
        groupId = -1;
    }

    /**
     * Codes with no case are ignored. Numeric codes go through Integer.parseInt, which throws
     * NumberFormatException on a null or non-numeric value and leaves the field unchanged. Byte
     * fields keep only the low 8 bits, so "256" gives 0.
     */
    public final void setAttribute(int attributeCode, String value)
    {
        switch(attributeCode)
        {
        case 53: // '5'
            contactId = Integer.parseInt(value);
            break;

        case 54: // '6'
            groupId = Integer.parseInt(value);
            break;

        case 55: // '7'
            text = value;
            break;

        case 57: // '9'
            username = value;
            break;

        case 58: // ':'
            userPresence = (byte)Integer.parseInt(value);
            break;

        case 59: // ';'
            network1Id = value;
            break;

        case 60: // '<'
            network1Presence = (byte)Integer.parseInt(value);
            break;

        case 75: // 'K'
            network2Id = value;
            break;

        case 76: // 'L'
            network2Presence = (byte)Integer.parseInt(value);
            break;

        // A switch matches case labels regardless of their order, so the codes listed after
        // default still reach their fields.
        default:
            break;

        case 2: // '\002'
            statusText = value;
            break;

        case 1: // '\001'
            phoneNumber = value;
            break;

        case 90: // 'Z'
            avatarUrl = value;
            break;

        case 78: // 'N'
            network4Presence = (byte)Integer.parseInt(value);
            break;

        case 77: // 'M'
            network4Id = value;
            break;

        case 80: // 'P'
            network3Presence = (byte)Integer.parseInt(value);
            break;

        case 4: // '\004'
            title = value;
            break;

        case 79: // 'O'
            network3Id = value;
            break;

        case 69: // 'E'
            presence = (byte)Integer.parseInt(value);
            break;

        case 70: // 'F'
            hidden = (byte)Integer.parseInt(value);
            break;
        }
    }

    /**
     * Action 0 increments memberCount and any other value decrements it. There is no lower bound,
     * so memberCount can go negative.
     */
    public final void adjustMemberCount(int action, int extra)
    {
        if(action == 0)
            memberCount++;
        else
            memberCount--;
    }

    /**
     * Remains -1 until a constructor argument or code 54 sets it.
     */
    public int groupId;
    public int contactId;
    public String username;
    public byte network3Presence;
    public byte presence;
    public String title;
    public int type;
    public String text;
    public boolean collapsed;
    public byte network1Presence;
    public byte userPresence;
    public byte network4Presence;
    public byte hidden;
    public String statusText;
    public String network3Id;
    public byte network2Presence;
    public int memberCount;
    public String network2Id;
    public String avatarUrl;
    public String network1Id;
    public String phoneNumber;
    public String network4Id;
}
