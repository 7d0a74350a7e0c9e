/*
 * Background poll run by the scheduler. The first successful run deletes expired rows for this
 * cluster. It first removes living instances whose last active time is before the cutoff, together
 * with their registrations. It then removes registrations older than the cutoff whose instance has
 * no living row at all. Each run then checks every subscribed key. For a key whose version check
 * fails, it loads the URLs from the distributed cache, updates the local cache and notifies
 * listeners, or calls RegistryUtil.updateService when the cache holds no URLs.
 */
package kd.bos.mservice.center.registry.db.task;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.common.ResultHandler;
import kd.bos.mservice.center.registry.db.DBSubscriber;
import kd.bos.mservice.center.registry.db.util.RegistryCacheHelper;
import kd.bos.mservice.center.registry.db.util.RegistryDBHelper;
import kd.bos.mservice.center.registry.db.util.RegistryUtil;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

/***
 *  1、负责删除公共调用服务注册表
 *      删除条件：（1）实例已经超过存活时间（删除存活与服务表）
 *              （2）公共调用服务表存在，但发现公共调用实例表实例不存在，且超过存活时间（删除服务表）
 *  2、读取本地所订阅服务的提供者版本，判断是否需要更新。
 *  3、负责通知服务订阅客户端
 *
 */
public class ProviderListManageTask implements Runnable {

    private final static Log logger = LogFactory.getLog(ProviderListManageTask.class);

    private String clusterName;
    private static final String threadName = "ProviderListManageTask-Thread";

    /**
     * Set only after cleanup succeeds. DBRegistryTaskStarter schedules a single instance, so
     * cleanup normally happens once per process.
     */
    private boolean hasDeleted;

    public ProviderListManageTask() {
        clusterName = Instance.getClusterName();
    }

    @Override
    public void run() {

        Thread.currentThread().setName(threadName);//线程名称
        try {
            if (!hasDeleted) {
                // 删除失效数据
                deleteRegistryInfo();
                // If cleanup throws, this stays false, the catch skips the rest of the run, and
                // cleanup is retried on the next run.
                hasDeleted = true;
            }

            Set<String> versionKeys = DBSubscriber.getSubscribKey();
            if (versionKeys != null && versionKeys.size() > 0) {
                for (String versionKey : versionKeys) {
                    // Index 0 is the service key and index 1 is the cluster name.
                    String[] serviceKeyAndClusterName = versionKey.split(MserviceCenterConstants.SPLIT_CHAR);
                    // Keys whose version check passes are left alone.
                    if (!RegistryCacheHelper.checkVersion(versionKey)) {

                        List<String> fullUrsl = RegistryCacheHelper.hgetUrls(versionKey);
                        if (fullUrsl != null && fullUrsl.size() > 0) {
                            Set<String> paths = RegistryCacheHelper.hgetPaths(versionKey);
                            //更新内部缓存
                            RegistryUtil.updateLocalCache(serviceKeyAndClusterName[0], serviceKeyAndClusterName[1], fullUrsl, RegistryCacheHelper.hgetVersion(versionKey));
                            if (MserviceCenterUtil.isLogEnable()) {
                                logger.info("notifyChange-->versionKey:{},,urls:{}", versionKey, JSON.toJSONString(fullUrsl));
                            }
                            DBSubscriber.notifyChange(versionKey, fullUrsl, paths);
                        } else {
                            // With no URLs in the distributed cache, the refresh for this key goes
                            // to RegistryUtil.updateService, and no listener is notified here.
                            RegistryUtil.updateService(versionKey, serviceKeyAndClusterName[0], serviceKeyAndClusterName[1]);
                        }
                    }
                }
            }

        } catch (Throwable e) {
            // Catching Throwable keeps the fixed-rate schedule alive.
            logger.error("execute ProviderListManageTask error", e);
        }
    }

