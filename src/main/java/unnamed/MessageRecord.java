package unnamed;

import java.util.Vector;

public final class MessageRecord {
    public String picture;
    public long timestamp;
    public String ageLabel;
    public int height;
    public Vector links;
    public Vector parts = new Vector();

    /**
     * recordType is not used; ageLabel, height and links keep their defaults.
     */
    public MessageRecord(String picture, int secondsAgo, byte recordType) {
        this.picture = picture;
        this.timestamp = Player2.timestampSecondsAgo(secondsAgo);
    }
}
