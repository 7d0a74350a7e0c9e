/* Stand-in for the host platform: builds the distributed caches, which keep their hashes in Redis. */
package kd.bos.cache;

public class CacheFactoryBuilder {

    public static CacheFactoryBuilder newBuilder() {
        return new CacheFactoryBuilder();
    }

    public CacheFactory build() {
        return new CacheFactory();
    }

    public static class CacheFactory {

        public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
            return new DistributeSessionlessCache(region);
        }
    }
}
