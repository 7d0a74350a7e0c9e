package kd.bos.mservice.center;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.common.DBUtil;
import kd.bos.mservice.center.common.ResultHandler;
import kd.bos.util.SystemProperties;

/**
 * Points both database settings at this machine's PostgreSQL unless they are set, and runs the
 * SQL that tests use to look at or age rows.
 */
public final class TestEnv {

    public static final String URL = "test@127.0.0.1:5432/test?user=postgres&password=postgres&dbtype=postgresql";

    static {
        for (String key : new String[]{"mservice.registry.url", "configUrl"}) {
            if (SystemProperties.getWithEnv(key) == null) {
                System.setProperty(key, URL);
            }
        }
    }

    private TestEnv() {
    }

    /** A cluster name no other run uses, made the process's cluster name too. */
    public static String newCluster(String prefix) {
        String cluster = prefix + "-" + Long.toString(System.nanoTime(), 36);
        System.setProperty("clusterName", cluster);
        return cluster;
    }

    public static boolean sql(DBCongfigTypeEnum type, String sql, Object... params) throws SQLException {
        return DBUtil.execute(type, sql, params);
    }

    /** The rows of a query, each a list of its column values. */
    public static List<List<Object>> rows(DBCongfigTypeEnum type, String sql, Object... params) throws Exception {
        return DBUtil.query(type, sql, params, new ResultHandler<List<List<Object>>>() {
            @Override
            protected List<List<Object>> doHandle(ResultSet resultSet) throws SQLException {
                List<List<Object>> rows = new ArrayList<>();
                while (resultSet.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                        row.add(resultSet.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        });
    }
}
