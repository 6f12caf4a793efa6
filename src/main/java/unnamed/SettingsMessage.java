/*
 * Message type with a shared default instance registered when the class loads, and presence bits
 * for its fields kept in bitField0. The static setters mutate a given instance and set its bit,
 * and the config getters fall back to Config's default instance, so they never return null.
 * dynamicMethod answers framework requests by number for the message info, new instances, builders
 * and the default instance.
 */
package unnamed;

public final class SettingsMessage extends BaseMessage<SettingsMessage, SettingsBuilder> implements MessageOrBuilder {
    private static final SettingsMessage DEFAULT_INSTANCE;
    /**
     * Bits: 0x1 value, 0x2 primaryConfig, 0x4 secondaryConfig, 0x8 enabled. A has-check exists for
     * all of them except primaryConfig.
     */
    private int bitField0;
    private boolean enabled;
    private Config primaryConfig;
    private Config secondaryConfig;
    private int value;

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final Config getPrimaryConfig() {
        Config config;
        if ((config = this.primaryConfig) == null) {
            config = Config.getDefaultInstance();
        }
        return config;
    }

    public static SettingsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final boolean hasEnabled() {
        return (this.bitField0 & 0x8) != 0x0;
    }

    public final boolean hasSecondaryConfig() {
        return (this.bitField0 & 0x4) != 0x0;
    }

    public final boolean hasValue() {
        return (this.bitField0 & 0x1) != 0x0;
    }

    public final int getValue() {
        return this.value;
    }

    @Override
    public final Object dynamicMethod(final int i, final Object o, final Object o2) {
        // The outer switch has only a default, so the inner switch decides: 1 returns byte 1, 2
        // returns null, 3 the message info, 4 a new empty message, 5 a new builder, 6 the default
        // instance, and 7 or anything else returns null.
        switch (i - 1) {
            default:
                switch (i - 1) {
                    case 0:
                        return (byte) 1;
                    case 1:
                        return null;
                    case 2:
                        return BaseMessage.newMessageInfo(SettingsMessage.DEFAULT_INSTANCE, "", new Object[] { "", "", "", "", "" });
                    case 3:
                        return new SettingsMessage();
                    case 4:
                        return new SettingsBuilder(null);
                    case 5:
                        return SettingsMessage.DEFAULT_INSTANCE;
                    case 6:
                        break;
                }
                return null;
        }
    }

    public final Config getSecondaryConfig() {
        Config config;
        if ((config = this.secondaryConfig) == null) {
            config = Config.getDefaultInstance();
        }
        return config;
    }

    public static void setEnabled(final SettingsMessage settingsMessage, final boolean enabled) {
        settingsMessage.bitField0 |= 0x8;
        settingsMessage.enabled = enabled;
    }

    public static void setPrimaryConfig(final SettingsMessage settingsMessage, final Config primaryConfig) {
        // getClass() throws NullPointerException on a null config. setSecondaryConfig has no such
        // check and marks its bit even for null, after which getSecondaryConfig returns the
        // default.
        primaryConfig.getClass();
        settingsMessage.primaryConfig = primaryConfig;
        settingsMessage.bitField0 |= 0x2;
    }

    public static void setSecondaryConfig(final SettingsMessage settingsMessage, final Config secondaryConfig) {
        settingsMessage.secondaryConfig = secondaryConfig;
        settingsMessage.bitField0 |= 0x4;
    }

    public static void setValue(final SettingsMessage settingsMessage, final int value) {
        settingsMessage.bitField0 |= 0x1;
        settingsMessage.value = value;
    }

    static {
        BaseMessage.registerDefaultInstance(SettingsMessage.class, DEFAULT_INSTANCE = new SettingsMessage());
    }

    public static SettingsBuilder newBuilder() {
        return (SettingsBuilder)SettingsMessage.DEFAULT_INSTANCE.createBuilder();
    }
}
