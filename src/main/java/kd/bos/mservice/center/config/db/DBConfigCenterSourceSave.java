/*
 * Writes, deletes and reads configuration entries for one cluster directly against the database
 * through ConfigDBHelper, without touching the local or distributed caches. init stores the
 * cluster name that every later call uses and prepares the configuration table from the given url,
 * so it must be called first.
 */
package kd.bos.mservice.center.config.db;

import java.util.List;
import java.util.Map;

import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.mservice.center.common.MserviceCenterTableInit;
import kd.bos.mservice.center.config.db.common.ConfigDTO;
import kd.bos.mservice.center.config.db.util.ConfigDBHelper;
import kd.bos.mservice.center.config.db.util.DBConfigCenterUtil;

public class DBConfigCenterSourceSave implements KConfigCenterSourceSave {

	/**
	 * 集群名
	 */
	private String clusterName;

	@Override
	public void init(String url, String clusterName) {
		this.clusterName = clusterName;

		MserviceCenterTableInit.initDBConfigTable(url);

	}

	@Override
	public void save(String configAppName, String configType, Map<String, Object> properties) {
		ConfigDBHelper.batchSaveOrUpdateConfig(this.clusterName, configAppName, properties, configType);

	}

	@Override
	public void delete(String configAppName, String configType, Map<String, Object> properties) {
		ConfigDBHelper.batchDeleteConfig(this.clusterName, configAppName, properties, configType);

	}

	@Override
	public Map<String, Object> getData(String configAppName, String configType) {
		// Unlike DBConfigCenterSource, the type filter is passed into the query rather than
		// applied after reading.
		List<ConfigDTO> configDTOS = ConfigDBHelper.
				queryNotDeletedConfig(this.clusterName,configAppName,configType);

		return DBConfigCenterUtil.getKeyValues(configDTOS);
	}

	@Override
	public List<String> getConfigNames() {
		return ConfigDBHelper.queryConfigNames(this.clusterName);
	}
}
