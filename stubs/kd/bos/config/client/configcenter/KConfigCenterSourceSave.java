/* Stand-in for the host platform: the config writer SPI that the host calls. */
package kd.bos.config.client.configcenter;

import java.util.List;
import java.util.Map;

public interface KConfigCenterSourceSave {

    void init(String url, String clusterName);

    void save(String configAppName, String configType, Map<String, Object> properties);

    void delete(String configAppName, String configType, Map<String, Object> properties);

    Map<String, Object> getData(String configAppName, String configType);

    List<String> getConfigNames();
}
