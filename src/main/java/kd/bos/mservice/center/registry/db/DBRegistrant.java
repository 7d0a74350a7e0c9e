/*
 * Keeps an in-process copy of provider URL lists, keyed by service key and cluster name joined
 * with SPLIT_CHAR; updateAll swaps in a whole new set per key, and getRegistyInfo hands out
 * copies.
 */
package kd.bos.mservice.center.registry.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.mservice.center.common.MserviceCenterConstants;

public class DBRegistrant {
	//serviceKey&clusterName -> urls
	private static Map<String,Set<String>> registyInfoMaps = new ConcurrentHashMap<>(8);

	//versionKey: serviceKey&clusterName
	public static List<String> getRegistyInfo(String versionKey) {
		Set<String> urls = registyInfoMaps.get(versionKey);
		if (urls != null && urls.size() > 0) {
			// The set is copied into a new list, so callers can change the list without touching
			// the cached set.
			return new ArrayList<>(urls);
		}

		return Collections.EMPTY_LIST;
	}

	public static void updateAll(List<String> fullUrls,String serviceKey,String clusterName){
		// Null or empty input keeps the previous entry, so this method never blanks a key.
		if(fullUrls == null || fullUrls.size()<=0){
			return;
		}
		String key = serviceKey+MserviceCenterConstants.SPLIT_CHAR+clusterName;
		// A new set replaces the old one whole, so a reader never sees it half filled.
		registyInfoMaps.put(key, new CopyOnWriteArraySet<>(fullUrls));
	}
}
