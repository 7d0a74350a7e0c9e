/*
 * Serves configuration key/values for one cluster, application and configuration type. It reads
 * first from the process-local cache in ConfigCacheHelper and falls back to the database only when
 * the local cache holds nothing for the cluster/app pair. init must run before getData or close,
 * because it stores the cluster, app and type that those calls use. init also starts the shared
 * background refresh task. Change callbacks go into ConfigNotifier's shared list.
 */
package kd.bos.mservice.center.config.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;
import kd.bos.config.client.configcenter.KConfigCenterSource;
import kd.bos.mservice.center.config.db.common.ConfigDTO;
import kd.bos.mservice.center.config.db.task.DBConfigTaskStarter;
import kd.bos.mservice.center.config.db.util.ConfigCacheHelper;
import kd.bos.mservice.center.config.db.util.ConfigDBHelper;
import kd.bos.mservice.center.config.db.util.DBConfigCenterUtil;

public class DBConfigCenterSource implements KConfigCenterSource {

	/**
	 * 应用名
	 */
	private String appName;

	/**
	 * 集群名
	 */
	private String clusterName;

	/**
	 * 配置类型
	 */
	private String configType;

	@Override
	public void init(String url, String clusterName, String configAppName,
			String configType) {
		this.appName = configAppName;
		this.clusterName = clusterName;
		this.configType = configType;
		//启动更新任务
		DBConfigTaskStarter.startUpdateConfigTask(clusterName);

	}

	@Override
	public Map<String, Object> getData() {
		//数据返回
		List<ConfigDTO> configsFromLocal = ConfigCacheHelper.getConfigsFromLocal(this.clusterName,this.appName);
		List<ConfigDTO> returnDTO = new ArrayList<>(2);
		// A non-empty local cache is taken as the answer: the result is the entries whose type
		// matches configType case-insensitively, even if none match, and the database is not
		// consulted.
		if(null != configsFromLocal && configsFromLocal.size() > 0){
			for(ConfigDTO dto :configsFromLocal){
				if(dto.getConfigType().toLowerCase(Locale.ENGLISH).equals(this.configType.toLowerCase(Locale.ENGLISH)))
				{
					returnDTO.add(dto);
				}
			}

			return DBConfigCenterUtil.getKeyValues(returnDTO);
		}

		List<ConfigDTO> configDTOS = ConfigDBHelper.
				queryNotDeletedConfig(this.clusterName,this.appName);
		if(null != configDTOS && configDTOS.size() > 0){
			// The whole database result, before the type filter, is cached for the cluster/app
			// pair, so the next call is served locally. An empty result caches nothing, so the
			// next call queries the database again.
			ConfigCacheHelper.updateLocalConfigs(this.clusterName, this.appName, configDTOS);
			for(ConfigDTO dto :configDTOS){
				if(dto.getConfigType().toLowerCase(Locale.ENGLISH).equals(this.configType.toLowerCase(Locale.ENGLISH)))
				{
					returnDTO.add(dto);
				}
			}

		}

		return DBConfigCenterUtil.getKeyValues(returnDTO);
	}

	@Override
	public void registListener(KConfigCenterConfigurationSource.CallBackEvent callBackEvent) {
		ConfigNotifier.registerListener(callBackEvent);
	}

	@Override
	public void close() {
		ConfigCacheHelper.clearConfig(this.clusterName,this.appName);
		// Clears every callback registered in the process, not only the one this source
		// registered.
		ConfigNotifier.unregisterListener();
	}
}
