/*
 * Parses the command line, registers one provider under a service key and category path, prints
 * every provider-list notification for it, and prints the provider list before and after a wait of
 * staySeconds. Without --zk the registry is the database one with an empty root path; with --zk it
 * is ZooKeeper under /example. When an app and config type follow, configure writes the key=value
 * and -key items to the database config store and reads them back through a config source with a
 * printing listener.
 */
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;
import kd.bos.instance.Instance;
import kd.bos.mservice.center.config.db.DBConfigCenterSource;
import kd.bos.mservice.center.config.db.DBConfigCenterSourceSave;
import kd.bos.mservice.center.registry.db.DBRegistryCenter;
import kd.bos.mservice.center.registry.zookeeper.ZookeeperRegistryCenter;
import kd.bos.mservice.kregistrycenter.CallNotify;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;
import kd.bos.mservice.kregistrycenter.RegistryCenterInfo;
import kd.bos.mservice.kregistrycenter.spi.KRegistryCenter;

/**
 * Plays the host's part: registers a provider, subscribes to it and lists it, then saves, deletes
 * and reads config values, and stays up so that the scheduled tasks run.
 *
 * Arguments: [--zk address] serviceKey categoryPath providerUrl staySeconds
 * [app configType [key=value | -key]...]
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        List<String> rest = Arrays.asList(args);
        String zkAddress = null;
        // --zk takes the next argument as the ZooKeeper address, and the positional arguments
        // start after it, so rest.get(0) is the service key either way.
        if (!rest.isEmpty() && rest.get(0).equals("--zk")) {
            zkAddress = rest.get(1);
            rest = rest.subList(2, rest.size());
        }
        // serviceKey, categoryPath, providerUrl and staySeconds are required; with exactly four
        // arguments the host registers and waits without touching config.
        if (rest.size() < 4) {
            System.err.println("usage: [--zk address] serviceKey categoryPath providerUrl staySeconds"
                    + " [app configType [key=value | -key]...]");
            System.exit(2);
        }
        KRegistryCenter registry = zkAddress == null ? new DBRegistryCenter() : new ZookeeperRegistryCenter();
        // The ZooKeeper address travels in the RegistryCenterInfo; for the database registry it
        // stays null.
        RegistrationInfo info = new RegistrationInfo(new RegistryCenterInfo(zkAddress, null, null));
        info.setServiceKey(rest.get(0));
        // The service key doubles as the service path, and the category path is also given as the
        // single entry of the category list.
        info.setServicePath(rest.get(0));
        info.categoryPath = rest.get(1);
        info.categoriesPath = Arrays.asList(rest.get(1));
        info.fullUrl = rest.get(2);
        info.setRootPath(zkAddress == null ? "" : "/example");
        // The provider URL is both the full URL listed to subscribers and the registered address.
        info.setAddress(rest.get(2));
        info.setEphemeral(true);
        info.setClusterName(Instance.getClusterName());
        info.setInstanceId(Instance.getInstanceId());

        registry.doSaveRegister(info);
        System.out.println("registered " + info.fullUrl + " as instance " + info.getInstanceId()
                + " of cluster " + info.getClusterName());
        CallNotify printer = (path, urls) -> System.out.println("notify " + path + " -> " + urls);
        // The printer is called with a path and its current provider URLs whenever the registry
        // reports a change.
        registry.doAddSubscribeListener(info, printer);
        System.out.println("providers: " + registry.getProviderList(info, info.categoryPath));

        // Config runs only when both app and configType are given; everything after them is an
        // item, possibly none.
        if (rest.size() >= 6) {
            configure(rest.get(4), rest.get(5), rest.subList(6, rest.size()));
        }
        // staySeconds is whole seconds, e.g. 30 gives a 30000 ms sleep during which notifications
        // can print.
        Thread.sleep(Long.parseLong(rest.get(3)) * 1000L);
        System.out.println("providers: " + registry.getProviderList(info, info.categoryPath));
        // Ends the JVM whatever other threads are still running.
        System.exit(0);
    }

    /**
     * Splits the items into saves and deletes and writes the saves first, so a key listed both
     * ways ends deleted; e.g. [a=1, b=x=y, -c] saves a=1 and b=x=y, since only the first '='
     * splits, and deletes c.
     */
    private static void configure(String app, String type, List<String> items) {
        Map<String, Object> saves = new HashMap<>();
        Map<String, Object> deletes = new HashMap<>();
        for (String item : items) {
            if (item.startsWith("-")) {
                deletes.put(item.substring(1), "");
            } else {
                String[] keyAndValue = item.split("=", 2);
                saves.put(keyAndValue[0], keyAndValue[1]);
            }
        }
        DBConfigCenterSourceSave writer = new DBConfigCenterSourceSave();
        writer.init(null, Instance.getClusterName());
        writer.save(app, type, saves);
        // delete is skipped when no -key item was given; the tests expect it to throw KDException
        // for a key that has no row.
        if (!deletes.isEmpty()) {
            writer.delete(app, type, deletes);
        }
        System.out.println("saved " + items + "; in the database: " + writer.getData(app, type));

        // The reader is built after the writes and only for this app and type, so its getData
        // shows the state just written.
        DBConfigCenterSource reader = new DBConfigCenterSource();
        reader.init(null, Instance.getClusterName(), app, type);
        reader.registListener(new KConfigCenterConfigurationSource.CallBackEvent() {
            public void fireAddedEvent(String key, String value) {
                System.out.println("config added " + key + "=" + value);
            }

            public void fireUpdatedEvent(String key, String value) {
                System.out.println("config updated " + key + "=" + value);
            }

            public void fireRemovedEvent(String key, String value) {
                System.out.println("config removed " + key);
            }
        });
        System.out.println("read back: " + reader.getData());
    }
}
