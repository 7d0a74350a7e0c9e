/* Stand-in for the host platform: there is no live configuration service here, so a setting is read once, at observe time. */
package kd.bos.util;

import java.util.function.Consumer;

public class ConfigurationUtil {

    /**
     * Hands the listener the setting's value as a Boolean when the setting is present.
     */
    public static void observeBoolean(String key, boolean defaultValue, Consumer<Object> listener) {
        String value = SystemProperties.getWithEnv(key);
        if (value != null) {
            listener.accept(Boolean.parseBoolean(value.trim()));
        }
    }
}
