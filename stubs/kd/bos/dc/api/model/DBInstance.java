/* Stand-in for the host platform: one database instance as the host describes it. */
package kd.bos.dc.api.model;

import java.util.Properties;

public class DBInstance {

    private String dbInstance;
    private String dbip;
    private String dbport;
    private String dbuser;
    private String dbpassword;
    private String dbtype;
    private String readOnly;
    private int loadFactor;
    private boolean cluster;
    private String clusterDbUrl;
    private String dbSchema;
    private Properties defaultProperties;

    public String getDBInsatnce() {
        return dbInstance;
    }

    public void setDBInsatnce(String dbInstance) {
        this.dbInstance = dbInstance;
    }

    public String getDbip() {
        return dbip;
    }

    public void setDbip(String dbip) {
        this.dbip = dbip;
    }

    public String getDbport() {
        return dbport;
    }

    public void setDbport(String dbport) {
        this.dbport = dbport;
    }

    public String getDbuser() {
        return dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    public String getDbpassword() {
        return dbpassword;
    }

    public void setDbpassword(String dbpassword) {
        this.dbpassword = dbpassword;
    }

    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    public void setLoadFactor(int loadFactor) {
        this.loadFactor = loadFactor;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public void setClusterDbUrl(String clusterDbUrl) {
        this.clusterDbUrl = clusterDbUrl;
    }

    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

    public Properties getDefaultProperties() {
        return defaultProperties;
    }

    public void setDefaultProperties(Properties defaultProperties) {
        this.defaultProperties = defaultProperties;
    }
}
