/*
 * Builds the connection pool for the registry-center database, choosing DBCP, Druid or Hikari by a
 * type string. createDataSource first rewrites the caller's generic pool keys in place into the
 * chosen library's names, then hands off to one builder per library. Each builder layers settings
 * from the DBConfig pool values, the translated caller properties and the config's own defaults.
 * It then sets connection details and validation settings last, so the properties can't replace
 * them. Any other type string gets Hikari, and construction failures surface as KDException with
 * the data-source error code.
 */
package kd.bos.mservice.center.common;

import com.alibaba.druid.filter.stat.StatFilterContext;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.instrument.druid.DruidStatFilterContextListener;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DataSourceInfoCreator {
  private static final Logger logger = LoggerFactory.getLogger(DataSourceInfoCreator.class);
  /**
   * Maps each generic key that callers use to its DBCP property name; only maxWait changes, to
   * maxWaitMillis.
   */
  private static final Map<String, String> dbcp_keymap = new HashMap<String, String>();
  /**
   * Druid names: maxTotal becomes maxActive, and the other keys keep their names.
   */
  private static final Map<String, String> druid_keymap = new HashMap<String, String>();
  /**
   * Hikari names; an empty target means the key is simply dropped during translation.
   */
  private static final Map<String, String> hikari_keymap = new HashMap<String, String>();
  /**
   * One listener shared by every Druid pool built here, so registration can be checked by
   * identity.
   */
  private static final DruidStatFilterContextListener statFilterContextListener =
      new DruidStatFilterContextListener();

  static {
    dbcp_keymap.put("initialSize", "initialSize");
    dbcp_keymap.put("maxTotal", "maxTotal");
    dbcp_keymap.put("maxIdle", "maxIdle");
    dbcp_keymap.put("minIdle", "minIdle");
    dbcp_keymap.put("maxWait", "maxWaitMillis");

    druid_keymap.put("initialSize", "initialSize");
    druid_keymap.put("maxTotal", "maxActive");
    druid_keymap.put("maxIdle", "maxIdle");
    druid_keymap.put("minIdle", "minIdle");
    druid_keymap.put("maxWait", "maxWait");

    hikari_keymap.put("initialSize", "");
    hikari_keymap.put("maxTotal", "maximumPoolSize");
    hikari_keymap.put("maxIdle", "");
    hikari_keymap.put("minIdle", "minimumIdle");
    hikari_keymap.put("maxWait", "connectionTimeout");
  }

  /**
   * Changes defaultProps itself, so the caller's object is altered. A key mapped to its own name
   * is left alone, and a key mapped to empty is removed. Otherwise the value moves to the new key
   * unless that key is already set, in which case the library key wins and the generic one is just
   * dropped. Example for hikari: {maxWait=5000, initialSize=3} becomes {connectionTimeout=5000}.
   */
  private static void transProperties(Properties defaultProps, String type) {
    if (defaultProps == null || defaultProps.isEmpty()) {
      return;
    }
    Map<String, String> keyMap = null;
    switch (type) {
      case "dbcp":
        keyMap = dbcp_keymap;
        break;
      case "druid":
        keyMap = druid_keymap;
        break;
      case "hikari":
        keyMap = hikari_keymap;
        break;
      default:
        // For an unknown type the properties stay untranslated, yet createDataSource still builds
        // a Hikari pool with them.
        return;
    }
    for (String oldKey : new HashSet<String>(keyMap.keySet())) {
      String newKey = keyMap.get(oldKey);
      if (newKey.equals(oldKey)) {
        continue;
      } else if (newKey.length() == 0) {
        defaultProps.remove(oldKey);
        continue;
      }
      String value = defaultProps.getProperty(oldKey);
      if (value != null) {
        if (!defaultProps.containsKey(newKey)) {
          defaultProps.put(newKey, value);
        }
        defaultProps.remove(oldKey);
      }
    }
  }


  /**
   * The type must not be null, because switching on a null String throws NullPointerException.
   */
  static DataSource createDataSource(DBConfig dbInfo, Properties defaultProps, String type) {
    transProperties(defaultProps, type);
    switch (type) {
      case "dbcp":
        return createDBCPDataSource(dbInfo, defaultProps);
      case "druid":
        // Makes maxTotal and maxActive carry the same value, copying whichever one is present and
        // preferring maxTotal when both are.
        if (defaultProps != null) {
          if (defaultProps.containsKey("maxTotal")) {
            defaultProps.setProperty("maxActive", defaultProps.getProperty("maxTotal"));
          } else if (defaultProps.containsKey("maxActive")) {
            defaultProps.setProperty("maxTotal", defaultProps.getProperty("maxActive"));
          }
        }
        return createDruidDataSource(dbInfo, defaultProps);
      // Any other type string falls through to Hikari along with hikari itself.
      case "hikari":
      default:
        return createHikariDataSource(dbInfo, defaultProps);
    }

  }

  private static DataSource createHikariDataSource(final DBConfig dbInfo,
      Properties defaultProps) {
    try {
      final Properties props = new Properties();
      if (defaultProps != null) {
        props.putAll(defaultProps);
      }
      props.putAll(dbInfo.getDefaultProperties());
      HikariConfig config = new HikariConfig();

      // Defaults before overrides: idle timeout 10 minutes = 600000 ms, validation timeout 10 s =
      // 10000 ms, and a max lifetime of 0, which Hikari treats as no limit.
      final long idleTimeout = TimeUnit.MINUTES.toMillis(10);
      final long validationTimeout = TimeUnit.SECONDS.toMillis(10);
      final long maxLifetime = 0L;
      // Pool sizes and wait come from the DBConfig first, and the translated caller keys may
      // replace them below.
      config.setConnectionTimeout(dbInfo.getPoolMaxWait());
      config.setMinimumIdle(dbInfo.getPoolMinIdle());
      config.setMaximumPoolSize(dbInfo.getPoolMaxActive());
      config.setIdleTimeout(idleTimeout);
      config.setValidationTimeout(validationTimeout);
      config.setMaxLifetime(maxLifetime);
      // Overrides are parsed one by one in this order, so a bad value stops the rest. With
      // connectionTimeout=3000 and minimumIdle=abc, the timeout is applied, but minimumIdle and
      // every later key keep their defaults, and only a warning is logged.
      try {
        if (defaultProps != null) {
          if (defaultProps.containsKey("connectionTimeout")) {
            config.setConnectionTimeout(Long.parseLong(defaultProps.getProperty("connectionTimeout")));
          }
          if (defaultProps.containsKey("minimumIdle")) {
            config.setMinimumIdle(Integer.parseInt(defaultProps.getProperty("minimumIdle")));
          }
          if (defaultProps.containsKey("maximumPoolSize")) {
            config.setMaximumPoolSize(Integer.parseInt(defaultProps.getProperty("maximumPoolSize")));
          }
          if (defaultProps.containsKey("idleTimeout")) {
            config.setIdleTimeout(Long.parseLong(defaultProps.getProperty("idleTimeout")));
          }
          if (defaultProps.containsKey("validationTimeout")) {
            config.setValidationTimeout(
                Long.parseLong(defaultProps.getProperty("validationTimeout")));
          }
          if (defaultProps.containsKey("maxLifetime")) {
            config.setMaxLifetime(Long.parseLong(defaultProps.getProperty("maxLifetime")));
          }
        }
      } catch (Throwable e) {
        String error = String
            .format("The config of datasource is incorrect,default config will be used. error_config=%s",
                defaultProps);
        logger.warn(error, e);
      }
      // Set after the overrides, so no property replaces the DBConfig's driver, url or
      // credentials.
      config.setDriverClassName(dbInfo.getDriver());
      config.setJdbcUrl(dbInfo.getUrl());
      config.setUsername(dbInfo.getUser());
      config.setPassword(dbInfo.getPassword());
      // Uses the same check query as the DBCP and Druid pools.
      config.setConnectionTestQuery(validationQuery(dbInfo));
      config.setPoolName("db-registry-center");
      config.setAutoCommit(true);
      return new HikariDataSource(config);
    } catch (Exception e) {
      // Any failure, including building the pool, is rethrown with the url appended so the message
      // shows which database failed.
      throw new KDException(e, BosErrorCode.dataSource, new Object[]{e.getMessage() + "\nurl=" + dbInfo.getUrl()});
    }
  }

  /**
   * Each later source overrides the earlier one: DBConfig pool values, then the caller properties
   * already translated to DBCP names, then the DBConfig's own defaults, then putConstants, and
   * last the two return-handling flags.
   */
  private static DataSource createDBCPDataSource(DBConfig dbInfo, Properties defaultProps) {
    try {
      final Properties props = new Properties();
      props.setProperty("initialSize", String.valueOf(dbInfo.getPoolInitialSize()));
      props.setProperty("minIdle", String.valueOf(dbInfo.getPoolMinIdle()));
      props.setProperty("maxIdle", String.valueOf(dbInfo.getPoolMaxIdle()));
      props.setProperty("maxTotal", String.valueOf(dbInfo.getPoolMaxActive()));
      props.setProperty("maxWaitMillis", String.valueOf(dbInfo.getPoolMaxWait()));
      // Abandoned-connection removal starts off but, unlike the constants set below, a caller or
      // config property can turn it on.
      props.setProperty("removeAbandonedOnBorrow", Boolean.FALSE.toString());
      props.setProperty("removeAbandonedOnMaintenance", Boolean.FALSE.toString());
      if (defaultProps != null) {
        props.putAll(defaultProps);
      }
      props.putAll(dbInfo.getDefaultProperties());
      putConstants(dbInfo, props);
      // Set after every layer, so a returned connection is not rolled back and gets autocommit
      // turned back on.
      props.setProperty("rollbackOnReturn", "false");
      props.setProperty("enableAutocommitOnReturn", "true");

      BasicDataSource ds = BasicDataSourceFactory.createDataSource(props);
      ds.setJmxName("db-registry-center");
      ds.setDefaultAutoCommit(Boolean.TRUE);
      return ds;

    } catch (Exception e) {
      throw new KDException(e, BosErrorCode.dataSource, new Object[]{e.getMessage()});
    }

  }

  /**
   * Same layering as DBCP, keyed by Druid names such as maxActive and maxWait, but without the
   * DBCP return flags.
   */
  private static DataSource createDruidDataSource(DBConfig dbInfo, Properties defaultProps) {
    try {
      final Properties props = new Properties();
      props.setProperty("initialSize", String.valueOf(dbInfo.getPoolInitialSize()));
      props.setProperty("minIdle", String.valueOf(dbInfo.getPoolMinIdle()));
      props.setProperty("maxIdle", String.valueOf(dbInfo.getPoolMaxIdle()));
      props.setProperty("maxActive", String.valueOf(dbInfo.getPoolMaxActive()));
      props.setProperty("maxWait", String.valueOf(dbInfo.getPoolMaxWait()));
      if (defaultProps != null) {
        props.putAll(defaultProps);
      }
      props.putAll(dbInfo.getDefaultProperties());
      putConstants(dbInfo, props);

      // The cast relies on the Druid factory returning its own DruidDataSource type.
      DruidDataSource ds = (DruidDataSource) DruidDataSourceFactory.createDataSource(props);
      ds.setName("db-registry-center");
      ds.setDefaultAutoCommit(true);
      // All Druid pools created here share one stat context listener, registered once.
      ds.addFilters("stat");
      if (!StatFilterContext.getInstance().getListeners().contains(statFilterContextListener)) {
        StatFilterContext.getInstance().addContextListener(statFilterContextListener);
      }
      return ds;

    } catch (Exception e) {
      throw new KDException(e, BosErrorCode.dataSource, new Object[]{e.getMessage()});
    }
  }

  /**
   * Writes values both DBCP and Druid pools receive, overwriting what earlier layers put there,
   * apart from the driver class.
   */
  private static void putConstants(DBConfig dbInfo, final Properties props) {
    if (props.getProperty("driverClassName") == null) { // 未指定驱动类时使用配置中的驱动
      props.setProperty("driverClassName", dbInfo.getDriver());
    }
    // url and credentials always come from the DBConfig, whatever the properties held.
    props.setProperty("url", dbInfo.getUrl());
    props.setProperty("username", dbInfo.getUser());
    props.setProperty("password", dbInfo.getPassword());
    props.setProperty("defaultAutoCommit", "true");

    /** 动态设置validationQuery start **/
    props.setProperty("validationQuery", validationQuery(dbInfo));
    /** 动态设置validationQuery end **/

    props.setProperty("testOnBorrow", "true");
    props.setProperty("testWhileIdle", "true");
    // Eviction runs every 600000 ms = 10 minutes, and timeBetweenConnectErrorMillis is 180000 ms =
    // 3 minutes.
    props.setProperty("timeBetweenEvictionRunsMillis", "600000");
    props.setProperty("timeBetweenConnectErrorMillis", "180000");
  }

  /**
   * The query that checks a connection, for every pool type.
   */
  private static String validationQuery(DBConfig dbInfo) {
    String validationQuery = "SELECT 1";
    // Oracle, DM and YasDB get SELECT 1 FROM DUAL; every other database type gets SELECT 1.
    if (dbInfo.getDBType() == DBType.Oracle || dbInfo.getDBType() == DBType.DM
        || dbInfo.getDBType() == DBType.YasDB) {
      validationQuery += " FROM DUAL";
    }
    return validationQuery;
  }
}
