/*
 * Stand-in for the host platform: a cache shared by all processes, kept in Redis at the settings redis.host
 * (default 127.0.0.1) and redis.port (default 6379). Keys are prefixed with the region.
 */
package kd.bos.cache;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.util.SystemProperties;
import redis.clients.jedis.JedisPooled;

public class DistributeSessionlessCache {

    private static JedisPooled redis;

    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public byte[] hget(String key, byte[] field) {
        return redis().hget(toKey(key), field);
    }

    /**
     * Sets the fields and lets the whole hash expire timeoutSeconds later.
     */
    public void hmset(String key, Map<byte[], byte[]> fields, int timeoutSeconds) {
        byte[] redisKey = toKey(key);
        redis().hset(redisKey, fields);
        redis().expire(redisKey, timeoutSeconds);
    }

    public void remove(String key) {
        redis().del(toKey(key));
    }

    private byte[] toKey(String key) {
        return (region + ":" + key).getBytes(StandardCharsets.UTF_8);
    }

    private static synchronized JedisPooled redis() {
        if (redis == null) {
            String host = SystemProperties.getWithEnv("redis.host");
            String port = SystemProperties.getWithEnv("redis.port");
            redis = new JedisPooled(host == null ? "127.0.0.1" : host,
                    port == null ? 6379 : Integer.parseInt(port));
        }
        return redis;
    }
}
