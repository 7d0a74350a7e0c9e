/*
 * Runs the database registry against PostgreSQL: registering writes a service row and a
 * living-instance row and starts the heartbeat, the provider list keeps only providers whose
 * instance beat recently, and subscribers are told of changes when ProviderListManageTask runs.
 * Tests run the tasks directly and move heartbeat times with age instead of waiting. Provider
 * lists are cached locally and in a shared cache under the key service&###&cluster, and one test
 * traces which copy a lookup uses. Each test takes a fresh cluster and prefixes instance ids with
 * it, so its rows stay apart from other runs'.
 */
package kd.bos.mservice.center.registry.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.exception.KDException;
import kd.bos.mservice.center.TestEnv;
import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.registry.db.task.DBRegistryTaskStarter;
import kd.bos.mservice.center.registry.db.task.InstanceStatusanageTask;
import kd.bos.mservice.center.registry.db.task.ProviderListManageTask;
import kd.bos.mservice.center.registry.db.util.RegistryCacheHelper;
import kd.bos.mservice.center.registry.db.util.RegistryUtil;
import kd.bos.mservice.kregistrycenter.CallNotify;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBRegistryCenterTest {

    private static final DBCongfigTypeEnum DB = DBCongfigTypeEnum.DBREGISTRY;
    private static final String SERVICE = "orderService";
    private static final String PATH = "/providers/order";

    private final DBRegistryCenter center = new DBRegistryCenter();
    private final Recorder recorder = new Recorder();
    private String cluster;

    @BeforeEach
    void cluster() {
        cluster = TestEnv.newCluster("registry");
    }

    @Test
    void registerStoresServiceAndLivingInstanceAndStartsHeartbeat() throws Exception {
        center.doSaveRegister(info("a"));
        assertEquals(1, TestEnv.rows(DB, "SELECT 1 FROM T_CBS_RC_SERVICE WHERE FINSTANCEID = ? AND FCLUSTERNAME = ?"
                + " AND FSERVICEIDENTITY = ? AND FFULLURL = ? AND FCATEGORYPATH = ?", cluster + "-a", cluster, SERVICE, url("a"), PATH).size());
        assertEquals(1, TestEnv.rows(DB, "SELECT 1 FROM T_CBS_LIVINGINSTANCE WHERE FINSTANCEID = ? AND FCLUSTERNAME = ?",
                cluster + "-a", cluster).size());
        // The flag is read by reflection from DBRegistryTaskStarter.
        assertTrue(started("instanceStarter"));
    }

    @Test
    void providerListHasLiveProvidersOnlyWithoutConsumers() throws Exception {
        center.doSaveRegister(info("a"));
        RegistrationInfo consumer = info("c");
        consumer.fullUrl = "consumer://127.0.0.1/order";
        center.doSaveRegister(consumer);
        center.doSaveRegister(info("stale"));
        // A beat 60 seconds old is already too old to be listed.
        age("stale", 60);

        assertEquals(Collections.singletonList(url("a")), center.getProviderList(info("a"), PATH));
    }

    @Test
    void providerListComesFromTheCacheOnlyWhenLocalAndSharedVersionsMatch() throws Exception {
        center.doSaveRegister(info("a"));
        String versionKey = SERVICE + "&###&" + cluster;
        center.doSaveRegister(info("b"));
        RegistryUtil.updateService(versionKey, SERVICE, cluster);
        // b leaves the database but stays in the local list already built.
        TestEnv.sql(DB, "DELETE FROM T_CBS_RC_SERVICE WHERE FCLUSTERNAME = ? AND FINSTANCEID = ?", cluster, cluster + "-b");
        RegistryCacheHelper.hmsetVersionAndUrls(versionKey, "shared", Arrays.asList(url("shared")), null);
        // The local version differs from the shared one, so the lookup takes the shared URLs.
        assertEquals(Collections.singletonList(url("shared")), center.getProviderList(info("a"), PATH));

        RegistryCacheHelper.setLocalVersion(versionKey, "shared");
        // With matching versions the local list is used, which still holds b.
        assertEquals(set(url("a"), url("b")), new HashSet<>(center.getProviderList(info("a"), PATH)));

        RegistryCacheHelper.clearDistributeCache(cluster, SERVICE);
        // With no shared entry the list comes from the database, where only a is left.
        assertEquals(Collections.singletonList(url("a")), center.getProviderList(info("a"), PATH));
    }

    @Test
    void localProviderListIsNeverSeenHalfReplaced() throws Exception {
        List<String> urls = Arrays.asList(url("a"), url("b"));
        // Seeds the local list once so every read below can expect two URLs.
        DBRegistrant.updateAll(urls, SERVICE, cluster);
        AtomicBoolean stop = new AtomicBoolean();
        Thread refresher = new Thread(() -> {
            while (!stop.get()) {
                DBRegistrant.updateAll(urls, SERVICE, cluster);
            }
        });
        refresher.start();
        try {
            // 200,000 reads while the other thread keeps replacing the same list; a read of 0 or 1
            // URLs would mean the list was seen emptied or partly refilled.
            for (int i = 0; i < 200_000; i++) {
                assertEquals(2, DBRegistrant.getRegistyInfo(SERVICE + "&###&" + cluster).size());
            }
        } finally {
            stop.set(true);
            refresher.join();
        }
    }

    @Test
    void subscriberIsToldAtOnceForEachCategoryName() {
        center.doSaveRegister(info("a"));
        RegistrationInfo subscription = info("s");
        // A comma adds a second category name under the same parent, e.g. /providers/order,backup
        // gives /providers/order and /providers/backup.
        subscription.categoryPath = "/providers/order,backup";
        center.doAddSubscribeListener(subscription, recorder);

        // Both paths are told of a at subscribe time, before any task run.
        assertEquals(Collections.singletonList(url("a")), recorder.last.get("/providers/order"));
        assertEquals(Collections.singletonList(url("a")), recorder.last.get("/providers/backup"));
        assertTrue(started("providerListStarter"));
    }

    @Test
    void subscribersAreToldWhenProvidersJoinOrStopBeating() throws Exception {
        center.doSaveRegister(info("a"));
        center.doAddSubscribeListener(info("s"), recorder);
        ProviderListManageTask task = new ProviderListManageTask();
        task.run();

        center.doSaveRegister(info("b"));
        task.run();
        assertEquals(set(url("a"), url("b")), new HashSet<>(recorder.last.get(PATH)));

        // b's beat is a minute old, so once the shared cache is cleared the next run drops it.
        age("b", 60);
        // what the cache's expiry does after SERVICE_KEY_TIME_OUT
        RegistryCacheHelper.clearDistributeCache(cluster, SERVICE);
        task.run();
        assertEquals(Collections.singletonList(url("a")), recorder.last.get(PATH));
    }

    @Test
    void deadInstancesArePurgedWithTheirRegistrations() throws Exception {
        center.doSaveRegister(info("a"));
        center.doSaveRegister(info("dead"));
        // Two hours without a beat counts as dead, and the task deletes both the instance's
        // service rows and its living-instance row.
        age("dead", 2 * 60 * 60);

        new ProviderListManageTask().run();
        assertTrue(TestEnv.rows(DB, "SELECT 1 FROM T_CBS_RC_SERVICE WHERE FCLUSTERNAME = ? AND FINSTANCEID = ?",
                cluster, cluster + "-dead").isEmpty());
        assertTrue(TestEnv.rows(DB, "SELECT 1 FROM T_CBS_LIVINGINSTANCE WHERE FCLUSTERNAME = ? AND FINSTANCEID = ?",
                cluster, cluster + "-dead").isEmpty());
        // The live instance a keeps its single service row.
        assertEquals(1, TestEnv.rows(DB, "SELECT 1 FROM T_CBS_RC_SERVICE WHERE FCLUSTERNAME = ?", cluster).size());
    }

    @Test
    void heartbeatKeepsTheInstanceListed() throws Exception {
        // The heartbeat task beats for the instance id set here, so it refreshes a's row.
        System.setProperty("instanceId", cluster + "-a");
        center.doSaveRegister(info("a"));
        age("a", 60);
        // Aged a minute, a is not listed until the heartbeat task runs.
        assertTrue(center.getProviderList(info("a"), PATH).isEmpty());

        new InstanceStatusanageTask().run();
        assertEquals(Collections.singletonList(url("a")), center.getProviderList(info("a"), PATH));
    }

    @Test
    void unregisterRemovesTheRowAndFailsTheSecondTime() throws Exception {
        center.doSaveRegister(info("a"));
        center.doRemoveRegister(info("a"));
        assertTrue(TestEnv.rows(DB, "SELECT 1 FROM T_CBS_RC_SERVICE WHERE FCLUSTERNAME = ?", cluster).isEmpty());
        // A second removal finds no row and throws KDException.
        assertThrows(KDException.class, () -> center.doRemoveRegister(info("a")));
    }

    @Test
    void unsubscribedListenerHearsNoLaterChange() {
        center.doSaveRegister(info("a"));
        Recorder stays = new Recorder();
        center.doAddSubscribeListener(info("s"), stays);
        // Two listeners on the same subscription; only recorder is removed below.
        center.doAddSubscribeListener(info("s"), recorder);
        ProviderListManageTask task = new ProviderListManageTask();
        task.run();
        center.doRemoveSubscribeListener(info("s"), recorder);
        // Clearing makes any later notification to recorder visible.
        recorder.last.clear();

        center.doSaveRegister(info("b"));
        task.run();
        assertEquals(set(url("a"), url("b")), new HashSet<>(stays.last.get(PATH)));
        assertNull(recorder.last.get(PATH));
    }

    private RegistrationInfo info(String instanceId) {
        // Built without a RegistryCenterInfo; the database registry calls in these tests work with
        // it null.
        RegistrationInfo info = new RegistrationInfo(null);
        info.setServiceKey(SERVICE);
        info.setClusterName(cluster);
        info.setInstanceId(cluster + "-" + instanceId);
        info.categoryPath = PATH;
        info.fullUrl = url(instanceId);
        return info;
    }

    private static String url(String instanceId) {
        return "dubbo://" + instanceId + ":20880/order";
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** Moves the instance's last beat the given seconds into the past. */
    private void age(String instanceId, int seconds) throws Exception {
        // make_interval turns the seconds into an interval, e.g. 60 puts the last beat one minute
        // back.
        TestEnv.sql(DB, "UPDATE T_CBS_LIVINGINSTANCE SET FLASTACTIVETIME = NOW() - make_interval(secs => ?)"
                + " WHERE FCLUSTERNAME = ? AND FINSTANCEID = ?", seconds, cluster, cluster + "-" + instanceId);
    }

    /**
     * Reads a private static AtomicBoolean of DBRegistryTaskStarter by reflection; a missing field
     * fails the test with AssertionError.
     */
    private static boolean started(String starter) {
        try {
            Field field = DBRegistryTaskStarter.class.getDeclaredField(starter);
            field.setAccessible(true);
            return ((AtomicBoolean) field.get(null)).get();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Recorder implements CallNotify {
        /**
         * Keeps only the latest URL list per path, each notification overwriting the one before.
         */
        private final Map<String, List<String>> last = new ConcurrentHashMap<>();

        @Override
        public void notifyChange(String path, List<String> urls) {
            last.put(path, urls);
        }
    }
}
