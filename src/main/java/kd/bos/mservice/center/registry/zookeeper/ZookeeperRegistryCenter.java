/*
 * Stores registrations in ZooKeeper: each provider is a node named by its URL-encoded full URL
 * under the root path plus its category path. A subscription attaches a child listener to each
 * category node and forwards the child list to a CallNotify. Clients are cached statically per
 * address and credential string, so every instance shares the connections. The
 * CallNotify-to-listener map is per instance, so a listener is found for removal only on the
 * instance that added it.
 */
package kd.bos.mservice.center.registry.zookeeper;

import com.alibaba.dubbo.remoting.zookeeper.ChildListener;
import com.alibaba.dubbo.remoting.zookeeper.ZookeeperClient;
import com.alibaba.dubbo.remoting.zookeeper.curator.CuratorZookeeperClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.mservice.kregistrycenter.CallNotify;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;
import kd.bos.mservice.kregistrycenter.spi.KRegistryCenter;
import kd.bos.zk.ZKFactory;

/**
 * zookeeper注册中心实现
 */
public class ZookeeperRegistryCenter implements KRegistryCenter {
    /**
     * Keyed by the registryUrl string built in getClient.
     */
    private static Map<String, ZookeeperClient> clients = new ConcurrentHashMap<>(2);

    private static final String PATH_SEPARATOR = "/";

    @Override
    public void doSaveRegister(RegistrationInfo registrationInfoZK) {
        ZookeeperClient zkClient = getClient(registrationInfoZK);
        zkClient.create(toUrlPath(registrationInfoZK), registrationInfoZK.isEphemeral());
    }


    @Override
    public void doRemoveRegister(RegistrationInfo registrationInfoZK) {
        ZookeeperClient zkClient = getClient(registrationInfoZK);
        zkClient.delete(toUrlPath(registrationInfoZK));
    }

    /**
     * Keeps one listener per CallNotify, so repeat subscriptions reuse it and removal can pass the
     * same object.
     */
    private final ConcurrentMap<CallNotify, ChildListener> zkListeners = new ConcurrentHashMap<>();

    @Override
    public void doAddSubscribeListener(RegistrationInfo registrationInfoZK, CallNotify callNotify) {
        ZookeeperClient zkClient = getClient(registrationInfoZK);
        ChildListener zkListener = zkListeners.computeIfAbsent(callNotify, k -> (parentPath, currentChilds) -> callNotify.notifyChange(parentPath, currentChilds));
        for (String path : registrationInfoZK.categoriesPath) {
            path = registrationInfoZK.getRootPath() + path;
            // Creates the category node as persistent (false) before listening, so the listener
            // attaches to a path that exists.
            zkClient.create(path, false);
            List<String> children = zkClient.addChildListener(path, zkListener);
            // Sends the current children at once, so the subscriber gets the initial state without
            // waiting for a change.
            callNotify.notifyChange(path, children);
        }
    }

    @Override
    public void doRemoveSubscribeListener(RegistrationInfo registrationInfoZK, CallNotify callNotify) {
        // With no recorded listener nothing is removed. The map entry itself is never cleared
        // here.
        ChildListener zkListener = zkListeners.get(callNotify);
        if (zkListener != null) {
            ZookeeperClient zkClient = getClient(registrationInfoZK);
            // Removed from each category path it was added on in doAddSubscribeListener.
            for (String path : registrationInfoZK.categoriesPath) {
                zkClient.removeChildListener(registrationInfoZK.getRootPath() + path, zkListener);
            }
        }
    }

    @Override
    public List<String> getProviderList(RegistrationInfo registrationInfoZK, String path) {
        ZookeeperClient zkClient = getClient(registrationInfoZK);
        // The path is taken as relative to the registration's root path.
        return zkClient.getChildren(registrationInfoZK.getRootPath() + path);
    }

    @Override
    public boolean isRegistryEphemeral() {
        return true;
    }

    private String toUrlPath(RegistrationInfo registrationInfoZK) {
        return registrationInfoZK.getRootPath() + registrationInfoZK.categoryPath + PATH_SEPARATOR + encode(registrationInfoZK.fullUrl);
    }


    private static String encode(String value) {
        // A null or empty URL yields "", so the node path ends in the separator.
        if (value == null || value.length() == 0) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wraps a checked exception that is
            // not expected to occur.
            throw new RuntimeException(e.getMessage(), e);
        }
    }


    private ZookeeperClient getClient(RegistrationInfo registrationInfoZK) {
        String username = registrationInfoZK.registryCenterInfo.getUser();
        String pd = registrationInfoZK.registryCenterInfo.getPasswd();
        String address = registrationInfoZK.registryCenterInfo.getAddress();
        String registryUrl;
        // Credentials go into the key only when both are non-null, so different credentials on one
        // address get separate clients.
        if (username != null && pd != null) {
            registryUrl = address + "?username=" + username + ":password=" + pd;
        } else {
            registryUrl = address;
        }
        // ConcurrentHashMap.computeIfAbsent builds at most one client per key, even under
        // concurrent calls.
        return clients.computeIfAbsent(registryUrl, k -> new CuratorZookeeperClient(ZKFactory.getZKClient(registryUrl)));
    }


}
