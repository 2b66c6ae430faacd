/*
 * Plain holder for one record in one of two shapes. The label constructor sets kind 2 and fills
 * subKind, name, code and label. The title/body constructor sets kind 1 and fills type, title,
 * body, extra, index and size. Both drop their first argument, and the no-argument constructor
 * leaves kind 0 and index 0.
 */
package unnamed;

public final class MessageInfo {
    public byte kind;
    public byte subKind;
    public String name;
    public byte code;
    public String label;
    public byte type;
    public String title;
    public String body;
    public String extra;
    public int index = 0;
    public short size;

    public MessageInfo() {
    }

    public MessageInfo(byte ignored, byte subKind, String name, byte code, String label) {
        this.kind = 2;
        this.subKind = subKind;
        this.name = name;
        this.code = code;
        this.label = label;
    }

    public MessageInfo(byte ignored, byte type, String title, String body, String extra, int index, short size) {
        this.kind = 1;
        this.type = type;
        this.title = title;
        this.body = body;
        this.extra = extra;
        this.index = index;
        this.size = size;
    }
}
