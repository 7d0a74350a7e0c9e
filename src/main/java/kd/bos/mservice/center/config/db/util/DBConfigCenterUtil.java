/*
 * Turns lists of ConfigDTO into lookup maps and merges config rows from the database or the
 * distributed cache into the local cache. compareAndUpdate matches rows on a composite key built
 * by toMap, calls ConfigNotifier for each changed key, and writes the result through
 * ConfigCacheHelper; which cache method runs depends on fromDB and on whether anything changed.
 */
package kd.bos.mservice.center.config.db.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.config.db.ConfigNotifier;
import kd.bos.mservice.center.config.db.common.ConfigDTO;
import kd.bos.mservice.center.config.db.common.ConfigStatusEnum;

public class DBConfigCenterUtil {

	/**
	 * Maps key to value; with duplicate keys the last one wins. Null or empty input gives an
	 * immutable empty map.
	 */
	public static Map<String, Object> getKeyValues(List<ConfigDTO> configDTOS) {
		if (configDTOS == null || configDTOS.size() == 0) {
			return Collections.emptyMap();
		}
		Map<String, Object> configs = new HashMap<>(configDTOS.size());
		configDTOS.stream().forEach(key -> {
			configs.put(key.getKey(), key.getValue());
		});
		return configs;
	}

	/**
	 * Same as getKeyValues but holds the update time in epoch milliseconds.
	 */
	public static Map<String, Long> getKeyUpdateTime(List<ConfigDTO> configDTOS) {
		if (configDTOS == null || configDTOS.size() == 0) {
			return Collections.emptyMap();
		}
		Map<String, Long> configs = new HashMap<>(configDTOS.size());
		configDTOS.stream().forEach(key -> {
			configs.put(key.getKey(), key.getUpdateTime().getTime());
		});
		return configs;
	}

	public static Map<String, ConfigDTO> toMap(List<ConfigDTO> configDTOS) {
		if (configDTOS == null || configDTOS.size() == 0) {
			return Collections.emptyMap();
		}
		Map<String, ConfigDTO> configs = new HashMap<>(configDTOS.size());
		configDTOS.stream().forEach(key -> {
			// The key is cluster, app, config type and key joined by "_", e.g. "c1_app_properties_k".
			// A later duplicate replaces an earlier one.
			configs.put(key.getClusterName() + "_" + key.getAppName() + "_" + key.getConfigType() + "_"
					+ key.getKey(), key);
		});
		return configs;
	}

	/**
	 * Merges rows read from the database or the distributed cache into the local cache for one
	 * cluster and app, and notifies listeners for each changed key. Entries are matched on
	 * cluster, app, config type and key.
	 */
	public static void compareAndUpdate(List<ConfigDTO> dbOrDistribute, List<ConfigDTO> local, boolean fromDB,
			String clusterName, String appName) {
		Map<String, ConfigDTO> dbOrDistributeConfigMap = DBConfigCenterUtil.toMap(dbOrDistribute);
		Map<String, ConfigDTO> localCache = DBConfigCenterUtil.toMap(local);
		Iterator<Entry<String, ConfigDTO>> iterator = dbOrDistributeConfigMap.entrySet().iterator();
		List<ConfigDTO> notDeletedConfig = new ArrayList<>(8);
		boolean hasChange = false;
		// With an empty local list every incoming row, deleted ones too, is stored without
		// notifications.
		if (local != null && local.size() > 0) {
			while (iterator.hasNext()) {
				Entry<String, ConfigDTO> next = iterator.next();
				String key = next.getKey();
				ConfigDTO localDTO = localCache.get(key);
				ConfigDTO dbDTO = next.getValue();
				boolean delete = false;
				// A row counts as changed when it is missing locally or strictly newer; equal
				// update times count as unchanged.
				if (localDTO == null || dbDTO.getUpdateTime().compareTo(localDTO.getUpdateTime()) > 0) {
					hasChange = true;
					ConfigStatusEnum status = dbDTO.getStatus();
					if (status == ConfigStatusEnum.INSERT) {
						ConfigNotifier.notifyAdded(dbDTO.getKey(), (String) dbDTO.getValue());
					} else if (status == ConfigStatusEnum.UPDATE) {
						ConfigNotifier.notifyUpdated(dbDTO.getKey(), (String) dbDTO.getValue());
					} else if (status == ConfigStatusEnum.DELETED) {
						ConfigNotifier.notifyRemoved(dbDTO.getKey(), (String) dbDTO.getValue());
						delete = true;
					}
				}
				// Only a changed row marked DELETED is dropped; unchanged rows are kept whatever
				// their status.
				if (!delete) {
					notDeletedConfig.add(dbDTO);
				}
			}
			if (hasChange) {
				if (fromDB) {
					ConfigCacheHelper.updateConfigs(clusterName, appName, notDeletedConfig);
				} else {
					ConfigCacheHelper.updateLocalConfigsAndVersion(clusterName, appName, notDeletedConfig);
				}
			} else if (fromDB) {
				String version = ConfigCacheHelper.getLocalVersion(clusterName, appName);
				if (version == null || version.trim().length() == 0) {
					version = String.valueOf(new Date().getTime());
					ConfigCacheHelper.updateLocalVersion(clusterName, appName, version);
				}
				ConfigCacheHelper.updateDistributeConfig(clusterName, appName, notDeletedConfig, version);
			}
		} else {
			notDeletedConfig.addAll(dbOrDistribute);
			if (fromDB) {
				ConfigCacheHelper.updateConfigs(clusterName, appName, notDeletedConfig);
			} else {
				ConfigCacheHelper.updateLocalConfigsAndVersion(clusterName, appName, notDeletedConfig);
			}
		}
	}

	/**
	 * Joins cluster and app with MserviceCenterConstants.SPLIT_CHAR to form the version key.
	 */
	public static String getVersionKey(String clusterName, String appName){
		return clusterName + MserviceCenterConstants.SPLIT_CHAR + appName;
	}
}
