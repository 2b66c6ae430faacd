package unnamed;

/**
 * Image cache record: the cached URL, the record store that holds the image, and its last-use
 * time.
 */
public final class ConnectionHandler {
    public String key;
    public String storeName;
    public long timestamp;

    public ConnectionHandler(String key, String storeName, long timestamp) {
        this.key = key;
        this.storeName = storeName;
        this.timestamp = timestamp;
    }
}
