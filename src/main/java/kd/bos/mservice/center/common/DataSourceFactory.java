/*
 * Offers three ways to build a DataSource. Each gets a DBConfig from DataSourceConfigFactory, from
 * a property, a URL or the MC API, and passes it on to DataSourceInfoCreator along with the
 * config's default properties. The pool type comes from their "datasource.type" entry, with
 * "hikari" when that entry is absent. DBUtil picks which method to call.
 */
package kd.bos.mservice.center.common;

import javax.sql.DataSource;

import kd.bos.db.datasource.DBConfig;

public class DataSourceFactory {

    public static DataSource createDataSourceFromProperty(String paramKey) {
        DBConfig config = DataSourceConfigFactory.createFromProperty(paramKey);
        return DataSourceInfoCreator.createDataSource(config, config.getDefaultProperties(), config.getDefaultProperties().getProperty("datasource.type", "hikari"));

    }

    public static DataSource createDataSourceFromUrl(String url) {
        DBConfig config = DataSourceConfigFactory.createFromUrl(url);
        return DataSourceInfoCreator.createDataSource(config, config.getDefaultProperties(), config.getDefaultProperties().getProperty("datasource.type", "hikari"));
    }


    public static DataSource createDataSourceFromMCAPI() {
        DBConfig config = DataSourceConfigFactory.createFromMCAPI();
        return DataSourceInfoCreator.createDataSource(config, config.getDefaultProperties(), config.getDefaultProperties().getProperty("datasource.type", "hikari"));
    }
}
