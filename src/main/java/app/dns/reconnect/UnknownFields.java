package app.dns.reconnect;

/**
 * Stores a count, an int array of tags and an object array of values, all public and writable.
 */
public final class UnknownFields {
    public int count;
    public int[] tags;
    public Object[] values;

    public UnknownFields(int count, int[] tags, Object[] values) {
        this.count = count;
        this.tags = tags;
        this.values = values;
    }
}
