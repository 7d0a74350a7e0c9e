/*
 * Runs the database config store end to end against PostgreSQL: the writer saves, deletes and
 * reads rows of T_CBS_CC_CONFIG, the reader serves one app and type from the local cache, and
 * UpdateConifgTask, run directly instead of on its schedule, carries database changes to readers
 * and listeners and purges old deleted rows. Each test uses a fresh cluster and a writer
 * initialised on it; the reader is closed after each test so its listener does not leak into the
 * next.
 */
package kd.bos.mservice.center.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.TestEnv;
import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.config.db.task.UpdateConifgTask;
import kd.bos.mservice.center.config.db.util.ConfigCacheHelper;
import kd.bos.mservice.center.config.db.util.ConfigDBHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBConfigCenterTest {

    private static final DBCongfigTypeEnum DB = DBCongfigTypeEnum.DBCONFIG;
    private static final String APP = "app1";
    private static final String TYPE = "properties";

    private final DBConfigCenterSourceSave writer = new DBConfigCenterSourceSave();
    private final DBConfigCenterSource reader = new DBConfigCenterSource();
    private final Events events = new Events();
    private String cluster;

    @BeforeEach
    void init() {
        cluster = TestEnv.newCluster("config");
        // Initialising the writer also creates the config table, as the first test checks.
        writer.init(TestEnv.URL, cluster);
    }

    @AfterEach
    void close() {
        reader.close();
    }

    @Test
    void writerInitCreatesTheConfigTable() throws Exception {
        assertEquals(Collections.singletonList(Collections.singletonList("t_cbs_cc_config")),
                TestEnv.rows(DB, "SELECT table_name::text FROM information_schema.tables WHERE table_name = ?", "t_cbs_cc_config"));
    }

    @Test
    void saveInsertsNewKeysUpdatesChangedOnesAndLeavesTheRest() throws Exception {
        writer.save(APP, TYPE, map("k1", "v1", "k2", "v2"));
        List<List<Object>> before = rows();
        // Waits so that a row updated next gets a strictly later FUPDATETIME than the one read
        // here.
        Thread.sleep(5);
        writer.save(APP, TYPE, map("k1", "v1", "k2", "v2b", "k3", "v3"));
        List<List<Object>> after = rows();

        // Rows are ordered by FKEY, so index 0 is k1: an unchanged value keeps status 1 and its
        // old update time.
        assertEquals(Arrays.asList("k1", "v1", "1", before.get(0).get(3)), after.get(0));
        // A changed value moves the row to status 2 with a later time, and a new key starts at
        // status 1.
        assertEquals(Arrays.asList("k2", "v2b", "2"), after.get(1).subList(0, 3));
        assertTrue(((Comparable) after.get(1).get(3)).compareTo(before.get(1).get(3)) > 0);
        assertEquals(Arrays.asList("k3", "v3", "1"), after.get(2).subList(0, 3));
    }

    @Test
    void deleteMarksKeysDeletedAndFailsForUnknownKeys() throws Exception {
        writer.save(APP, TYPE, map("k1", "v1", "k2", "v2"));
        Object saved = rows().get(0).get(3);
        writer.delete(APP, TYPE, map("k1", "v1"));

        // Delete keeps the row but sets status 0 and a new time; getData no longer returns it.
        assertEquals("0", rows().get(0).get(2));
        assertNotEquals(saved, rows().get(0).get(3));
        assertEquals(map("k2", "v2"), writer.getData(APP, TYPE));
        // Deleting a key that has no row throws KDException.
        assertThrows(KDException.class, () -> writer.delete(APP, TYPE, map("nothing", "")));

        // Saving a deleted key brings it back.
        writer.save(APP, TYPE, map("k1", "v1"));
        assertEquals(map("k1", "v1", "k2", "v2"), writer.getData(APP, TYPE));
    }

    @Test
    void writerGetDataAndConfigNames() {
        writer.save(APP, TYPE, map("k1", "v1"));
        writer.save(APP, "yaml", map("y1", "w1"));
        writer.save("app2", TYPE, map("k9", "v9"));
        // Keys are kept per app and config type, so k1 under yaml does not touch k1 under
        // properties.
        writer.save(APP, "yaml", map("k1", "w1"));

        assertEquals(map("k1", "v1"), writer.getData(APP, TYPE));
        assertEquals(map("y1", "w1", "k1", "w1"), writer.getData(APP, "yaml"));
        // getConfigNames lists the apps that have entries, once each.
        assertEquals(new HashSet<>(Arrays.asList(APP, "app2")), new HashSet<>(writer.getConfigNames()));
    }

    @Test
    void readerServesItsTypeFromTheLocalCacheUntilClosed() {
        writer.save(APP, TYPE, map("k1", "v1"));
        writer.save(APP, "yaml", map("y1", "w1"));
        // The type is given in capitals yet still finds the properties rows.
        reader.init(null, cluster, APP, "PROPERTIES");
        reader.registListener(events);
        assertEquals(map("k1", "v1"), reader.getData());

        writer.save(APP, TYPE, map("k1", "changed"));
        // The reader keeps serving its cached values; the change reaches it only through a refresh
        // or after close.
        assertEquals(map("k1", "v1"), reader.getData());

        reader.close();
        // After close the listener is gone and getData reads the database afresh.
        ConfigNotifier.notifyAdded("k", "v");
        assertEquals(Collections.emptyList(), events.seen);
        assertEquals(map("k1", "changed"), reader.getData());
    }

    @Test
    void refreshDeliversWriterChangesToTheReader() throws Exception {
        writer.save(APP, TYPE, map("k1", "v1", "k2", "v2"));
        reader.init(null, cluster, APP, TYPE);
        reader.registListener(events);
        reader.getData();
        Thread.sleep(5);

        writer.save(APP, TYPE, map("k2", "v2b", "k3", "v3"));
        writer.delete(APP, TYPE, map("k1", "v1"));
        // A change to another type of the same app still reaches the listener, as added k2=y2,
        // while getData below shows only the reader's own type.
        writer.save(APP, "yaml", map("k2", "y2"));
        new UpdateConifgTask(cluster).run();

        assertEquals(new HashSet<>(Arrays.asList("updated k2=v2b", "added k3=v3", "removed k1", "added k2=y2")),
                new HashSet<>(events.seen));
        assertEquals(map("k2", "v2b", "k3", "v3"), reader.getData());
    }

    @Test
    void refreshTakesEveryOutdatedAppFromTheSharedCache() throws Exception {
        writer.save(APP, TYPE, map("k1", "v1"));
        writer.save("app2", TYPE, map("k9", "v9"));
        DBConfigCenterSource reader2 = new DBConfigCenterSource();
        reader.init(null, cluster, APP, TYPE);
        reader2.init(null, cluster, "app2", TYPE);
        reader.getData();
        reader2.getData();
        reader.registListener(events);
        Thread.sleep(5);

        writer.save(APP, TYPE, map("k1", "v1b"));
        writer.save("app2", TYPE, map("k9", "v9b"));
        // what another instance's refresh leaves in the shared cache
        for (String app : Arrays.asList(APP, "app2")) {
            // The shared copy's version, other, differs from both readers' local versions, so the
            // task must take both apps from it.
            ConfigCacheHelper.updateDistributeConfig(cluster, app, ConfigDBHelper.queryAllConfigs(cluster, app), "other");
        }
        new UpdateConifgTask(cluster).run();

        // Only the first reader registered the listener, yet it hears the change to app2 as well.
        assertEquals(new HashSet<>(Arrays.asList("updated k1=v1b", "updated k9=v9b")), new HashSet<>(events.seen));
        assertEquals(map("k9", "v9b"), reader2.getData());
    }

    @Test
    void refreshPurgesLongDeletedRows() throws Exception {
        writer.save(APP, TYPE, map("old", "x", "recent", "y"));
        writer.delete(APP, TYPE, map("old", "x", "recent", "y"));
        // Only old is moved an hour into the past; both rows are deleted, so the task purges the
        // long-deleted one and keeps recent.
        TestEnv.sql(DB, "UPDATE T_CBS_CC_CONFIG SET FUPDATETIME = NOW() - INTERVAL '1 hour'"
                + " WHERE FCLUSTERNAME = ? AND FKEY = ?", cluster, "old");

        new UpdateConifgTask(cluster).run();
        assertEquals(Collections.singletonList("recent"), keys());
    }

    private List<List<Object>> rows() throws Exception {
        return TestEnv.rows(DB, "SELECT FKEY, FVALUE, FSTATUS, FUPDATETIME FROM T_CBS_CC_CONFIG"
                + " WHERE FCLUSTERNAME = ? ORDER BY FKEY", cluster);
    }

    private List<Object> keys() throws Exception {
        List<Object> keys = new ArrayList<>();
        for (List<Object> row : rows()) {
            keys.add(row.get(0));
        }
        return keys;
    }

    /**
     * Builds a map from alternating keys and values, e.g. map("k1", "v1", "k2", "v2") gives
     * {k1=v1, k2=v2}.
     */
    static Map<String, Object> map(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static final class Events implements KConfigCenterConfigurationSource.CallBackEvent {
        /**
         * Synchronized so that notifications from the task's thread and the test's thread can both
         * append to it.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void fireAddedEvent(String key, String value) {
            seen.add("added " + key + "=" + value);
        }

        @Override
        public void fireUpdatedEvent(String key, String value) {
            seen.add("updated " + key + "=" + value);
        }

        @Override
        public void fireRemovedEvent(String key, String value) {
            // A removal is recorded without its value.
            seen.add("removed " + key);
        }
    }
}
