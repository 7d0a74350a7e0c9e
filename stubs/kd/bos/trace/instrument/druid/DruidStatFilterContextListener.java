/* Stand-in for the host platform: there is no tracing here, so druid's listener adapter is used as it is. */
package kd.bos.trace.instrument.druid;

import com.alibaba.druid.filter.stat.StatFilterContextListenerAdapter;

public class DruidStatFilterContextListener extends StatFilterContextListenerAdapter {
}
