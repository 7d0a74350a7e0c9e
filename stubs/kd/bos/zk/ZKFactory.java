/*
 * Stand-in for the host platform: turns a registry setting, "host:port[,host:port...]" optionally followed by
 * "?username=U:password=P", into the dubbo URL that CuratorZookeeperClient connects with.
 */
package kd.bos.zk;

import com.alibaba.dubbo.common.URL;

public class ZKFactory {

    public static URL getZKClient(String registryUrl) {
        String address = registryUrl;
        String credentials = null;
        int index = registryUrl.indexOf("?username=");
        if (index >= 0) {
            address = registryUrl.substring(0, index);
            credentials = registryUrl.substring(index + "?username=".length());
        }
        String[] addresses = address.split(",", 2);
        URL url = URL.valueOf("zookeeper://" + addresses[0]);
        if (addresses.length > 1) {
            url = url.addParameter("backup", addresses[1]);
        }
        if (credentials != null) {
            String[] userAndPassword = credentials.split(":password=", 2);
            url = url.setUsername(userAndPassword[0]).setPassword(userAndPassword[1]);
        }
        return url;
    }
}
