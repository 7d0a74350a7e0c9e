/*
 * Periodic job that keeps the process-local configuration cache in step for every application of
 * one cluster. On each run, for each application whose version check fails, it takes the
 * configuration list from the distributed cache if that list has entries, otherwise from the
 * database. It then hands that list and the local copy to DBConfigCenterUtil.compareAndUpdate. The
 * application list, the cleanup flag and the run counter are fields, so they carry across runs of
 * the same instance.
 */
package kd.bos.mservice.center.config.db.task;

import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mservice.center.config.db.common.ConfigDTO;
import kd.bos.mservice.center.config.db.util.ConfigCacheHelper;
import kd.bos.mservice.center.config.db.util.ConfigDBHelper;
import kd.bos.mservice.center.config.db.util.DBConfigCenterUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateConifgTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(UpdateConifgTask.class);

	/**
	 * 定时任务线程名称
	 */
	private static final String THREAD_NAME = "UpdateConifgTask-Thread";

	private boolean deleted;


	/**
	 * 集群名
	 */
	private String clusterName;

	/**
	 * 应用名
	 */
	private List<String> configAppNames;

	private long count;


	public UpdateConifgTask(String clusterName) {
		this.clusterName = clusterName;

		// A failure here is swallowed and leaves the list null, which the first run then refills.
		try {
			this.configAppNames = ConfigDBHelper.queryConfigNames(clusterName);
		}
		catch (Throwable e){

		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName(THREAD_NAME);

		try {
			//删除用户自己的数据
			if(!deleted)
			{
				// Cleanup uses the cluster name from Instance, not the field, and is retried on
				// each run until it reports success.
				boolean result = ConfigDBHelper.deleteStatusOfDeletedConfig(Instance.getClusterName());
				if(result){
					deleted = true;
				}
			}

			// count starts at 0, so the first run reloads the list. After that it reloads on runs
			// 20, 40 and so on, or whenever the list is empty.
			if (configAppNames == null || configAppNames.size() == 0 || count % 20 == 0) {
				//将configAppNames的定时刷新降低20倍
				configAppNames = ConfigDBHelper.queryConfigNames(clusterName);
			}

			for (String appName : configAppNames) {
				//1、检查版本，没问题则直接返回。否则读取最新的
				if(ConfigCacheHelper.checkVersion(clusterName, appName)){
					continue;
				} else{

					//如果版本不一致，判断公有缓存是否可用
					List<ConfigDTO> distriubuteConfigDTOS = ConfigCacheHelper.hgetConfig(clusterName, appName);
					if(null != distriubuteConfigDTOS && distriubuteConfigDTOS.size() > 0){
						//公有缓存可用
						List<ConfigDTO> localConfigs = ConfigCacheHelper.getConfigsFromLocal(clusterName, appName);
						DBConfigCenterUtil.compareAndUpdate(distriubuteConfigDTOS, localConfigs,
								false,clusterName,appName);
						continue;
					}

					//公有缓存不可用，则公共数据库
					List<ConfigDTO> dbConfigDTOS = ConfigDBHelper.
							queryAllConfigs(this.clusterName, appName);
					if(null != dbConfigDTOS && dbConfigDTOS.size() > 0){
						List<ConfigDTO> localConfigs = ConfigCacheHelper.getConfigsFromLocal(clusterName, appName);
						// The third argument is true only on this database path and false on the
						// distributed-cache path.
						DBConfigCenterUtil.compareAndUpdate(dbConfigDTOS, localConfigs, true,clusterName,appName);

					}
				}
			}
		} catch (Throwable e) {
			// Catching Throwable keeps the task scheduled, because an exception escaping a
			// scheduleAtFixedRate task cancels its later runs. A failure in one application also
			// skips the remaining applications for this run.
			logger.error("execute UpdateConifgTask error", e);

		}

		// The counter advances even after an error, so the 20-run reload cadence keeps moving.
		count ++;
	}
}
