/* Stand-in for the host platform: the kind of config URL, from the setting configUrlType (null when unset). */
package kd.bos.config.client.util;

import kd.bos.util.SystemProperties;

public class ConfigUtils {

    public static String getConfigUrlType() {
        return SystemProperties.getWithEnv("configUrlType");
    }
}
