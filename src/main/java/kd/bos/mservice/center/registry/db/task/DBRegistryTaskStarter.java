/*
 * Schedules the two background tasks on one shared single-thread executor, each at most once per
 * process. The heartbeat starts after 37 seconds and the provider list poll after 53 seconds, and
 * each then repeats at its configured period.
 */
package kd.bos.mservice.center.registry.db.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.mservice.center.common.MserviceCenterConstants;

/**
 * 任务管理类
 */
public class DBRegistryTaskStarter {
	/**
	 * One thread runs both tasks, so a slow run of one task delays the other.
	 */
	private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);
	private static volatile AtomicBoolean instanceStarter = new AtomicBoolean();
	private static volatile AtomicBoolean providerListStarter = new AtomicBoolean();

	public static void startInstanceStatusMangeTask() {
		// Only the first caller wins the swap, and the flag is never reset.
		if (instanceStarter.compareAndSet(false, true)) {
			// 延迟37s启动活跃实例状态管理定时任务，并每隔预设时间运行一次..
			ses.scheduleAtFixedRate(new InstanceStatusanageTask(), 37L, MserviceCenterConstants.INSTANCE_STATUS_PERIOD,
					TimeUnit.SECONDS);
		}

	}

	/**
	 * 启动提供者列表管理的定时任务
	 */
	public static void startProviderListManageTask() {
		if (providerListStarter.compareAndSet(false, true)) {
			// 延迟53S启动提供者列表管理的定时任务，随即每隔预设时间运行一次..
			ses.scheduleAtFixedRate(new ProviderListManageTask(), 53L, MserviceCenterConstants.PROVIDER_LIST_PERIOD,
					TimeUnit.SECONDS);
		}

	}
}
