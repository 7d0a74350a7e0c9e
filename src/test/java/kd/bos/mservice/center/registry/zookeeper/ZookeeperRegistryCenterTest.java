/*
 * Checks a ZooKeeper-backed registry center against an embedded Curator TestingServer, with a
 * second Curator client reading the znodes directly. Each registration should appear as a child of
 * ROOT plus its category path, named by the URL-encoded full URL. Each test uses its own category
 * path, so tests sharing the one static server never see each other's nodes. The Recorder queue
 * hands subscriber notices from the notifying thread to the test thread, which waits with a
 * timeout for each expected notice.
 */
package kd.bos.mservice.center.registry.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.mservice.kregistrycenter.CallNotify;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;
import kd.bos.mservice.kregistrycenter.RegistryCenterInfo;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.data.Stat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZookeeperRegistryCenterTest {

    private static final String ROOT = "/kd";
    private static final String PATH = "/services/order/providers";
    private static TestingServer server;
    private static CuratorFramework observer;
    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test gets a fresh
     * center; it connects through the address carried in each RegistrationInfo.
     */
    private final ZookeeperRegistryCenter center = new ZookeeperRegistryCenter();

    @BeforeAll
    static void start() throws Exception {
        // The no-argument constructor starts an embedded ZooKeeper on a free port right away.
        server = new TestingServer();
        observer = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        observer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        observer.close();
        server.close();
    }

    @Test
    void registerCreatesTheProviderNodeEphemeralWhenAsked() throws Exception {
        String path = "/register";
        center.doSaveRegister(info(path, "dubbo://a/order", true));
        center.doSaveRegister(info(path, "dubbo://b/order", false));

        Stat ephemeral = observer.checkExists().forPath(ROOT + path + "/" + encode("dubbo://a/order"));
        Stat persistent = observer.checkExists().forPath(ROOT + path + "/" + encode("dubbo://b/order"));
        // ZooKeeper puts the owning session id in ephemeralOwner for ephemeral nodes and 0 for
        // persistent ones.
        assertNotEquals(0L, ephemeral.getEphemeralOwner());
        assertEquals(0L, persistent.getEphemeralOwner());
        // Expected true even though the last registration made was persistent.
        assertTrue(center.isRegistryEphemeral());
    }

    @Test
    void providerListIsTheWholeEncodedUrlOfEachChild() {
        // Every ':', '/', '?', '&', '=' and ',' gets encoded, so the whole URL, query included,
        // becomes one node name with no slash.
        String url = "dubbo://10.0.0.1:20880/kd.order.Service?side=provider&methods=a,b";
        center.doSaveRegister(info("/list", url, true));

        // Names come back still encoded, not decoded to the original URL.
        assertEquals(Collections.singletonList(encode(url)), center.getProviderList(info("/list", url, true), "/list"));
    }

    @Test
    void subscriberIsToldAtOnceAndOnEveryChange() throws Exception {
        String path = "/subscribe";
        Recorder recorder = new Recorder();
        center.doAddSubscribeListener(info(path, "dubbo://a/order", true), recorder);
        // Subscribing gives an immediate notice with the current list, which is empty here because
        // nothing is registered under this path yet.
        assertEquals(Collections.emptyList(), recorder.next());

        center.doSaveRegister(info(path, "dubbo://a/order", true));
        // Each notice carries the whole current child list, not just the child that changed.
        assertEquals(Collections.singletonList(encode("dubbo://a/order")), recorder.next());
        center.doSaveRegister(info(path, "dubbo://b/order", true));
        // Compared as sets because ZooKeeper returns children in no guaranteed order.
        assertEquals(new HashSet<>(Arrays.asList(encode("dubbo://a/order"), encode("dubbo://b/order"))),
                new HashSet<>(recorder.next()));
    }

    @Test
    void unregisterRemovesTheNodeAndTellsSubscribers() throws Exception {
        String path = "/unregister";
        center.doSaveRegister(info(path, "dubbo://a/order", true));
        Recorder recorder = new Recorder();
        center.doAddSubscribeListener(info(path, "dubbo://a/order", true), recorder);
        // Drains the notice given on subscribe, so the next one must come from the removal.
        recorder.next();

        center.doRemoveRegister(info(path, "dubbo://a/order", true));
        assertEquals(Collections.emptyList(), recorder.next());
        // checkExists returns null when the node is gone.
        assertNull(observer.checkExists().forPath(ROOT + path + "/" + encode("dubbo://a/order")));
    }

    @Test
    void unsubscribedListenerHearsNoLaterChange() throws Exception {
        String path = "/unsubscribe";
        Recorder stays = new Recorder();
        Recorder leaves = new Recorder();
        center.doAddSubscribeListener(info(path, "dubbo://a/order", true), stays);
        center.doAddSubscribeListener(info(path, "dubbo://a/order", true), leaves);
        // Both initial notices are drained so that any later notice must come from the
        // registration below.
        stays.next();
        leaves.next();

        center.doRemoveSubscribeListener(info(path, "dubbo://a/order", true), stays);
        center.doSaveRegister(info(path, "dubbo://a/order", true));
        assertEquals(Collections.singletonList(encode("dubbo://a/order")), leaves.next());
        // Only one second is waited here, since proving no notice arrived means waiting out the
        // timeout; leaves has already heard the change by now.
        assertNull(stays.calls.poll(1, TimeUnit.SECONDS));
    }

    private static RegistrationInfo info(String categoryPath, String fullUrl, boolean ephemeral) {
        // No user or password; the address is the embedded server's.
        RegistrationInfo info = new RegistrationInfo(new RegistryCenterInfo(server.getConnectString(), null, null));
        info.setRootPath(ROOT);
        info.categoryPath = categoryPath;
        // The category list holds just the one path used by the other methods.
        info.categoriesPath = Collections.singletonList(categoryPath);
        info.fullUrl = fullUrl;
        info.setEphemeral(ephemeral);
        return info;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Queues each notified list in arrival order and ignores the path argument.
     */
    private static final class Recorder implements CallNotify {
        private final BlockingQueue<List<String>> calls = new LinkedBlockingQueue<>();

        @Override
        public void notifyChange(String path, List<String> urls) {
            calls.add(urls);
        }

        List<String> next() throws InterruptedException {
            // Returns null after 10 s with no notice, which fails the test with the message below.
            List<String> urls = calls.poll(10, TimeUnit.SECONDS);
            assertTrue(urls != null, "no notice within 10 s");
            return urls;
        }
    }
}
