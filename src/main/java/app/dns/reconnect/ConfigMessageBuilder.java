package app.dns.reconnect;

public final class ConfigMessageBuilder {
    public final Object instance;

    // A builder works on a new instance of the message it is made from.
    public ConfigMessageBuilder(ConfigMessage defaultInstance) {
        this.instance = defaultInstance.dynamicMethod(4);
    }
}
