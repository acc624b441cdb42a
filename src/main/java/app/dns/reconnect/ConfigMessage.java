/*
 * Protobuf-style message holding an int type with a presence bit and a oneof payload. Instances
 * are built through ConfigMessageBuilder, which starts from a shared default instance registered
 * when the class loads.
 */
package app.dns.reconnect;

public final class ConfigMessage extends ProtoMessage {
    private static final ConfigMessage DEFAULT_INSTANCE;
    private int bitField0_;
    private Object payload_;
    private int type_;
    /**
     * Case 0 means no payload is set; setPayload switches it to case 3.
     */
    private int payloadCase_ = 0;

    static {
        ConfigMessage configMessage = new ConfigMessage();
        DEFAULT_INSTANCE = configMessage;
        ProtoMessage.registerDefaultInstance(ConfigMessage.class, configMessage);
    }

    public static void setPayload(ConfigMessage configMessage, UpdatePayload payload) {
        configMessage.payload_ = payload;
        configMessage.payloadCase_ = 3;
    }

    public static void setType(ConfigMessage configMessage, int i) {
        // Stores the argument minus one, so passing 1 stores 0; bit 0 of bitField0_ records that
        // type was set.
        configMessage.type_ = i - 1;
        configMessage.bitField0_ |= 1;
    }

    public static ConfigMessageBuilder newBuilder() {
        return (ConfigMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int i) {
        // Codes are one-based. 1 returns the byte 1, 3 the schema info, 4 a new empty instance, 5
        // a builder and 6 the shared default; 2 and any unknown code return null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                Object[] objects = {"", "", "", "", FieldVerifier.DEFAULT, EntryPayload.class, UpdatePayload.class, StatusPayload.class};
                return new MessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ConfigMessage();
            case 4:
                return new ConfigMessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
