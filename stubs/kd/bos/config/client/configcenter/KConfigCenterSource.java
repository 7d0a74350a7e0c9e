/* Stand-in for the host platform: the config reader SPI that the host calls. */
package kd.bos.config.client.configcenter;

import java.util.Map;

public interface KConfigCenterSource {

    void init(String url, String clusterName, String configAppName, String configType);

    Map<String, Object> getData();

    void registListener(KConfigCenterConfigurationSource.CallBackEvent callBackEvent);

    void close();
}
