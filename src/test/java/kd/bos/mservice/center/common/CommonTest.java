/*
 * Exercises the shared database helpers against the local PostgreSQL: building a DBConfig from a
 * config URL and a pool of each kind from it, rejecting malformed URLs, encode and decode, and how
 * DBUtil's single, batch and multi-statement calls report and commit changes. A fresh cluster name
 * and the registry tables are set up once before any test, and rows get generated ids under that
 * cluster, so repeated runs do not meet each other's rows. The last two tests check that a failing
 * query hands its statement and connection back.
 */
package kd.bos.mservice.center.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import kd.bos.dataentity.Tuple;
import kd.bos.db.datasource.DBConfig;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.mservice.center.TestEnv;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.util.PSQLException;

class CommonTest {

    private static final DBCongfigTypeEnum DB = DBCongfigTypeEnum.DBREGISTRY;
    private static final String INSERT = "INSERT INTO T_CBS_LIVINGINSTANCE(FID,FINSTANCEID,FCLUSTERNAME) VALUES(?,?,?)";
    private static String cluster;

    @BeforeAll
    static void tables() {
        cluster = TestEnv.newCluster("common");
        // The registry tables must exist before any INSERT INTO T_CBS_LIVINGINSTANCE below.
        MserviceCenterTableInit.initDBRegistryTable();
    }

    @Test
    void dataSourceFromConfigUrlConnectsForEachPoolType() throws Exception {
        for (String type : new String[]{"hikari", "dbcp", "druid"}) {
            // The extra poolMaxActive parameter is read from the query string into the config, as
            // the next line checks.
            DBConfig config = DataSourceConfigFactory.createFromUrl(TestEnv.URL + "&poolMaxActive=3");
            assertEquals(3, config.getPoolMaxActive());
            DataSource dataSource = DataSourceInfoCreator.createDataSource(config, config.getDefaultProperties(), type);
            // The pool is closed in the finally block, which relies on each pool type being
            // AutoCloseable, so no round's pool outlives it.
            try (Connection connection = dataSource.getConnection();
                 Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT 1")) {
                assertTrue(resultSet.next(), type);
                assertEquals(1, resultSet.getInt(1), type);
            } finally {
                ((AutoCloseable) dataSource).close();
            }
        }
    }

    @Test
    void malformedConfigUrlsFailWithKDException() {
        // Each URL breaks one rule of the user@host:port/database?user=&password=&dbtype= form:
        // null, blank, no query, a second '?', no database, an extra path part, no port, no user,
        // no password, no dbtype, a blank password.
        String[] urls = {null, " ", "a@h:1/db", "a@h:1/db?user=u&password=p&dbtype=postgresql?x",
                "a@h:1?user=u&password=p&dbtype=postgresql", "a@h:1/db/x?user=u&password=p&dbtype=postgresql",
                "a@h/db?user=u&password=p&dbtype=postgresql", "a@h:1/db?password=p&dbtype=postgresql",
                "a@h:1/db?user=u&dbtype=postgresql", "a@h:1/db?user=u&password=p", "a@h:1/db?user=u&password= &dbtype=postgresql"};
        for (String url : urls) {
            // String.valueOf keeps the failure message printable for the null URL.
            assertThrows(KDException.class, () -> DataSourceConfigFactory.createFromUrl(url), String.valueOf(url));
        }
    }

    @Test
    void encodeDecodeRoundTripAndNull() {
        // The list holds a Long, so equality after decoding also checks that 1L comes back as a
        // Long and not an Integer.
        Map<String, Object> value = Collections.singletonMap("key", Arrays.asList("a", 1L));
        assertEquals(value, MserviceCenterUtil.decode(MserviceCenterUtil.encode(value)));
        assertArrayEquals(new byte[0], MserviceCenterUtil.encode(null));
        assertNull(MserviceCenterUtil.decode(new byte[0]));
        assertNull(MserviceCenterUtil.decode(null));
    }

