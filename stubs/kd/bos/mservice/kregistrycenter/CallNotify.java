/* Stand-in for the host platform: the listener the host hands in to hear of provider changes. */
package kd.bos.mservice.kregistrycenter;

import java.util.List;

public interface CallNotify {

    void notifyChange(String path, List<String> urls);
}
