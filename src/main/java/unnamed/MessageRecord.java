package unnamed;

import java.util.Vector;

public final class MessageRecord {
    public String name;
    public long timestamp;
    public String title;
    public int status;
    public Vector replies;
    public Vector attachments = new Vector();

    /**
     * recordType is not used; title, status and replies keep their defaults.
     */
    public MessageRecord(String name, int timestamp, byte recordType) {
        this.name = name;
        this.timestamp = Player2.timestampSecondsAgo(timestamp);
    }
}
