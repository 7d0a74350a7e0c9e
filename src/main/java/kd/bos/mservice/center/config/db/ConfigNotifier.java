/*
 * Keeps one process-wide list of configuration change callbacks and passes each added, updated or
 * removed key/value to every registered callback, in registration order. The list is
 * copy-on-write, so a registration or a clear during a notification loop does not disturb that
 * loop's iteration.
 */
package kd.bos.mservice.center.config.db;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;

public class ConfigNotifier {
	//最终执行的类
	private static List<KConfigCenterConfigurationSource.CallBackEvent> listeners = new CopyOnWriteArrayList<KConfigCenterConfigurationSource.CallBackEvent>();

	public static void registerListener(KConfigCenterConfigurationSource.CallBackEvent listener) {
		listeners.add(listener);
	}

	/**
	 * Takes no argument and drops every registered callback at once, not just one.
	 */
	public static void unregisterListener() {
		listeners.clear();
	}

	public static void notifyAdded(String key, String value) {
		for (KConfigCenterConfigurationSource.CallBackEvent listener : listeners) {
			listener.fireAddedEvent(key, value);
		}
	}

	public static void notifyUpdated(String key, String value) {
		for (KConfigCenterConfigurationSource.CallBackEvent listener : listeners) {
			listener.fireUpdatedEvent(key, value);
		}
	}

	public static void notifyRemoved(String key, String value) {
		for (KConfigCenterConfigurationSource.CallBackEvent listener : listeners) {
			listener.fireRemovedEvent(key, value);
		}
	}
}
