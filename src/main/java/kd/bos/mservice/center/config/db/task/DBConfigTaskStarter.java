/*
 * Starts at most one periodic configuration refresh per process, on a single-threaded scheduler.
 */
package kd.bos.mservice.center.config.db.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.mservice.center.common.MserviceCenterConstants;

public class DBConfigTaskStarter {

    /** 固定任务调度线程 */
    private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);

    private volatile static AtomicBoolean updateConfigStarter = new AtomicBoolean();

    /**
     * 启动配置更新任务
     */
    public static void startUpdateConfigTask(String clusterName) {
        // Only the first caller wins the compare-and-set and schedules the task, so later calls
        // with another cluster name are ignored. The first run waits 83 seconds, then the task
        // repeats every UPDATE_CONFIG_PERIOD seconds.
        if(updateConfigStarter.compareAndSet(false,true))
        {
            ses.scheduleAtFixedRate(new UpdateConifgTask(clusterName), 83,
                    MserviceCenterConstants.UPDATE_CONFIG_PERIOD, TimeUnit.SECONDS);
        }
    }

}
