/*
 * Rebuilds a service's provider list from the database rows for one service key and cluster, then
 * stores a version and the URLs in the shared cache. It pushes the list to the local registrant
 * and to subscribers only when this process holds no version for the key, or holds a different
 * one. getUrls is a read-only variant that returns the deduplicated URLs without caching or
 * notifying. notify fans one comma-listed category path out to several callbacks, and getCallStack
 * formats a short stack for logging.
 */
package kd.bos.mservice.center.registry.db.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.registry.db.DBRegistrant;
import kd.bos.mservice.center.registry.db.DBSubscriber;
import kd.bos.mservice.kregistrycenter.CallNotify;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

public class RegistryUtil {
	private static final Log logger = LogFactory.getLog(RegistryUtil.class);

	/**
	 * Returns an empty list without touching the cache or notifying anyone when the query finds no
	 * rows.
	 */
	public static List<String> updateService(String versionKey, String serviceKey, String clusterName) {
		List<RegistrationInfo> registrationInfos = RegistryDBHelper.queryServiceByServiceKey(serviceKey, clusterName);
		if (registrationInfos == null || registrationInfos.size() == 0) {
			if (MserviceCenterUtil.isLogEnable()) {
				logger.info("updateService-->no registrationInfos,serviceKey:{},clusterName:{}", serviceKey,
						clusterName);
			}
			return Collections.emptyList();
		}
		List<String> urls = new ArrayList<String>(registrationInfos.size());
		// The sets collapse duplicates across rows, so two rows with the same fullUrl give one
		// URL. The URL order follows HashSet iteration, not the query order.
		Set<String> distinctUrsl = new HashSet<String>(registrationInfos.size());
		Set<String> categoryPaths = new HashSet<String>(registrationInfos.size());
		Set<String> instanceIds = new HashSet<String>(registrationInfos.size());
		for (RegistrationInfo registrationInfo : registrationInfos) {
			distinctUrsl.add(registrationInfo.fullUrl);
			categoryPaths.add(registrationInfo.categoryPath);
			instanceIds.add(registrationInfo.getInstanceId());
		}

		urls.addAll(distinctUrsl);
		// The version is derived from the distinct instance ids plus cluster and service key, so
		// it moves when the set of instances changes.
		String version = RegistryCacheHelper.genVersion(instanceIds, clusterName, serviceKey);
		// The shared cache entry is written on every call. Only the local version below decides
		// whether anything is pushed.
		RegistryCacheHelper.hmsetVersionAndUrls(versionKey, version, urls, categoryPaths);
		String localVersion = RegistryCacheHelper.getLocalVersion(versionKey);
		// A null local version means this process has not cached the key yet, so it is handled the
		// same way as a changed version.
		if (localVersion!=null) {
			if(!localVersion.equals(version)) {
				updateLocalCache(serviceKey, clusterName, urls, version);
				if (MserviceCenterUtil.isLogEnable()) {
	                logger.info("notifyChange-->clusterName:{},serviceKey:{},urls:{}", clusterName, serviceKey,
	                        JSON.toJSONString(urls));
	            }
	            DBSubscriber.notifyChange(versionKey, urls, categoryPaths);
			}else {
				if (MserviceCenterUtil.isLogEnable()) {
	                logger.info("updateService-->version has been not changed!");
		        }
			}
		}else {
			updateLocalCache(serviceKey, clusterName, urls, version);
			if (MserviceCenterUtil.isLogEnable()) {
                logger.info("notifyChange-->clusterName:{},serviceKey:{},urls:{}", clusterName, serviceKey,
                        JSON.toJSONString(urls));
            }
            DBSubscriber.notifyChange(versionKey, urls, categoryPaths);
		}
		return urls;
	}

	/**
	 * The local version is stored under serviceKey, SPLIT_CHAR and clusterName joined together,
	 * after DBRegistrant has taken the new URLs.
	 */
	public static void updateLocalCache(String serviceKey, String clusterName, List<String> urls, String version) {
		DBRegistrant.updateAll(urls, serviceKey, clusterName);
		RegistryCacheHelper.setLocalVersion(serviceKey + MserviceCenterConstants.SPLIT_CHAR + clusterName, version);
	}

	public static List<String> getUrls(String serviceKey, String clusterName) {
		List<RegistrationInfo> registrationInfos = RegistryDBHelper.queryServiceByServiceKey(serviceKey, clusterName);
		if (registrationInfos == null || registrationInfos.size() == 0) {
			return Collections.emptyList();
		}
		List<String> urls = new ArrayList<String>(registrationInfos.size());
		Set<String> distinctUrsl = new HashSet<String>(registrationInfos.size());
		for (RegistrationInfo registrationInfo : registrationInfos) {
			distinctUrsl.add(registrationInfo.fullUrl);
		}
		urls.addAll(distinctUrsl);
		return urls;
	}

	/**
	 * For "/a/b/x,y" the last "/" is at index 4, so the prefix is "/a/b/" and the callbacks get
	 * "/a/b/x" and "/a/b/y". A path with no "/" makes substring(0, -1) throw
	 * StringIndexOutOfBoundsException.
	 */
	public static void notify(String categoryPath, List<String> providerList, CallNotify callNotify) {
		int index = categoryPath.lastIndexOf("/");
		String prefix = categoryPath.substring(0, index) + "/";
		String[] suffixs = categoryPath.substring(index + 1).split(",");
		for (String suffix : suffixs) {
			callNotify.notifyChange(prefix + suffix, providerList);
		}

	}

	public static String getCallStack(StackTraceElement[] stackTraces) {
		StringBuilder stackBuilder = new StringBuilder();
		// Null or empty input falls back to the current thread's stack, which includes this
		// method's own frames.
		if (stackTraces == null || stackTraces.length == 0) {
			stackTraces = Thread.currentThread().getStackTrace();
		}
		for (int i = 0; i < stackTraces.length; i++) {
			stackBuilder.append("       ").append(stackTraces[i].getClassName()).append(".")
					.append(stackTraces[i].getMethodName()).append("(").append(stackTraces[i].getLineNumber())
					.append(")").append("\n");
			// The check runs after the append, so indexes 0 to 11 are written and at most 12
			// frames appear.
			if (i > 10) {
				break;
			}
		}
		return stackBuilder.toString();
	}

}
