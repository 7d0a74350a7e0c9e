/*
 * Turns a connection string into a DBConfig. createFromUrl first passes the string through
 * Encrypters.decode and expects the shape [prefix@]host:port/instance?key=value&... It checks the
 * length of each split, fills a DBInstance, and hands that instance to DBConfig's non-public
 * fromDBInstance by reflection. createFromProperty gets its string from
 * SystemProperties.getWithEnv and then follows the same path.
 */
package kd.bos.mservice.center.common;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.SystemProperties;

class DataSourceConfigFactory {

    private DataSourceConfigFactory() {

    }

    public static DBConfig create(String ip, Integer port, String user, String pwd, DBType dbType, String dataBase) {
        DBConfig config = new DBConfig();

        return config;
    }


    public static DBConfig createFromMCAPI() {
        DBConfig config = new DBConfig();
        return config;
    }


    public static DBConfig createFromUrl(String url) {

        if (url == null || url.trim().length() == 0) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"The value of 'configUrl' is Empty!"});
        }
        url = Encrypters.decode(url);
        String[] schemaAndParams = url.split("\\?");
        check(schemaAndParams, 2);
        String[] ipPortAndSchema = schemaAndParams[0].split("/");
        check(ipPortAndSchema, 2);
        DBInstance instance = new DBInstance();
        instance.setDBInsatnce(ipPortAndSchema[1]);
        String[] ipPort = ipPortAndSchema[0].split(":");
        check(ipPort, 2);
        String[] ipInfo = ipPort[0].split("@");
        // Only the text after the last "@" is kept as the host.
        instance.setDbip(ipInfo[ipInfo.length - 1]);
        instance.setDbport(ipPort[1]);
        // Each query pair becomes one line so that Properties.load can parse it. A value therefore
        // cannot contain "&", and backslashes are read as escapes.
        String[] params = schemaAndParams[1].split("&");
        StringBuilder builder = new StringBuilder();
        for (String info : params) {
            builder.append(info).append("\n");
        }
        Properties prop = new Properties();
        try (StringReader reader = new StringReader(builder.toString())) {
            prop.load(reader);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.bOS, new Object[]{e});
        }
        // user, password and dbtype are required; a null or blank value throws.
        instance.setDbuser(prop.getProperty("user"));
        check(instance.getDbuser());
        String dbPassword = prop.getProperty("password");

        check(dbPassword);

        // The password goes through Encrypters.decode once more, on its own, after the whole URL
        // was decoded.
        instance.setDbpassword(Encrypters.decode(dbPassword));
        instance.setDbtype(prop.getProperty("dbtype"));
        check(instance.getDbtype());
        String readonly = prop.getProperty("readonly");
        if (readonly != null && readonly.trim().length() > 0) {
            instance.setReadOnly(readonly.trim());
        }

        String loadfactor = prop.getProperty("loadfactor");
        if (loadfactor != null && loadfactor.trim().length() > 0) {
            // A non-numeric value throws NumberFormatException, which is not wrapped here.
            instance.setLoadFactor(Integer.parseInt(loadfactor.trim()));
        }

        String isCluster = prop.getProperty("isCluster");
        if (isCluster != null && isCluster.trim().length() > 0) {
            // Any value other than "true", in any letter case, gives false.
            instance.setCluster(Boolean.parseBoolean(isCluster.trim()));
        }
        String dburl = prop.getProperty("dburl");
        // dburl is used only when the cluster flag was set above, so the isCluster step must stay
        // before this one.
        if (instance.isCluster() && dburl != null && dburl.trim().length() > 0) {
            instance.setClusterDbUrl(dburl.trim());
        }

        String dbschema = prop.getProperty("dbschema");
        if (dbschema != null && dbschema.trim().length() > 0) {
            instance.setDbSchema(dbschema.trim());
        }

        // Only these five pool settings are copied into the default properties; any other key in
        // the URL is ignored.
        Properties properties = new Properties();
        String poolMinIdle = prop.getProperty("poolMinIdle");
        if (poolMinIdle != null && poolMinIdle.trim().length() > 0) {
            properties.setProperty("poolMinIdle", poolMinIdle.trim());
        }
        String poolMaxWait = prop.getProperty("poolMaxWait");
        if (poolMaxWait != null && poolMaxWait.trim().length() > 0) {
            properties.setProperty("poolMaxWait", poolMaxWait.trim());
        }
        String poolMaxIdle = prop.getProperty("poolMaxIdle");
        if (poolMaxIdle != null && poolMaxIdle.trim().length() > 0) {
            properties.setProperty("poolMaxIdle", poolMaxIdle.trim());
        }
        String poolMaxActive = prop.getProperty("poolMaxActive");
        if (poolMaxActive != null && poolMaxActive.trim().length() > 0) {
            properties.setProperty("poolMaxActive", poolMaxActive.trim());
        }
        String poolInitialSize = prop.getProperty("poolInitialSize");
        if (poolInitialSize != null && poolInitialSize.trim().length() > 0) {
            properties.setProperty("poolInitialSize", poolInitialSize.trim());
        }
        instance.setDefaultProperties(properties);

        return getDBConfig(instance);

    }


    public static DBConfig createFromProperty(String paramKey) {

        String url = SystemProperties.getWithEnv(paramKey);
        return createFromUrl(url);

    }


    /**
     * Rejects null and, for strings, blank values.
     */
    private static void check(Object value) {
        if (value == null) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"The datasource config is Error,please Check!"});
        }
        if (value instanceof String) {
            String valueStr = (String) value;
            if (valueStr.trim().length() == 0) {
                throw new KDException(BosErrorCode.bOS, new Object[]{"The datasource config is Error,please Check!"});
            }
        }

    }


    /**
     * Requires exactly size elements; both fewer and more throw.
     */
    private static void check(String[] infos, int size) {
        if (infos != null && infos.length == size) {
            return;
        }
        throw new KDException(BosErrorCode.bOS, new Object[]{"The datasource config is Error,please Check!"});
    }


    /**
     * Calls the static fromDBInstance by reflection, passing null for both String arguments, and
     * restores the accessible flag afterwards. Any reflection or invocation error is wrapped in a
     * KDException.
     */
    private static DBConfig getDBConfig(DBInstance instance) {
        try {
            // fromDBInstance 不是公开方法，通过反射调用
            Class<?> dbConfigClass = Class.forName("kd.bos.db.datasource.DBConfig");
            final Method fromDBInstance = dbConfigClass.getDeclaredMethod("fromDBInstance", new Class[]{DBInstance.class, String.class, String.class});
            fromDBInstance.setAccessible(true);
            DBConfig config = (DBConfig) fromDBInstance.invoke(null, new Object[]{instance, null, null});
            fromDBInstance.setAccessible(false);
            return config;
        } catch (Throwable e) {
            throw new KDException(BosErrorCode.bOS, "get DBConfig error", e);
        }
    }
}
