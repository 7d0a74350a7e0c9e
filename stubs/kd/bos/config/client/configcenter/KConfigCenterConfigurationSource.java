/* Stand-in for the host platform: holds the config event callback that the host hands in. */
package kd.bos.config.client.configcenter;

public interface KConfigCenterConfigurationSource {

    interface CallBackEvent {

        void fireAddedEvent(String key, String value);

        void fireUpdatedEvent(String key, String value);

        void fireRemovedEvent(String key, String value);
    }
}
