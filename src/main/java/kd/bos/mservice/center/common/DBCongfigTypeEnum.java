/*
 * Lists the two databases reached over JDBC, registry and config. Each pairs a lowercase type name
 * with the property key that holds its connection string, and DBUtil also uses that key to cache
 * data sources.
 */
package kd.bos.mservice.center.common;

import java.util.Locale;

public enum DBCongfigTypeEnum {
    DBREGISTRY("registry","mservice.registry.url"),
    DBCONFIG("config","configUrl");

    private String type;
    private String configKey;

    public String getType() {
        return type;
    }

    public String getConfigKey() {
        return configKey;
    }

    DBCongfigTypeEnum(String type, String configKey) {
        this.type = type;
        this.configKey = configKey;
    }
    /**
     * Lowercases the argument before comparing, so "Registry" gives DBREGISTRY. An unknown name
     * gives null.
     */
    public static DBCongfigTypeEnum valueOfType(String type){
        DBCongfigTypeEnum[] values = DBCongfigTypeEnum.values();
        for (DBCongfigTypeEnum value : values) {
            if (value.type.equals(type.toLowerCase(Locale.ENGLISH))) {
                return value;
            }
        }
        return null;
    }
}
