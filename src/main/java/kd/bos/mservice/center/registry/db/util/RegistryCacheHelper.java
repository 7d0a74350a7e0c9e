/*
 * Wraps the shared cache for per-service version records and keeps an in-memory record of which
 * service registrations this JVM has already written. A version record is a hash under a version
 * key holding the version string, the URL list and the category-path set. hmsetVersionAndUrls
 * writes all three together, and the hget methods read them back one field at a time. genVersion
 * derives a version string from the cluster, the service key and the sorted instance ids. The
 * hasInit methods build their key from the same four values, so a flag set by initService is only
 * seen or cleared when the same values are passed.
 */
package kd.bos.mservice.center.registry.db.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.center.common.CacheHelper;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;

public class RegistryCacheHelper {

	private static final String URLS = "urls";
	private static final String PATHS = "paths";

	/**
	 * Static map, so flags are visible only inside this JVM and are lost on restart; entries stay
	 * until clearService removes them.
	 */
	private static final Map<String, Boolean> hasInit = new ConcurrentHashMap<String, Boolean>(
			16);
	private final static Log logger = LogFactory.getLog(RegistryCacheHelper.class);

	public static boolean checkVersion(String versionKey) {
		return CacheHelper.checkVersion(versionKey);
	}

	public static void setLocalVersion(String versionKey, String version) {
		// A null or blank version is ignored, leaving whatever local version was stored before.
		if (version != null && version.trim().length() > 0) {
			CacheHelper.setLocalVersion(versionKey, version);
		}
	}

	public static String getLocalVersion(String versionKey) {
		return CacheHelper.getLocalVersion(versionKey);
	}

	public static void hmsetVersionAndUrls(String versionKey, String version, List<String> urls, Set<String> categoryPaths) {
		Map<byte[], byte[]> versionAndUrls = new HashMap<byte[], byte[]>(2);
		versionAndUrls.put(MserviceCenterUtil.encode(MserviceCenterConstants.VERSION), MserviceCenterUtil.encode(version));
		versionAndUrls.put(MserviceCenterUtil.encode(URLS), MserviceCenterUtil.encode(urls));
		versionAndUrls.put(MserviceCenterUtil.encode(PATHS), MserviceCenterUtil.encode(categoryPaths));
		// All three fields go in one hmset call, with SERVICE_KEY_TIME_OUT passed as the timeout
		// for the key.
		CacheHelper.hmset(versionKey, versionAndUrls, MserviceCenterConstants.SERVICE_KEY_TIME_OUT.intValue());
	}

	public static String hgetVersion(String versionKey) {
		return CacheHelper.hgetVersion(versionKey);
	}

	public static List<String> hgetUrls(String versionKey) {

		List<String> urls = CacheHelper.hget(versionKey, URLS);
		if (urls == null || urls.size() == 0) {
			return Collections.emptyList();
		}
		// Passing through a HashSet drops duplicate URLs but loses their order, e.g. [a, b, a]
		// comes back as two entries in hash order.
		return new ArrayList<>(new HashSet<>(urls));

	}

	public static Set<String> hgetPaths(String versionKey) {

		return CacheHelper.hget(versionKey, PATHS);


	}

	public static String genVersion(Collection<String> instanceIds, String clusterName, String serviceKey) {
		// Sorts a copy so the caller's collection is untouched and any ordering of the same ids
		// gives one string, e.g. cluster c, service s, ids {i2, i1} gives "c#s#i1#i2#"; with no
		// ids it gives "c#s#".
		List<String> sortList = new ArrayList<String>(instanceIds);
		sortList.sort(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		StringBuilder versionBuilder = new StringBuilder();
		versionBuilder.append(clusterName).append("#").append(serviceKey).append("#");
		for (String instanceId : sortList) {
			versionBuilder.append(instanceId).append("#");
		}

		return versionBuilder.toString();
	}

	public static void clearDistributeCache(String clusterName, String serviceKey) {
		try {
			// Removes the cache entry stored under serviceKey + SPLIT_CHAR + clusterName; any
			// failure is logged and swallowed, so callers never see an exception.
			String versionKey = serviceKey + MserviceCenterConstants.SPLIT_CHAR + clusterName;

			CacheHelper.remove(versionKey);
		} catch (final Throwable e) {
			logger.error("clearDistributeCache error,clusterName: {},serviceKey:{},erroMsg:{},stack:\n{}",clusterName,serviceKey,e.getMessage(),RegistryUtil.getCallStack(e.getStackTrace()));
		}
	}

	public static boolean serviceHasInit(String serviceKey, String instanceId, String clusterName, String categoryPath) {
		Boolean initialised = hasInit.get(serviceKey + "_" + instanceId + "_" + clusterName +"_" +categoryPath);
		// A missing key counts as not initialised.
		return initialised == null ? false : initialised;
	}

	public static void initService(String serviceKey, String instanceId, String clusterName, String categoryPath) {
		hasInit.put(serviceKey + "_" + instanceId + "_" + clusterName +"_" +categoryPath, true);
	}

	public static void clearService(String serviceKey, String instanceId, String clusterName, String categoryPath) {
		hasInit.remove(serviceKey + "_" + instanceId + "_" + clusterName +"_" +categoryPath);
	}

}
