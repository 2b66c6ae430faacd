package unnamed;

/**
 * One row of a MessageList2: kind 1 is a room with its counter, kind 2 a header line and kind 3
 * an action. height is set by the list.
 */
public final class ChatMessage {
    public int kind;
    public String text;
    public String counter;
    public int height;

    public ChatMessage(int kind, String text, String counter) {
        this.kind = kind;
        this.text = text;
        this.counter = counter;
    }
}