    /**
     * 根据最后活跃时间和更新时间，
     * 第一、删除最后活跃时间早于失效时间的存活实例及其注册数据；
     * 第二、删除更新时间早于失效时间，且实例不在存活实例中的注册数据。
     *
     * @throws Exception
     */
    private void deleteRegistryInfo() throws Exception {
        // The cutoff is DEAD_TIME back from now. If that were 180 seconds and a run started at
        // 10:05:00, the cutoff would be 10:02:00, so a row last active at 10:01:59 counts as dead.
        Date deleteTime = DateUtils.plusSecondsWithDate(new Date(), -MserviceCenterConstants.DEAD_TIME);
        Set<String> deleteInstanceIds = new HashSet<String>(8);
        Set<Long> deleteIds = new HashSet<Long>(8);
        // A single pass over the living-instance rows both collects every instance ID and marks
        // the expired ones, filling deleteInstanceIds and deleteIds from inside the handler.
        Set<String> allInstanceIds = RegistryDBHelper.queryAllInstance(clusterName, new ResultHandler<Set<String>>() {
            @Override
            protected Set<String> doHandle(ResultSet resultSet) throws SQLException {
                Set<String> tempAllInstanceIds = new HashSet<>(8);
                while (resultSet.next()) {
                    Long id = resultSet.getLong("FID");
                    String instanceId = resultSet.getString("FINSTANCEID");
                    Timestamp date = resultSet.getTimestamp("FLASTACTIVETIME");
                    if (date.before(deleteTime)) {
                        deleteInstanceIds.add(instanceId);
                        deleteIds.add(id);
                    }
                    // Expired instances are added too, so the second pass below does not treat
                    // their registrations as orphans.
                    tempAllInstanceIds.add(instanceId);
                }

                return tempAllInstanceIds;
            }
        });

        // 删除注册信息
        deleteDeadInstanceService(deleteInstanceIds, deleteIds);

        // 去掉脏数据
        List<RegistrationInfo> registyInfos = RegistryDBHelper.queryRegistryInfoByInstanceId(null, clusterName);
        // Runs after the dead-instance delete, against registrations read after that delete.
        deleteServiceNotExistsInLivingInstance(deleteTime, allInstanceIds, registyInfos);
    }

    /**
     * 删除失效存活实例的注册服务的注册信息以及释放存活实例
     *
     * @param deleteInstanceIds 注册实例，清理内部实例信息
     * @param deleteIds         存活实例主键Id
     */
    private void deleteDeadInstanceService(Set<String> deleteInstanceIds, Set<Long> deleteIds) {
        // 开始执行服务注册信息的删除
        if (deleteInstanceIds.size() > 0) {
            try {
                // A failure here is logged and swallowed, so the orphan pass still runs.
                RegistryDBHelper.deleteRegistryAndLivingInstance(deleteInstanceIds, deleteIds, clusterName);
            } catch (Throwable e) {
                logger.error("Delete registryinfo error.", e);
            }
        }
    }

    /**
     * 删除存活实例表中不存在但是注册时间超过存活时间的注册信息
     *
     * @param deleteTime 存活时间
     */
    private void deleteServiceNotExistsInLivingInstance(Date deleteTime, Set<String> allInstanceIds, List<RegistrationInfo> registyInfos) {
        Set<String> needDelteServiceInstanceIds = new HashSet<>(registyInfos.size());
        // 如果注册的实例中 更新时间超过指定的存活时间，并且不在当前存活的实例中，可以清理注册表
        for (RegistrationInfo registyInfo : registyInfos) {
            // Both conditions must hold. For example, a registration updated before the cutoff is
            // kept if its instance ID still has any living row, expired or not.
            if (registyInfo.getUpdateTime().before(deleteTime) && !allInstanceIds.contains(registyInfo.getInstanceId())) {
                needDelteServiceInstanceIds.add(registyInfo.getInstanceId());
            }
        }

        // 开始执行注册信息表中脏数据的删除
        if (!needDelteServiceInstanceIds.isEmpty()) {
            // A failure here propagates to run, so hasDeleted stays false and cleanup repeats on
            // the next run.
            RegistryDBHelper.deleteRegistryInfo(needDelteServiceInstanceIds, clusterName);
        }
    }
}
