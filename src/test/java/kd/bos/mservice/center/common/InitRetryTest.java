/*
 * Makes the first start of a data source and of the table inits fail, then checks that the failure
 * reaches every caller as KDException and that a later call with a working URL still creates the
 * tables. The system properties set here are not restored afterwards.
 */
package kd.bos.mservice.center.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.db.datasource.DBConfig;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.TestEnv;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * First inits that fail. The pom gives each test class a JVM of its own, so nothing here has been
 * initialised before; the first test leaves no data source behind for the second.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InitRetryTest {

    @Test
    @Order(1)
    void callersWaitingForADataSourceThatFailsGetTheFailure() throws Exception {
        // takes connections and never answers, so each pool start fails only after some seconds
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // The URL's port becomes the silent socket's, e.g. :5432/ turns into :40123/, and
            // poolMaxWait=2000 bounds how long the pool waits.
            System.setProperty("mservice.registry.url", TestEnv.URL.replace(":5432/", ":" + silent.getLocalPort() + "/")
                    + "&poolMaxWait=2000");
            // Two callers start together, so one can be waiting on the pool start the other
            // triggered; both must see the KDException, wrapped by the future in
            // ExecutionException.
            ExecutorService callers = Executors.newFixedThreadPool(2);
            Callable<Boolean> call = () -> DBUtil.execute(DBCongfigTypeEnum.DBREGISTRY, "SELECT 1", new Object[0]);
            for (Future<Boolean> result : callers.invokeAll(Collections.nCopies(2, call))) {
                assertInstanceOf(KDException.class, assertThrows(ExecutionException.class, result::get).getCause());
            }
            callers.shutdown();
        }
    }

    @Test
    @Order(2)
    void aTableInitThatFailedRunsAgainOnTheNextCall() throws Exception {
        // A database no other run uses, named with the base-36 nanoTime, so the tables found later
        // are the ones this init created.
        String database = "init_" + Long.toString(System.nanoTime(), 36);
        String url = TestEnv.URL.replace("/test?", "/" + database + "?");
        // The same URL on port 1, which the test treats as unreachable.
        String unreachable = url.replace(":5432/", ":1/");
        admin("CREATE DATABASE " + database);
        try {
            System.setProperty("mservice.registry.url", unreachable);
            assertThrows(KDException.class, MserviceCenterTableInit::initDBRegistryTable);
            assertThrows(KDException.class, () -> MserviceCenterTableInit.initDBConfigTable(unreachable));

            // Both properties now point at the fresh database; a failed init that counted as done
            // would leave the table list below empty.
            System.setProperty("mservice.registry.url", url);
            System.setProperty("configUrl", url);
            MserviceCenterTableInit.initDBRegistryTable();
            MserviceCenterTableInit.initDBConfigTable(url);
            // table_name is cast to text so the driver returns plain Strings to compare with the
            // expected lists.
            assertEquals(Arrays.asList(Arrays.asList("t_cbs_cc_config"), Arrays.asList("t_cbs_livinginstance"),
                    Arrays.asList("t_cbs_rc_service")), TestEnv.rows(DBCongfigTypeEnum.DBREGISTRY,
                    "SELECT table_name::text FROM information_schema.tables WHERE table_schema = 'public' ORDER BY 1"));
        } finally {
            // WITH (FORCE) drops the database although the pools opened above still hold
            // connections to it.
            admin("DROP DATABASE " + database + " WITH (FORCE)");
        }
    }

    private static void admin(String sql) throws Exception {
        // Connects straight through DriverManager to the main test database, bypassing DBUtil's
        // pools.
        DBConfig config = DataSourceConfigFactory.createFromUrl(TestEnv.URL);
        try (Connection connection = DriverManager.getConnection(config.getUrl(), config.getUser(), config.getPassword());
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
