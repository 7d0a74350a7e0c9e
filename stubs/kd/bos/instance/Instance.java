/*
 * Stand-in for the host platform: this process's cluster name (setting clusterName, default "default") and instance id
 * (setting instanceId, default the host name and process id).
 */
package kd.bos.instance;

import java.lang.management.ManagementFactory;

import kd.bos.util.SystemProperties;

public class Instance {

    private static final String DEFAULT_INSTANCE_ID = ManagementFactory.getRuntimeMXBean().getName();

    public static String getClusterName() {
        String clusterName = SystemProperties.getWithEnv("clusterName");
        return clusterName == null ? "default" : clusterName;
    }

    public static String getInstanceId() {
        String instanceId = SystemProperties.getWithEnv("instanceId");
        return instanceId == null ? DEFAULT_INSTANCE_ID : instanceId;
    }
}
