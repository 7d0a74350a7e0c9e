/*
 * Builds one pooled DataSource per database type on first use, caches it by the type's config key,
 * and runs statements, batches, multi-statement transactions and queries through it. Every
 * database call runs inside a DtsExcludeSyncContext. The batch and multi-statement write methods
 * turn auto-commit off and commit only when their update counts pass a check. They roll back
 * otherwise, and also on any error, which is rethrown as KDException. initDataSouce lets one
 * thread per type build the data source while the other threads poll until it appears.
 */
package kd.bos.mservice.center.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import javax.sql.DataSource;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.ParameterSetter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过 jdbc 访问注册库和配置库
 */
public class DBUtil {

    /**
     * Data sources keyed by DBCongfigTypeEnum config key; an entry is added only after it has been
     * built successfully.
     */
    private static Map<String, DataSource> dataSources = new ConcurrentHashMap<>(2);
    /**
     * Per config key, true while a thread is building or has built the data source. It goes back
     * to false when the build fails, so another attempt can start.
     */
    private static Map<String, AtomicBoolean> initFlags = new ConcurrentHashMap<>(2);
    private static final Logger logger = LoggerFactory.getLogger(DBUtil.class);

    /**
     * The compareAndSet lets one caller per key build the source. The source depends on the flags:
     * cloud use with a blank configUrl reads the connection string from the property named by the
     * config key, cloud use with a configUrl parses that URL, and non-cloud use goes through the
     * MC API factory.
     */
    public static void initDataSouce(DBCongfigTypeEnum type, boolean isCloudUse, String configUrl) {
        AtomicBoolean initFlag = initFlags.computeIfAbsent(type.getConfigKey(), v -> new AtomicBoolean());
        if (initFlag.compareAndSet(false, true)) {
            try (DtsExcludeSyncContext ignored = DtsExcludeSyncContext.create()) {
                dataSources.computeIfAbsent(type.getConfigKey(), v -> {
                    if (isCloudUse) {
                        if (configUrl == null || configUrl.trim().length() <= 0) {
                            return DataSourceFactory.createDataSourceFromProperty(type.getConfigKey());
                        } else {
                            return DataSourceFactory.createDataSourceFromUrl(configUrl);
                        }
                    } else {
                        return DataSourceFactory.createDataSourceFromMCAPI();
                    }
                });
            } catch (Throwable e) {
                // Resetting the flag makes waiting threads leave their loop and try the build
                // themselves.
                initFlag.compareAndSet(true, false);
                logger.error("init dataSource error", e);
                // A KDException is rethrown as it is; any other error is wrapped in one.
                if (e instanceof KDException) {
                    throw (KDException) e;
                } else {
                    // 自定义异常
                    throw new KDException(BosErrorCode.bOS, new Object[]{e});
                }
            }
        } else {
            // 只有一个线程进行获取，其他线程停顿
            // Waits as long as the other thread builds the data source. If that build fails, the
            // flag is reset and this call tries once more itself, so it throws that failure too.
            while (!dataSources.containsKey(type.getConfigKey()) && initFlag.get()) {
                // Polls every 100 ms (100,000,000 ns).
                LockSupport.parkNanos(100000000);
            }
            // After the loop the source either exists or the flag was reset by a failed build; in
            // the second case this thread re-enters and may become the builder.
            if (!dataSources.containsKey(type.getConfigKey())) {
                initDataSouce(type, isCloudUse, configUrl);
            }
        }

    }


