/*
 * Holds the local and distributed cache views of each cluster/application configuration list, all
 * keyed by DBConfigCenterUtil.getVersionKey. Locally, the list is kept as encoded bytes in a
 * static map, while the version lives in CacheHelper's local store. In the distributed cache, one
 * hash per key holds both a version field and the encoded list. updateConfigs writes the
 * distributed hash first, then the local list, then copies the distributed version into the local
 * version that checkVersion compares.
 */
package kd.bos.mservice.center.config.db.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.center.common.CacheHelper;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.config.db.common.ConfigDTO;

public class ConfigCacheHelper {
	/**
	 * 本地缓存
	 */
	private static Map<String,byte[]> cacheConfigs = new ConcurrentHashMap<>(1000);

	
	private final static String CONFIGS = "configs";
	
	/**
	 * 对比并从redis中更新版本信息
	 *
	 * @param clusterName
	 * @param appName
	 * @return
	 */
	public static boolean checkVersion(String clusterName, String appName) {
		String key = DBConfigCenterUtil.getVersionKey(clusterName, appName);
		return CacheHelper.checkVersion(key);
	}

	public static List<ConfigDTO> getConfigsFromLocal(String clusterName, String appName) {

		byte[] results = cacheConfigs.get(DBConfigCenterUtil.getVersionKey(clusterName,appName));
		// A missing or zero-length byte array yields an empty list, which callers treat as a local
		// cache miss.
		if(null != results && results.length > 0){
			return MserviceCenterUtil.decode(results);
		}
		return Collections.emptyList();
	}

	/**
	 * 根据集群名和应用名保存版本到本地缓存
	 *
	 * @param clusterName 集群名
	 * @param appName     应用名
	 * @param version     版本号
	 */
	public static void updateLocalVersion(String clusterName, String appName, String version) {
		String versionKey = DBConfigCenterUtil.getVersionKey(clusterName,appName);
		CacheHelper.setLocalVersion(versionKey,  version);

	}
	

	/**
	 * 根据集群名和应用名保存配置集合到本地缓存
	 *
	 * @param clusterName 集群名
	 * @param appName     应用名
	 * @param configDTOS  配置集合
	 */
	public static void updateLocalConfigsAndVersion(String clusterName, String appName,
													List<ConfigDTO> configDTOS) {
		//1、先保存本地缓存,不会因为分布式缓存过期的问题，导致无配置可用
		String versionKey = updateLocalConfigs(clusterName, appName, configDTOS);

		// If the distributed version cannot be read, the configs stay updated locally but the
		// local version is left as it was.
		String version = CacheHelper.hgetVersion(versionKey);
		if(null == version || version.length() == 0){
			//分布式缓存有问题，不处理
			return ;
		}

		CacheHelper.setLocalVersion(versionKey, version);

	}


	/**
	 * 只更新本地配置，不更新版本
	 * @param clusterName
	 * @param appName
	 * @param configDTOS
	 */
	public static String updateLocalConfigs(String clusterName, String appName, List<ConfigDTO> configDTOS) {
		String versionKey = DBConfigCenterUtil.getVersionKey(clusterName,appName);

		// computeIfPresent replaces an existing entry and returns null when there is none, which
		// triggers computeIfAbsent to insert. If another thread inserts between the two calls,
		// computeIfAbsent keeps that thread's value.
		byte[] results = cacheConfigs.computeIfPresent(versionKey, (k, v) -> {
			return MserviceCenterUtil.encode(configDTOS);
		});
		if(null == results){
			cacheConfigs.computeIfAbsent(versionKey, v -> {
				return MserviceCenterUtil.encode(configDTOS);
			});
		}

		return versionKey;
	}

	/**
	 * hash结构来存配置，同时可以把version更新进去，方便一次性读取
	 *
	 * @param clusterName
	 * @param appName
	 * @param configDTOS
	 * @param version
	 */

	public static void updateDistributeConfig(String clusterName, String appName,
											  List<ConfigDTO> configDTOS,  String version){
		Map<byte[],byte[]> values = new HashMap<>(2);
		String versionKey = DBConfigCenterUtil.getVersionKey(clusterName,appName);
		// A null or blank version is replaced by the current epoch milliseconds as a decimal
		// string.
		if(null == version || version.trim().length() == 0){
			version = String.valueOf(new Date().getTime());
		}

		values.put(MserviceCenterUtil.encode(MserviceCenterConstants.VERSION) ,
				MserviceCenterUtil.encode(version));
		values.put(MserviceCenterUtil.encode(CONFIGS) , MserviceCenterUtil.encode(configDTOS));

		// Both fields go into the same key in a single hmset call with the CONFIG_TIME_OUT expiry
		// value.
		CacheHelper.hmset(versionKey, values, MserviceCenterConstants.CONFIG_TIME_OUT.intValue());
	}


	/**
	 * 将版本发生更新的配置写入redis和本地缓存
	 *
	 * @param clusterName 集群名
	 * @param appName     应用名
	 * @param configDTOS  配置信息表
	 */
	public static void updateConfigs(String clusterName, String appName,
									 List<ConfigDTO> configDTOS) {


		// Passing null makes the distributed write use a fresh timestamp version, which
		// updateLocalConfigsAndVersion then reads back into the local version store.
		updateDistributeConfig(clusterName, appName, configDTOS, null);

		updateLocalConfigsAndVersion(clusterName, appName, configDTOS);

	}

	/**
	 * 获取本地版本号
	 *
	 * @param clusterName
	 * @param appName
	 * @return
	 */
	public static String getLocalVersion(String clusterName, String appName) {
		return CacheHelper.getLocalVersion(DBConfigCenterUtil.getVersionKey(clusterName, appName));
	}

	public static List<ConfigDTO> hgetConfig(String clusterName, String appName) {
		return CacheHelper.hget(
				DBConfigCenterUtil.getVersionKey(clusterName, appName),CONFIGS);
	}


	public static void clearConfig(String clusterName, String appName) {
		// Only the local list is dropped; the local version and the distributed hash remain.
		cacheConfigs.remove(DBConfigCenterUtil.getVersionKey(clusterName,appName));

	}
}
