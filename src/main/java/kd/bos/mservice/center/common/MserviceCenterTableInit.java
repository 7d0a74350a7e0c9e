package kd.bos.mservice.center.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.Tuple;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

/**
 * BOS 服务注册中心DDL
 */
public class MserviceCenterTableInit {

  private static final String ORI_TABLE_SQL = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME=";
  private static final String PROTO_TABLE_SQL = ORI_TABLE_SQL;

  private static AtomicBoolean initDBRegistrySuccess = new AtomicBoolean();
  private static AtomicBoolean initDBConfigSuccess = new AtomicBoolean();

  /**
   * init DBRegistry DataSource、create table
   */
  public static synchronized void initDBRegistryTable() {
    // Succeeds at most once per process. The flag is set after the work, so a failed init runs
    // again on the next call, and a caller arriving during an init waits for it.
    if (!initDBRegistrySuccess.get()) {
      DBUtil.initDataSouce(DBCongfigTypeEnum.DBREGISTRY, true, null);
      // create table
      initTable(DBCongfigTypeEnum.DBREGISTRY, "T_CBS_RC_SERVICE", "sql/t_cbs_rc_service.sql");
      initTable(DBCongfigTypeEnum.DBREGISTRY, "T_CBS_LIVINGINSTANCE",
          "sql/t_cbs_livinginstance.sql");
      initDBRegistrySuccess.set(true);
    }

  }

  /**
   * init DBConfig DataSource、create table
   *
   * @param url DBConfig url
   */
  public static synchronized void initDBConfigTable(String url) {
    // Same rule as the registry init. A url passed after a successful init is ignored.
    if (!initDBConfigSuccess.get()) {
      DBUtil.initDataSouce(DBCongfigTypeEnum.DBCONFIG, true, url);
      // create config table
      initTable(DBCongfigTypeEnum.DBCONFIG, "T_CBS_CC_CONFIG", "sql/t_cbs_cc_config.sql");
      initDBConfigSuccess.set(true);
    }
  }


  private static void initTable(DBCongfigTypeEnum type, String tableName, String sqlFileName) {
    // The DDL runs inside a DtsExcludeSyncContext, which is closed even when creation throws. Any
    // failure is rethrown as KDException.
    try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
      createTable(type, sqlFileName);
    } catch (Exception e) {
      throw new KDException(BosErrorCode.bOS, "initTable error", e);
    }
  }


  private static void createTable(DBCongfigTypeEnum type, String sqlFileName)
      throws IOException, SQLException {

    // A missing resource yields null, which fails when the reader is built.
    try (InputStream inputStream = MserviceCenterTableInit.class.getClassLoader()
        .getResourceAsStream(sqlFileName)) {
      try (
          BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));) {
        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are trimmed and joined with no separator, so a line break is not whitespace in the
        // joined SQL. Statements end only at ';', including any ';' inside a literal.
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          if (line.length() == 0) {
            continue;
          } else {
            sb.append(line);
          }
        }
        List<String> sqls = Arrays.asList(sb.toString().split(";"));
        List<Tuple<String, Object[]>> sqlAndParams = new ArrayList<Tuple<String, Object[]>>(sqls.size() - 1);
        for (String sql : sqls) {
          // Skips the empty piece after a trailing ';'.
          if (sql == null || sql.trim().length() == 0 || sql.equals("\n")) {
            continue;
          }
          sqlAndParams.add(Tuple.create(sql, null));
        }
        boolean result = DBUtil.executeMultiSql(type, sqlAndParams);
        if (!result) {
          throw new KDException(BosErrorCode.bOS, new Object[]{"create table error"});
        }
      }
    }
  }


}
