/* Stand-in for the host platform: the JDBC settings of one database; only PostgreSQL is known here. */
package kd.bos.db.datasource;

import java.util.Locale;
import java.util.Properties;

import kd.bos.db.DBType;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DBConfig {

    private String driver;
    private String url;
    private String user;
    private String password;
    private DBType dbType;
    private int poolInitialSize = 1;
    private int poolMinIdle = 1;
    private int poolMaxIdle = 10;
    private int poolMaxActive = 10;
    private int poolMaxWait = 30000;
    private Properties defaultProperties = new Properties();

    public DBConfig() {
    }

    /**
     * Builds the driver and URL of the instance's database (jdbc:postgresql://ip:port/instance),
     * and the pool sizes from its default properties (poolInitialSize, poolMinIdle, poolMaxIdle,
     * poolMaxActive, poolMaxWait), which it keeps as its own default properties.
     */
    private static DBConfig fromDBInstance(DBInstance instance, String unusedA, String unusedB) {
        // This stub accepts only a dbtype of postgresql, in any letter case, and throws a
        // KDException with the dataSource code for any other, including Oracle, DM and YasDB,
        // which DBType also lists.
        if (!"postgresql".equals(instance.getDbtype().toLowerCase(Locale.ENGLISH))) {
            throw new KDException(BosErrorCode.dataSource, "unsupported dbtype: " + instance.getDbtype());
        }
        DBConfig config = new DBConfig();
        config.dbType = DBType.PostgreSQL;
        config.driver = "org.postgresql.Driver";
        config.url = "jdbc:postgresql://" + instance.getDbip() + ":" + instance.getDbport() + "/"
                + instance.getDBInsatnce();
        config.user = instance.getDbuser();
        config.password = instance.getDbpassword();
        if (instance.getDefaultProperties() != null) {
            config.defaultProperties = instance.getDefaultProperties();
        }
        Properties props = config.defaultProperties;
        config.poolInitialSize = intOf(props, "poolInitialSize", config.poolInitialSize);
        config.poolMinIdle = intOf(props, "poolMinIdle", config.poolMinIdle);
        config.poolMaxIdle = intOf(props, "poolMaxIdle", config.poolMaxIdle);
        config.poolMaxActive = intOf(props, "poolMaxActive", config.poolMaxActive);
        config.poolMaxWait = intOf(props, "poolMaxWait", config.poolMaxWait);
        return config;
    }

    private static int intOf(Properties props, String key, int defaultValue) {
        String value = props.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public Properties getDefaultProperties() {
        return defaultProperties;
    }

    public int getPoolInitialSize() {
        return poolInitialSize;
    }

    public int getPoolMinIdle() {
        return poolMinIdle;
    }

    public int getPoolMaxIdle() {
        return poolMaxIdle;
    }

    public int getPoolMaxActive() {
        return poolMaxActive;
    }

    public int getPoolMaxWait() {
        return poolMaxWait;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public DBType getDBType() {
        return dbType;
    }
}
