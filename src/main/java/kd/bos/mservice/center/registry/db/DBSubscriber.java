/*
 * Tracks which listeners want provider changes for each pair of service key and cluster name, and
 * fans those changes out to them. The lists are CopyOnWriteArrayList, so notifyChange can iterate
 * while other threads subscribe or unsubscribe. The polling task walks getSubscribKey and calls
 * notifyChange for keys that are out of date.
 */
package kd.bos.mservice.center.registry.db;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.registry.db.util.RegistryUtil;
import kd.bos.mservice.kregistrycenter.CallNotify;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

public class DBSubscriber {
	//serviceKey&clusterName -> callNotify
	private static Map<String,List<CallNotify>> subcribRegistyInfo = new ConcurrentHashMap<>(8);

	public static void subscrib(RegistrationInfo registyInfo, CallNotify callNotify) {
		List<CallNotify> callNotifies = subcribRegistyInfo
				.computeIfAbsent(registyInfo.getServiceKey() + MserviceCenterConstants.SPLIT_CHAR + registyInfo.getClusterName(),
						(value)->new CopyOnWriteArrayList<>());
		// Duplicates are not checked, so a listener added twice is notified twice per change.
		callNotifies.add(callNotify);
	}

	public static void unSubscrib(RegistrationInfo registyInfo, CallNotify callNotify) {
		List<CallNotify> callNotifies = subcribRegistyInfo.get(registyInfo.getServiceKey() + MserviceCenterConstants.SPLIT_CHAR + registyInfo.getClusterName());
		if (callNotifies == null || callNotifies.size() == 0) {
			return;
		}

		// Removes only the first matching entry.
		callNotifies.remove(callNotify);
	}

	public static void notifyChange(String subcribKey, List<String> fullUrls, Set<String> categoryPaths) {
		// An empty list is never pushed, so listeners keep their last list.
		if (fullUrls == null || fullUrls.size() == 0) {
			return;
		}

		List<CallNotify> callNotifies = subcribRegistyInfo.get(subcribKey);
		if (callNotifies != null && callNotifies.size() > 0) {
			for (CallNotify callNotify : callNotifies) {
				if (categoryPaths != null && categoryPaths.size() > 0) {
					for (String path : categoryPaths) {
						RegistryUtil.notify(path, fullUrls, callNotify);
					}
				} else {
					// Without category paths, the listener gets the service key, which is the part
					// of subscribKey before the first separator.
					callNotify.notifyChange(subcribKey.split(MserviceCenterConstants.SPLIT_CHAR)[0], fullUrls);
				}
			}
		}
	}


	/**
	 * 获取订阅key
	 */
	public static Set<String> getSubscribKey(){
		// Returns a live view of the map's keys, not a copy.
		return subcribRegistyInfo.keySet();
	}
}
