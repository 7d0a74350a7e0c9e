/*
 * Tests the config refresh rules without the database: compareAndUpdate turns newer database
 * entries into added, updated and removed notifications and rewrites the local cache, and the
 * cache helpers keep a local and a distributed copy whose versions decide whether the local copy
 * is current. Each test gets its own cluster name because JUnit builds a new instance per test
 * method.
 */
package kd.bos.mservice.center.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mservice.center.TestEnv;
import kd.bos.mservice.center.config.db.common.ConfigDTO;
import kd.bos.mservice.center.config.db.common.ConfigStatusEnum;
import kd.bos.mservice.center.config.db.util.ConfigCacheHelper;
import kd.bos.mservice.center.config.db.util.DBConfigCenterUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigRulesTest {

    private static final String APP = "app1";
    private final String cluster = TestEnv.newCluster("config-rules");
    /**
     * Fixed times a million milliseconds apart, so later is strictly after earlier.
     */
    private final Date earlier = new Date(1_000_000L);
    private final Date later = new Date(2_000_000L);

    @AfterEach
    void dropListeners() {
        // Listeners are unregistered after each test so one test's Events does not record another
        // test's notifications.
        ConfigNotifier.unregisterListener();
    }

    @Test
    void compareAndUpdateNotifiesNewerEntriesByStatusAndDropsDeletedOnes() {
        List<ConfigDTO> local = Arrays.asList(dto("same", "v", earlier, ConfigStatusEnum.INSERT),
                dto("changed", "v", earlier, ConfigStatusEnum.INSERT), dto("gone", "v", earlier, ConfigStatusEnum.INSERT));
        // Against the local list: same is unchanged, changed is newer with a new value, gone is
        // newer and DELETED, new is absent locally.
        List<ConfigDTO> fromDB = Arrays.asList(dto("same", "v", earlier, ConfigStatusEnum.INSERT),
                dto("changed", "v2", later, ConfigStatusEnum.UPDATE), dto("gone", "v", later, ConfigStatusEnum.DELETED),
                dto("new", "n", later, ConfigStatusEnum.INSERT));
        DBConfigCenterTest.Events events = new DBConfigCenterTest.Events();
        ConfigNotifier.registerListener(events);

        DBConfigCenterUtil.compareAndUpdate(fromDB, local, true, cluster, APP);

        assertEquals(new HashSet<>(Arrays.asList("updated changed=v2", "removed gone", "added new=n")),
                new HashSet<>(events.seen));
        // The size check catches a duplicate notification that the set comparison would hide.
        assertEquals(3, events.seen.size());
        // The deleted key leaves the local cache while the others stay.
        assertEquals(new HashSet<>(Arrays.asList("same", "changed", "new")), keys(ConfigCacheHelper.getConfigsFromLocal(cluster, APP)));
        assertTrue(ConfigCacheHelper.checkVersion(cluster, APP));
    }

    @Test
    void localAndDistributedCachesRoundTripWithVersions() {
        List<ConfigDTO> configs = Arrays.asList(dto("k1", "v1", later, ConfigStatusEnum.UPDATE));
        ConfigCacheHelper.updateDistributeConfig(cluster, APP, configs, "v1");
        ConfigDTO shared = ConfigCacheHelper.hgetConfig(cluster, APP).get(0);
        assertEquals(Arrays.asList("k1", "v1", later, ConfigStatusEnum.UPDATE),
                Arrays.asList(shared.getKey(), shared.getValue(), shared.getUpdateTime(), shared.getStatus()));
        // Nothing has been copied locally yet, so the local version does not match the shared v1.
        assertFalse(ConfigCacheHelper.checkVersion(cluster, APP));

        // The local update takes its version from the shared copy, v1 here.
        ConfigCacheHelper.updateLocalConfigsAndVersion(cluster, APP, configs);
        assertEquals("v1", ConfigCacheHelper.getLocalVersion(cluster, APP));
        assertEquals(keys(configs), keys(ConfigCacheHelper.getConfigsFromLocal(cluster, APP)));
        assertTrue(ConfigCacheHelper.checkVersion(cluster, APP));

        // A newer shared version makes the local copy outdated again.
        ConfigCacheHelper.updateDistributeConfig(cluster, APP, configs, "v2");
        assertFalse(ConfigCacheHelper.checkVersion(cluster, APP));
    }

    private ConfigDTO dto(String key, String value, Date time, ConfigStatusEnum status) {
        ConfigDTO dto = new ConfigDTO(key, value, time, status);
        dto.setClusterName(cluster);
        dto.setAppName(APP);
        dto.setConfigType("properties");
        return dto;
    }

    private static HashSet<String> keys(List<ConfigDTO> configs) {
        return configs.stream().map(ConfigDTO::getKey).collect(Collectors.toCollection(HashSet::new));
    }
}