    @Test
    void multiSqlBatchCommitsOnlyWhenEveryRowCountsOne() throws Exception {
        long first = ID.genLongId();
        long second = ID.genLongId();
        Tuple<String, List<Object[]>> inserts = Tuple.create(INSERT,
                Arrays.asList(new Object[]{first, "i1", cluster}, new Object[]{second, "i2", cluster}));
        // No row has FID -1, so this update counts zero rows.
        Tuple<String, List<Object[]>> missingUpdate = Tuple.create(
                "UPDATE T_CBS_LIVINGINSTANCE SET FUPDATETIME = NOW() WHERE FID = ?",
                Collections.singletonList(new Object[]{-1L}));

        // One zero count makes the whole multi-statement batch return false and roll back, so the
        // two inserts before it are gone too.
        assertFalse(DBUtil.executeMultiSqlBatch(DB, Arrays.asList(inserts, missingUpdate)));
        assertEquals(0, count(first, second));

        assertTrue(DBUtil.executeMultiSqlBatch(DB, Collections.singletonList(inserts)));
        assertEquals(2, count(first, second));
    }

    @Test
    void batchCommitsOnAnyChangeAndMultiSqlOnZeroRows() throws Exception {
        long id = ID.genLongId();
        String update = "UPDATE T_CBS_LIVINGINSTANCE SET FINSTANCEID = ? WHERE FID = ?";
        assertFalse(DBUtil.executeBatch(DB, update, Collections.singletonList(new Object[]{"x", id})));
        assertTrue(DBUtil.executeBatch(DB, INSERT, Collections.singletonList(new Object[]{id, "b", cluster})));
        // Unlike executeMultiSqlBatch, executeMultiSql returns true and commits although its
        // second update changes no row.
        assertTrue(DBUtil.executeMultiSql(DB, Arrays.asList(
                Tuple.create(update, new Object[]{"changed", id}),
                Tuple.create(update, new Object[]{"none", -1L}))));
        assertEquals(Arrays.asList(Arrays.asList("changed")), TestEnv.rows(DB,
                "SELECT FINSTANCEID FROM T_CBS_LIVINGINSTANCE WHERE FID = ?", id));
        assertThrows(KDException.class, () -> DBUtil.executeBatch(DB, "UPDATE NO_SUCH_TABLE SET A = ?",
                Collections.singletonList(new Object[]{1})));
        // A plain execute that changes no row returns false rather than throwing.
        assertFalse(DBUtil.execute(DB, update, new Object[]{"y", -1L}));
    }

    @Test
    void queryReleasesStatementAndConnectionWhenTheHandlerFails() throws SQLException {
        // One-element arrays let the handler pass the statement and connection out of the
        // anonymous class.
        Statement[] statement = new Statement[1];
        Connection[] connection = new Connection[1];
        assertThrows(SQLException.class, () -> DBUtil.query(DB, "SELECT 1", null, new ResultHandler<Object>() {
            @Override
            protected Object doHandle(ResultSet resultSet) throws SQLException {
                statement[0] = resultSet.getStatement();
                connection[0] = statement[0].getConnection();
                throw new SQLException("handler fails");
            }
        }));
        assertTrue(statement[0].isClosed() && connection[0].isClosed());
    }

    @Test
    void queryReleasesItsConnectionWhenTheStatementFails() throws Exception {
        // more failures than the pool has connections (10), then a query that needs one
        for (int i = 0; i < 11; i++) {
            assertThrows(PSQLException.class, () -> TestEnv.rows(DB, "SELECT 1 FROM NO_SUCH_TABLE"));
        }
        // This twelfth query only gets a connection if every failed one returned its own to the
        // pool.
        assertEquals(Arrays.asList(Arrays.asList(1)), TestEnv.rows(DB, "SELECT 1"));
    }

    /**
     * PostgreSQL's COUNT(*) is a bigint, which the driver returns as Long.
     */
    private static long count(long first, long second) throws Exception {
        return (Long) TestEnv.rows(DB, "SELECT COUNT(*) FROM T_CBS_LIVINGINSTANCE WHERE FID IN (?,?)", first, second)
                .get(0).get(0);
    }
}