    /**
     * params must not be null; pass an empty array when there are none. Placeholders are 1-based,
     * hence i + 1. The result is true only when rows changed: a query reports -1 and gives false.
     * No transaction is opened, so the connection's own auto-commit setting applies.
     */
    public static boolean execute(DBCongfigTypeEnum type, String sql, Object[] params) throws SQLException {
        try (Connection connection = getDataSource(type).getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql);
             DtsExcludeSyncContext ignored = DtsExcludeSyncContext.create()) {
            for (int i = 0; i < params.length; i++) {
                ParameterSetter.set(preparedStatement, params[i], i + 1);
            }
            preparedStatement.execute();
            int updateCount = preparedStatement.getUpdateCount();
            if (updateCount > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Adds one batch entry per row of paramList and runs them all in one transaction. It commits
     * when any entry changed at least one row: counts [0, 1, 0] commit and return true, while [0,
     * 0] roll back and return false. A driver that reports SUCCESS_NO_INFO (-2) for every entry
     * also ends in a rollback.
     */
    public static boolean executeBatch(DBCongfigTypeEnum type, String sql, List<Object[]> paramList) throws SQLException {
        if (sql == null || sql.length() == 0) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"sql error!"});
        }
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        try (DtsExcludeSyncContext ignored = DtsExcludeSyncContext.create()) {
            connection = getDataSource(type).getConnection();
            // Turning auto-commit off makes the whole batch a single unit for the commit or
            // rollback below.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement(sql);
            for (int i = 0; i < paramList.size(); i++) {
                Object[] params = paramList.get(i);
                for (int j = 0; j < params.length; j++) {
                    ParameterSetter.set(preparedStatement, params[j], j + 1);
                }
                preparedStatement.addBatch();
            }
            int[] resultCounts = preparedStatement.executeBatch();
            boolean result = false;
            for (int i : resultCounts) {
                if (i > 0) {
                    result = true;
                    break;
                }
            }
            if (result) {
                connection.commit();
                return true;
            } else {

                connection.rollback();
                return false;
            }
        } catch (Throwable e) {
            // The connection is null when getConnection itself failed, so there is nothing to roll
            // back.
            if (connection != null) {
                connection.rollback();
            }
            throw new KDException(BosErrorCode.bOS, "executeMultiSql error", e);
        } finally {
            // Runs on every exit path, including the commit and rollback returns.
            close(connection, new PreparedStatement[]{preparedStatement});
        }
    }


    /**
     * Runs each tuple's statement as its own batch, in list order, inside one transaction. Every
     * tuple with rows must report exactly 1 changed row per entry: 3 rows with counts [1, 1, 2]
     * give a total of 2, not 3, so the whole transaction rolls back. A tuple with null or empty
     * rows executes an empty batch and does not block the commit. An empty list returns true
     * without connecting.
     */
    public static boolean executeMultiSqlBatch(DBCongfigTypeEnum type, List<Tuple<String, List<Object[]>>> sqlAndParams) throws SQLException {
        if (sqlAndParams == null || sqlAndParams.size() == 0) {
            return true;
        }
        PreparedStatement[] preparedStatements = null;
        Connection connection = null;
        try (DtsExcludeSyncContext ignored = DtsExcludeSyncContext.create()) {
            connection = getDataSource(type).getConnection();
            int[] resultCounts = new int[sqlAndParams.size()];
            connection.setAutoCommit(false);
            preparedStatements = new PreparedStatement[sqlAndParams.size()];
            for (int i = 0; i < sqlAndParams.size(); i++) {
                Tuple<String, List<Object[]>> tuple = sqlAndParams.get(i);
                preparedStatements[i] = connection.prepareStatement(tuple.item1);
                List<Object[]> params = tuple.item2;
                if (params != null && params.size() > 0) {
                    for (int j = 0; j < params.size(); j++) {
                        Object[] param = params.get(j);
                        // A null or empty row still adds a batch entry, with no parameters set.
                        if (param != null && param.length > 0) {
                            for (int k = 0; k < param.length; k++) {
                                ParameterSetter.set(preparedStatements[i], param[k], k + 1);
                            }
                        }
                        preparedStatements[i].addBatch();
                    }
                }
                int[] results = preparedStatements[i].executeBatch();
                int count = 0;
                for (int result : results) {
                    // Only counts of exactly 1 are counted; 0, 2 and SUCCESS_NO_INFO all count as
                    // mismatches.
                    if (result == 1) {
                        count++;
                    }
                }
                resultCounts[i] = count;
            }
            boolean result = true;
            for (int i = 0; i < resultCounts.length; i++) {
                List<Object[]> params = sqlAndParams.get(i).item2;
                if (params != null && params.size() > 0) {
                    if (resultCounts[i] != params.size()) {
                        result = false;
                        break;
                    }
                } else {
                    if (resultCounts[i] < 0) {
                        result = false;
                        break;
                    }
                }
            }
            if (result) {
                connection.commit();
                return true;
            } else {
                connection.rollback();
                return false;
            }
        } catch (Throwable e) {
            if (connection != null) {
                connection.rollback();
            }
            throw new KDException(BosErrorCode.bOS, "executeMultiSql error", e);
        } finally {
            close(connection, preparedStatements);
        }
    }






    /**
     * Executes each tuple's statement once, in list order, in one transaction. It rolls back only
     * when a statement's update count is negative, so updates that touch zero rows still commit:
     * counts [1, 0] commit and return true. An empty list returns true without connecting.
     */
    public static boolean executeMultiSql(DBCongfigTypeEnum type, List<Tuple<String, Object[]>> sqlAndParams) throws SQLException {
        if (sqlAndParams == null || sqlAndParams.size() == 0) {
            return true;
        }
        PreparedStatement[] preparedStatements = null;
        Connection connection = null;
        try (DtsExcludeSyncContext ignored = DtsExcludeSyncContext.create()) {
            connection = getDataSource(type).getConnection();
            int[] resultCounts = new int[sqlAndParams.size()];
            connection.setAutoCommit(false);
            preparedStatements = new PreparedStatement[sqlAndParams.size()];
            for (int i = 0; i < sqlAndParams.size(); i++) {
                Tuple<String, Object[]> tuple = sqlAndParams.get(i);
                preparedStatements[i] = connection.prepareStatement(tuple.item1);
                Object[] params = tuple.item2;
                if (params != null && params.length > 0) {
                    for (int j = 0; j < params.length; j++) {
                        ParameterSetter.set(preparedStatements[i], params[j], j + 1);
                    }
                }
                preparedStatements[i].executeUpdate();
                // getUpdateCount gives -1 when the statement produced a result set instead of a
                // count.
                resultCounts[i] = preparedStatements[i].getUpdateCount();
            }
            boolean result = true;
            for (int resultCount : resultCounts) {
                if (resultCount < 0) {
                    result = false;
                    break;
                }
            }
            if (result) {
                connection.commit();
                return true;
            } else {
                connection.rollback();
                return false;
            }
        } catch (Throwable e) {
            if (connection != null) {
                connection.rollback();
            }
            throw new KDException(BosErrorCode.bOS, "executeMultiSql error", e);
        } finally {
            close(connection, preparedStatements);
        }
    }

   /**
    * Once the query has run, the connection, statement and result set go to the handler, which
    * must release them. A failure before that closes the connection and statement here.
    */
   public static <T> T query(DBCongfigTypeEnum type, String sql, Object[] params, ResultHandler handler) throws Exception {

        // Checked before any connection is taken, so a null handler costs no database resources.
        if(handler == null){
            throw new KDException(BosErrorCode.bOS, new Object[]{"ResultHandler must be not null!!!"});
        }
        try (DtsExcludeSyncContext ignored = DtsExcludeSyncContext.create()) {
            Connection connection = getDataSource(type).getConnection();
            PreparedStatement preparedStatement = null;
            ResultSet resultSet;
            try {
                preparedStatement = connection.prepareStatement(sql);
                if (params != null && params.length > 0) {
                    for (int i = 0; i < params.length; i++) {
                        ParameterSetter.set(preparedStatement, params[i], i + 1);
                    }
                }
                resultSet = preparedStatement.executeQuery();
            } catch (Throwable e) {
                // Statement setup or execution failed before the handler took ownership, so the
                // resources are released here and the original error is rethrown.
                close(connection, new PreparedStatement[]{preparedStatement});
                throw e;
            }
            // The cast to T is unchecked, so the caller's expected type must match what the
            // handler returns. The exclusion context closes only after the handler has run.
            return (T) handler.handle(resultSet,connection,preparedStatement);
        }

    }

    /**
     * Closes statements before the connection and ignores close errors, so one failure does not
     * stop the remaining closes. Null arrays and null elements are skipped.
     */
    private static void close(Connection connection, PreparedStatement[] preparedStatements) {
        if (preparedStatements != null) {
            for (PreparedStatement preparedStatement : preparedStatements) {
                if (preparedStatement != null) {
                    try {
                        preparedStatement.close();
                    } catch (Throwable e) {

                    }
                }
            }
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable e) {

            }
        }

    }


    /**
     * Creates the data source on first use. Registry always counts as cloud use. Config switches
     * to the MC API source when the config URL type is "mc" in any letter case. A null URL is
     * passed, so cloud use reads the connection string from the property named by the config key.
     */
    private static DataSource getDataSource(DBCongfigTypeEnum type) {
        DataSource dataSource = dataSources.get(type.getConfigKey());
        if (dataSource == null) {
            boolean isCloudUse = true;
            //配置类型为 mc 时使用 mc 的接口
            if (type == DBCongfigTypeEnum.DBCONFIG) {
                String property = ConfigUtils.getConfigUrlType();
                if (property != null && "mc".equals(property.toLowerCase(Locale.ENGLISH))) {
                    isCloudUse = false;
                }
            }
            initDataSouce(type, isCloudUse, null);
            dataSource = dataSources.get(type.getConfigKey());
        }
        return dataSource;
    }
}
