/* Stand-in for the host platform: a setting from a system property, else from the environment. */
package kd.bos.util;

import java.util.Locale;

public class SystemProperties {

    /**
     * The system property named key, else the environment variable key, else the environment
     * variable in upper case with '.' as '_' (configUrl: CONFIGURL).
     */
    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        if (value == null) {
            value = System.getenv(key.toUpperCase(Locale.ENGLISH).replace('.', '_'));
        }
        return value;
    }
}
