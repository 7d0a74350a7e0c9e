/*
 * Implements the registry SPI on database tables, with a distributed cache in front of them.
 * Registering or removing a provider first clears the cache entry for its cluster and service,
 * then writes or deletes the database row. Registering also makes sure the tables exist and starts
 * the heartbeat task. Subscribing records the listener in DBSubscriber, pushes the current
 * provider list to it at once, and starts the polling task that pushes later changes.
 * getProviderList tries the local copy, then the distributed cache, then RegistryUtil.getUrls.
 */
package kd.bos.mservice.center.registry.db;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.center.common.MserviceCenterTableInit;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.registry.db.task.DBRegistryTaskStarter;
import kd.bos.mservice.center.registry.db.util.RegistryCacheHelper;
import kd.bos.mservice.center.registry.db.util.RegistryDBHelper;
import kd.bos.mservice.center.registry.db.util.RegistryUtil;
import kd.bos.mservice.kregistrycenter.CallNotify;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;
import kd.bos.mservice.kregistrycenter.spi.KRegistryCenter;

public class DBRegistryCenter implements KRegistryCenter {

	private final static Log logger = LogFactory.getLog(DBRegistryCenter.class);

	/**
	 * 提供者注册服务
	 *
	 * @param registyInfo 注册服务信息
	 */
	@Override
	public void doSaveRegister(RegistrationInfo registyInfo) {
		// The arguments go cluster first and service second, the reverse of the versionKey order
		// used elsewhere.
		RegistryCacheHelper.clearDistributeCache(registyInfo.getClusterName(), registyInfo.getServiceKey());
		//创建监控表
		MserviceCenterTableInit.initDBRegistryTable();
		RegistryDBHelper.saveRegistyInfo(registyInfo);
		//启动定时任务
		DBRegistryTaskStarter.startInstanceStatusMangeTask();
	}

	/**
	 * 注销服务信息
	 *
	 * @param registyInfo 注册服务信息
	 */
	@Override
	public void doRemoveRegister(RegistrationInfo registyInfo) {
		RegistryCacheHelper.clearDistributeCache(registyInfo.getClusterName(), registyInfo.getServiceKey());
		RegistryDBHelper.deleteRegistyInfo(registyInfo);
		if (MserviceCenterUtil.isLogEnable()) {
			logger.info(MserviceCenterUtil.toString(registyInfo));
		}
	}

	/**
	 * 注册服务消费模块的监听者：当服务提供者列表发生变更时，需要主动通知该监听者。
	 *
	 * @param registyInfo 注册服务信息
	 */
	@Override
	public void doAddSubscribeListener(RegistrationInfo registyInfo, CallNotify listener) {
		//创建监控表
		MserviceCenterTableInit.initDBRegistryTable();
		// The listener is stored before the current list is read, so any change the polling task
		// finds from now on also reaches it.
		DBSubscriber.subscrib(registyInfo, listener);
		List<String> providerList = getProviderList(registyInfo, null);
		// Gives the new listener the current list straight away under its categoryPath, instead of
		// waiting for the first poll.
		RegistryUtil.notify(registyInfo.categoryPath, providerList, listener);
		//启动定时任务
		DBRegistryTaskStarter.startProviderListManageTask();
		if (MserviceCenterUtil.isLogEnable()) {
			logger.info("doAddSubscribeListener {},stack:{},localUrls:{}",
					MserviceCenterUtil.toString(registyInfo), RegistryUtil.getCallStack(null), JSON.toJSONString(providerList));
		}
	}

	/**
	 * 移除服务消费模块的监听者
	 */
	@Override
	public void doRemoveSubscribeListener(RegistrationInfo registyInfo, CallNotify listener) {
		DBSubscriber.unSubscrib(registyInfo, listener);
		if (MserviceCenterUtil.isLogEnable()) {
			logger.info(MserviceCenterUtil.toString(registyInfo));
		}
	}


	/**
	 * 拉取服务消费模块的服务列表
	 *
	 * @return 返回当前服务的提供者列表
	 */
	@Override
	public List<String> getProviderList(RegistrationInfo registyInfo, String path) {
		// Set up front so the error log below can still print a value if building the key fails.
		String versionKey = "";
		try {
			versionKey = registyInfo.getServiceKey() + MserviceCenterConstants.SPLIT_CHAR + registyInfo.getClusterName();
			// A passing version check means the local copy is current, so its list is returned
			// even when it is empty.
			if (RegistryCacheHelper.checkVersion(versionKey)) {
				List<String> localUrls = DBRegistrant.getRegistyInfo(versionKey);
				if (MserviceCenterUtil.isLogEnable()) {
					logger.info("getProviderList {},path:{},stack:{},localUrls:{}",
							MserviceCenterUtil.toString(registyInfo), path, RegistryUtil.getCallStack(null), JSON.toJSONString(localUrls));
				}

				return localUrls;
			}

			List<String> fullUrsl = RegistryCacheHelper.hgetUrls(versionKey);
			// An empty cache result falls through to the final lookup rather than being returned.
			if (fullUrsl != null && fullUrsl.size() > 0) {
				if (MserviceCenterUtil.isLogEnable()) {
					logger.info("getProviderList {},path:{},stack:{},localUrls:{}",
							MserviceCenterUtil.toString(registyInfo), path, RegistryUtil.getCallStack(null), JSON.toJSONString(fullUrsl));
				}
				return fullUrsl;
			}
		} catch (Throwable e) {
			// Any Throwable from the cache path is logged and swallowed, so the final lookup below
			// still runs.
			logger.error("getProviderList from cache error,versionKey:{},errorMsg:{},stack:\n{}",
					versionKey,
					e.getMessage(),
					RegistryUtil.getCallStack(e.getStackTrace()));
		}

		return RegistryUtil.getUrls(registyInfo.getServiceKey(),registyInfo.getClusterName());
	}
}
