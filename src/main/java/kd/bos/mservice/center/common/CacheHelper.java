/*
 * Keeps a per-process copy of version strings and compares it with the version held under the
 * VERSION field of a hash in the shared "mservice-center" distributed cache, so callers can tell
 * whether local data still matches. Hash field names and values pass through
 * MserviceCenterUtil.encode and decode. checkVersion can only be true after setLocalVersion has
 * stored a value equal to the cached one.
 */
package kd.bos.mservice.center.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactoryBuilder;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheHelper {

    /**
     * Local map of version key to version; it is shared by all threads, so it uses a concurrent
     * map.
     */
    private static Map<String, String> localVersion = new ConcurrentHashMap<>(8);
    private static DistributeSessionlessCache cache = CacheFactoryBuilder.newBuilder().build()
            .getDistributeSessionlessCache("mservice-center");

    /**
     * True only when both versions exist, are non-empty and are equal. A missing or empty value on
     * either side gives false, e.g. a local "" against a cached "3".
     */
    public static boolean checkVersion(String versionKey) {
        String version = localVersion.get(versionKey);
        String distributeVersion = hgetVersion(versionKey);
        if (version == null || distributeVersion == null) {
            return false;
        }
        if (distributeVersion.length() <= 0 || version.length() <= 0) {
            return false;
        } else if (version.equals(distributeVersion)) {
            return true;
        }
        return false;
    }

    public static String hgetVersion(String versionkey) {
        byte[] version = cache.hget(versionkey, MserviceCenterUtil.encode(MserviceCenterConstants.VERSION));
        return MserviceCenterUtil.decode(version);
    }

    public static void setLocalVersion(String versionKey, String version) {
        localVersion.put(versionKey, version);
    }

    public static String getLocalVersion(String versionKey) {
        return localVersion.get(versionKey);
    }

    /**
     * Keys and values must already be bytes; timeOut is passed to the cache unchanged.
     */
    public static void hmset(String versionKey, Map<byte[], byte[]> fields, int timeOut) {
        cache.hmset(versionKey, fields, timeOut);
    }

    /**
     * T is fixed by the caller's assignment, so a field of another type fails there with
     * ClassCastException.
     */
    public static <T> T hget(String versionkey, String hkey) {
        byte[] version = cache.hget(versionkey, MserviceCenterUtil.encode(hkey));
        return MserviceCenterUtil.decode(version);
    }

    public static void remove(String versionkey) {
        cache.remove(versionkey);
    }


}
