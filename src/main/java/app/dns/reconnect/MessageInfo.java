/*
 * Bundles a message's default instance with an info string and an object array. All three are
 * stored as given, with no copies or checks.
 */
package app.dns.reconnect;

public final class MessageInfo {
    public final ProtoMessage defaultInstance;
    public final String info;
    public final Object[] objects;

    public MessageInfo(ProtoMessage defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}
