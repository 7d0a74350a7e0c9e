/*
 * Heartbeat for this JVM's row in the living-instance table. The first run finds or inserts the
 * row and caches its id, and later runs refresh its last active time. Any failure clears the id,
 * so the next run looks the row up again.
 */
package kd.bos.mservice.center.registry.db.task;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.center.registry.db.util.RegistryDBHelper;

/**
 * 负责更新活跃实例，每隔预设时间运行一次...
 *
 */
public class InstanceStatusanageTask implements Runnable {
	// 当前jvm的实例ID
	private String instanceId;
	private String clusterName;

	private Long id;

	private final static Log logger = LogFactory.getLog(InstanceStatusanageTask.class);

	private static final String threadName = "InstanceStatusanageTask-Thread";

	public InstanceStatusanageTask() {
		instanceId = Instance.getInstanceId();
		clusterName = Instance.getClusterName();
	}

	@Override
	public void run() {
		Thread.currentThread().setName(threadName);//线程名称
		try {
			if (this.id == null) {
				id = RegistryDBHelper.queryInstanceId(instanceId,clusterName);
				if (id == null) {
					Long savedId = RegistryDBHelper.insertLivingInStance(instanceId, clusterName);
					if (savedId != 0) {
						id = savedId;
					}
					// After an insert this run stops, and the next run refreshes the time. A saved
					// id of 0 leaves id null, so the next run does a fresh lookup.
					return;
				}
			}
			if (!RegistryDBHelper.updateLastActiveTime(id)) {
				id = null;
			}
		} catch (Throwable e) {
			// Catching Throwable keeps the fixed-rate schedule alive, since an exception thrown
			// out of run would cancel later runs.
			logger.error("update living instance error", e);
			id = null;
		}
	}

}
