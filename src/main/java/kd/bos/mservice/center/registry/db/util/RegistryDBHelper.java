/*
 * Reads and writes two registry tables through DBUtil: T_CBS_RC_SERVICE, holding one row per
 * registered service URL, and T_CBS_LIVINGINSTANCE, holding an instance and cluster with its last
 * active time. saveRegistyInfo inserts a service row, then makes sure a living-instance row
 * exists, and uses RegistryCacheHelper's in-memory flags to skip registrations already written by
 * this JVM. deleteRegistyInfo removes the row and clears the flag. queryServiceByServiceKey joins
 * the two tables and keeps only registrations whose instance was active inside the liveness
 * window. The bulk delete methods build IN lists with one placeholder per id; null or empty input
 * sends no SQL and returns true.
 */
package kd.bos.mservice.center.registry.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.common.DBUtil;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.common.ResultHandler;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

public class RegistryDBHelper {

	private final static Log logger = LogFactory.getLog(RegistryDBHelper.class);

	private static final String SAVE_SERVICE_SQL = "INSERT INTO T_CBS_RC_SERVICE(FID,FSERVICEIDENTITY,FSERVICEPATH,FFULLURL,FPADDRESS,FINSTANCEID,FCREATETIME,FUPDATETIME,FCLUSTERNAME,FCATEGORYPATH)"
			+ " VALUES(?,?,?,?,?,?,?,?,?,?)";

	private static final String DELETE_SERVICE_SQL = "DELETE FROM T_CBS_RC_SERVICE WHERE FSERVICEIDENTITY = ? AND FINSTANCEID = ? AND FCLUSTERNAME = ?";
	
	/**
	 * The inner join means a service row whose instance has no living-instance row is never
	 * returned.
	 */
	private static final String QUERY_SERVICE_SQL = "SELECT A.FFULLURL,A.FSERVICEIDENTITY,A.FINSTANCEID,B.FLASTACTIVETIME,A.FCATEGORYPATH  FROM T_CBS_RC_SERVICE A INNER JOIN T_CBS_LIVINGINSTANCE B ON A.FINSTANCEID=B.FINSTANCEID WHERE A.FSERVICEIDENTITY = ? AND A.FCLUSTERNAME = ?";
	
	private static final String QUERY_SERVICE_SQL_PREFIX = "SELECT A.FFULLURL,A.FSERVICEIDENTITY,A.FINSTANCEID,A.FUPDATETIME,A.FCLUSTERNAME FROM T_CBS_RC_SERVICE A ";
	
	/**
	 * NOW() stamps all three times from the database clock, not from this JVM.
	 */
	private static final String SAVE_LIVINGINSTANCE_SQL = "INSERT INTO T_CBS_LIVINGINSTANCE(FID,FINSTANCEID,FCLUSTERNAME,FLASTACTIVETIME,FCREATETIME,FUPDATETIME)"
			+ " VALUES(?,?,?,NOW(),NOW(),NOW())";

	private static final String QUERY_LIVINGINSTANCE_SQL = "SELECT FID FROM T_CBS_LIVINGINSTANCE WHERE FINSTANCEID =? and FCLUSTERNAME = ?";

	private static final String QUERY_ALLLIVINGINSTANCE_SQL = "SELECT FID,FINSTANCEID, FLASTACTIVETIME FROM T_CBS_LIVINGINSTANCE WHERE FCLUSTERNAME = ?";

	private static final String UPDATE_LIVINGINSTANCE_SQL = "UPDATE T_CBS_LIVINGINSTANCE SET FLASTACTIVETIME = NOW() WHERE FID = ? ";

	/**
	 * Used only as a prefix; the builder methods below append a where fid in (...) clause.
	 */
	private static final String DELETE_LIVINGINSTANCE_SQL = "DELETE FROM T_CBS_LIVINGINSTANCE";

	private static final String DELETE_SERVICE_SQL_PREFIX = "DELETE FROM T_CBS_RC_SERVICE";

	public static void saveRegistyInfo(final RegistrationInfo registyInfo) {
		Object[] params = new Object[10];
		params[0] = ID.genLongId();
		// Null values in these five columns are stored as a single space; cluster name and
		// category path are stored as given.
		params[1] = registyInfo.getServiceKey() == null ? " " : registyInfo.getServiceKey();
		params[2] = registyInfo.getServicePath() == null ? " " : registyInfo.getServicePath();
		params[3] = registyInfo.fullUrl == null ? " " : registyInfo.fullUrl;
		params[4] = registyInfo.getAddress() == null ? " " : registyInfo.getAddress();
		params[5] = registyInfo.getInstanceId() == null ? " " : registyInfo.getInstanceId();
		Date date = new Date();
		params[6] = date;
		params[7] = date;
		params[8] = registyInfo.getClusterName();
		params[9] = registyInfo.categoryPath;

		// Only this JVM's flag is checked, with no database read; after a restart the flag is
		// empty, so the insert runs again for the same registration.
		boolean exists = RegistryCacheHelper.serviceHasInit(registyInfo.getServiceKey(), registyInfo.getInstanceId(),registyInfo.getClusterName(),registyInfo.categoryPath);
		if(MserviceCenterUtil.isLogEnable()){
			logger.info(MserviceCenterUtil.toString(registyInfo));
		}
		if (!exists) {
			try {
				final boolean addResult = DBUtil.execute(DBCongfigTypeEnum.DBREGISTRY, SAVE_SERVICE_SQL, params);
				// A false result from execute is treated like an SQLException: both raise
				// KDException before the flag is set, so a later call tries the insert again.
				if (!addResult) {
					throw new KDException(BosErrorCode.bOS,
							new Object[] { buildErrorMsg(registyInfo, null) });
				}

			} catch (final SQLException e) {
				throw new KDException(BosErrorCode.bOS, buildErrorMsg(registyInfo, null), e);
			}

			try {
				// A null or zero id means no living-instance row exists yet for this instance and
				// cluster. Errors here are only logged, and because initService comes after them,
				// a failure leaves the flag unset even though the service row was written.
				Long id = queryInstanceId(registyInfo.getInstanceId(), registyInfo.getClusterName());
				if (id == null || id == 0) {
					insertLivingInStance(registyInfo.getInstanceId(), registyInfo.getClusterName());
				}
				RegistryCacheHelper.initService(registyInfo.getServiceKey(), registyInfo.getInstanceId(),registyInfo.getClusterName(),registyInfo.categoryPath);
			} catch (Throwable e) {
				logger.error("save living instance error", e);
			}
		} else {
			if(MserviceCenterUtil.isLogEnable()){
				logger.info("registyInfo exists!");

			}
		}
	}

	public static void deleteRegistyInfo(final RegistrationInfo registyInfo) {
		Object[] params = new Object[3];
		params[0] = registyInfo.getServiceKey();
		params[1] = registyInfo.getInstanceId();
		params[2] = registyInfo.getClusterName();

		try {
			final boolean deleteResult = DBUtil.execute(DBCongfigTypeEnum.DBREGISTRY, DELETE_SERVICE_SQL, params);
			if (!deleteResult) {
				throw new KDException(BosErrorCode.bOS,
						new Object[] { buildErrorMsg(registyInfo, null) });
			}
			// The flag is cleared only after the delete succeeds. categoryPath is part of the flag
			// key but not of the delete condition.
			RegistryCacheHelper.clearService(registyInfo.getServiceKey(), registyInfo.getInstanceId(),registyInfo.getClusterName(),registyInfo.categoryPath);
		} catch (final SQLException e) {
			throw new KDException(BosErrorCode.bOS, buildErrorMsg(registyInfo, null), e);
		}
	}

	public static List<RegistrationInfo> queryServiceByServiceKey(String serviceKey, String clusterName) {
		Map<String,RegistrationInfo> registrationInfoList = queryRegistryInfoByServiceKey(serviceKey,clusterName, new ResultHandler() {
            @Override
            protected Map<String,RegistrationInfo> doHandle(ResultSet resultSet) throws SQLException {
				Map<String,Date> dateMap = new HashMap<>();
                Map<String,RegistrationInfo> tempRegistrationInfoList = new HashMap<>(8);
                // Liveness cutoff: the current time moved back by INSTANCE_STATUS_PERIOD times
                // LIVING_PERIODS through DateUtils.plusSecondsWithDate. For example, with a
                // product of 90, a row active 60 units ago passes and one active 120 units ago is
                // dropped.
                Date latesActiveThreholdDate = DateUtils.plusSecondsWithDate(new Date(), -MserviceCenterConstants.INSTANCE_STATUS_PERIOD.intValue() * MserviceCenterConstants.LIVING_PERIODS.intValue());
                while (true) {
                    if (!resultSet.next()) {
                        break;
                    }
                    String serviceKey = resultSet.getString("FSERVICEIDENTITY");
                    String instanceId = resultSet.getString("FINSTANCEID");
                    Timestamp activeTime = resultSet.getTimestamp("FLASTACTIVETIME");
					String categroyPath = resultSet.getString("FCATEGORYPATH");
					String fullUrl = resultSet.getString("FFULLURL");
					// Rows collapse per service and instance. A later row replaces the stored one
					// only if its active time is strictly newer, so on a tie the first row read is
					// kept.
					String key = serviceKey + "#" + instanceId;
					Date date = dateMap.get(key);
					if(activeTime.after(latesActiveThreholdDate) && (date == null || activeTime.compareTo(date)>0 ) && !fullUrl.startsWith("consumer://")){
						dateMap.put(key,activeTime);
						// keep only the latest live, non-consumer registration per service and instance
						RegistrationInfo registrationInfo = new RegistrationInfo(null);
						registrationInfo.fullUrl = fullUrl;
						registrationInfo.setServiceKey(serviceKey);
						registrationInfo.setInstanceId(instanceId);
						registrationInfo.setUpdateTime(activeTime);
						registrationInfo.categoryPath = categroyPath;
						tempRegistrationInfoList.put(key, registrationInfo);
						continue;
					}
                }
                return tempRegistrationInfoList;
            }
        });

		// Sorted by ascending active time, so the least recently active registration comes first.
		List<RegistrationInfo> registrationInfos = new ArrayList<>(registrationInfoList.values());
		registrationInfos.sort(new Comparator<RegistrationInfo>() {
			@Override
			public int compare(RegistrationInfo o1, RegistrationInfo o2) {
				return o1.getUpdateTime().compareTo(o2.getUpdateTime());
			}
		});
		return registrationInfos;
	}

	public static List<RegistrationInfo> queryRegistryInfoByInstanceId(List<String>instanceIds, String clusterName) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(QUERY_SERVICE_SQL_PREFIX);
		Object[] param = null;
		// For three ids this gives "... where finstanceid in (?,?,?) and fclusterName =? " with
		// four parameters, the cluster name last. A null or empty list filters by cluster only and
		// so returns every row in that cluster.
		if(instanceIds !=null && instanceIds.size()>0){
			param = new Object[instanceIds.size()+1];
			sqlBuilder.append(" where ").append("finstanceid in (");
			for(int i=0;i<instanceIds.size();i++){
				sqlBuilder.append("?");
				if(i != instanceIds.size()-1){
					sqlBuilder.append(",");
				}else{
					sqlBuilder.append(")");
				}
				param[i] = instanceIds.get(i);
			}
			sqlBuilder.append(" and fclusterName =? ");
			param[param.length-1] = clusterName;
		}else{
			param = new Object[]{clusterName};
			sqlBuilder.append(" where ").append("fclusterName =? ");
		}

		try {
			return DBUtil.query(DBCongfigTypeEnum.DBREGISTRY,
					sqlBuilder.toString(), param, new ResultHandler() {
						@Override
						protected List<RegistrationInfo> doHandle(final ResultSet resultSet) throws SQLException {
							final List<RegistrationInfo> tempeRegistyInfos = new ArrayList<RegistrationInfo>(8);
							while (resultSet.next()) {
								RegistrationInfo registyInfo = new RegistrationInfo(null);
								registyInfo.setServiceKey(resultSet.getString("FSERVICEIDENTITY"));
								registyInfo.fullUrl = resultSet.getString("FFULLURL");
								registyInfo.setInstanceId(resultSet.getString("FINSTANCEID"));
								Timestamp fupdatetime = resultSet.getTimestamp("FUPDATETIME");
								// A null FUPDATETIME stays null instead of failing.
								registyInfo.setUpdateTime(fupdatetime==null?null:new Date(fupdatetime.getTime()));
								registyInfo.setClusterName(resultSet.getString("FCLUSTERNAME"));
								tempeRegistyInfos.add(registyInfo);

							}
							return tempeRegistyInfos;
						}
					});
		} catch (final Throwable e) {
			throw new KDException(BosErrorCode.bOS, "queryServiceKey error", e);
		}
	}



	/**
	 * Returns the generated id when execute reports success and 0 otherwise; an SQLException
	 * propagates to the caller.
	 */
	public static Long insertLivingInStance(String instanceId, String clusterName) throws SQLException {
		long id = ID.genLongId();
		boolean resutl = DBUtil.execute(DBCongfigTypeEnum.DBREGISTRY, SAVE_LIVINGINSTANCE_SQL,
				new Object[] { id, instanceId, clusterName });
		if (resutl) {
			return id;
		}
		return 0L;
	}

	public static Long queryInstanceId(String instanceId, String clusterName) {
		try {
			return DBUtil.query(DBCongfigTypeEnum.DBREGISTRY, QUERY_LIVINGINSTANCE_SQL,
					new Object[] { instanceId, clusterName }, new ResultHandler() {
						@Override
						protected Long doHandle(final ResultSet resultSet) throws SQLException {
							Long tempId = null;
							// Reads only the first row's FID; returns null when there is no row.
							if (resultSet.next()) {
								tempId = resultSet.getLong(1);
							}
							return tempId;
						}
					});
		} catch (final Exception e) {
			throw new KDException(BosErrorCode.bOS, "queryInstanceId error", e);
		}
	}

	/**
	 * The caller's handler receives rows of FID, FINSTANCEID and FLASTACTIVETIME for the cluster
	 * and decides the result type.
	 */
	public static <T> T queryAllInstance(String clusterName,ResultHandler handler) {
		try {
			return DBUtil.query(DBCongfigTypeEnum.DBREGISTRY,QUERY_ALLLIVINGINSTANCE_SQL,
					new Object[] { clusterName }, handler);
		} catch (final Exception e) {
			throw new KDException(BosErrorCode.bOS, "queryAllInstance error", e);
		}

	}

	public static boolean updateLastActiveTime(Long id) {
		try {
			return DBUtil.execute(DBCongfigTypeEnum.DBREGISTRY, UPDATE_LIVINGINSTANCE_SQL,
					new Object[] { id });
		} catch (final Throwable e) {
			throw new KDException(BosErrorCode.bOS, "updateLastActiveTime error", e);
		}

	}

	public static boolean deleteLivingInstance(Collection<Long> ids){
		Tuple<String,Object[]> tuple = buildDeleteLivingInstanceSqlAndParams(ids);
		// A null tuple means the id collection was null or empty; returns true without a database
		// call.
		if(tuple == null){
			return true;
		}
		try {
			return DBUtil.execute(DBCongfigTypeEnum.DBREGISTRY, tuple.item1,
					tuple.item2);
		} catch (final Throwable e) {
			throw new KDException(BosErrorCode.bOS, "updateLastActiveTime error", e);
		}

	}

	/**
	 * Deletes every service row for the given instances in the cluster; null or empty ids return
	 * true without a database call.
	 */
	public static boolean deleteRegistryInfo(Collection<String> instanceIds,String clusterName){
		Tuple<String,Object[]> tuple = buildDeleteRegistrySqlAndParams(instanceIds,clusterName);
		if(tuple == null){
			return true;
		}
		try {
			return DBUtil.execute(DBCongfigTypeEnum.DBREGISTRY, tuple.item1,
					tuple.item2);
		} catch (final Throwable e) {
			throw new KDException(BosErrorCode.bOS, "updateLastActiveTime error", e);
		}

	}

	/**
	 * Null or empty instance ids return true before either table is touched. Otherwise both
	 * statements are handed to executeMultiSql together in this order: service rows first, then
	 * living-instance rows.
	 */
	public static boolean deleteRegistryAndLivingInstance(Collection<String> instanceIds,Collection<Long> ids,String clusterName){

		Tuple<String,Object[]> tuple = buildDeleteRegistrySqlAndParams(instanceIds,clusterName);
		if(tuple == null){
			return true;
		}

		Tuple<String,Object[]> livingInstanceTuple = buildDeleteLivingInstanceSqlAndParams(ids);

		List<Tuple<String,Object[]>> sqlAndParamList = new ArrayList<Tuple<String, Object[]>>(2);
		sqlAndParamList.add(tuple);
		sqlAndParamList.add(livingInstanceTuple);

		try {
			return DBUtil.executeMultiSql(DBCongfigTypeEnum.DBREGISTRY, sqlAndParamList);
		} catch (final Throwable e) {
			throw new KDException(BosErrorCode.bOS, "deleteRegistryAndLivingInstance error", e);
		}

	}

	private static Tuple<String,Object[]> buildDeleteRegistrySqlAndParams(Collection<String> instanceIds,String clusterName){


		if(instanceIds == null || instanceIds.size() == 0){
			return null;
		}
		StringBuilder sqlBuilder = new StringBuilder();
		// The array has one slot per id plus one for the cluster name, which goes last. The
		// collection is copied to a list for indexed access. For ids a and b with cluster c, the
		// SQL ends "in (?,?)and fclustername = ?" and the parameters are [a, b, c].
		Object[] params = new Object[instanceIds.size() + 1];
		List<String> instanceIdsList = new ArrayList<String>(instanceIds);

		sqlBuilder.append(DELETE_SERVICE_SQL_PREFIX).append(" where ").append("finstanceid in (");
		for (int i = 0; i < instanceIds.size(); i++) {
			sqlBuilder.append("?");
			if (i != instanceIds.size() - 1) {
				sqlBuilder.append(",");
			} else {
				sqlBuilder.append(")");
			}
			params[i] = instanceIdsList.get(i);

		}
		params[params.length-1] = clusterName;
		sqlBuilder.append("and fclustername = ?");
		return Tuple.create(sqlBuilder.toString(),params);
	}

	private static Tuple<String,Object[]> buildDeleteLivingInstanceSqlAndParams(Collection<Long> ids){

		if(ids == null || ids.size() == 0){
			return null;
		}

		StringBuilder sqlBuilder = new StringBuilder();

		sqlBuilder.append(DELETE_LIVINGINSTANCE_SQL).append(" where ").append("fid in (");
		for (int i = 0; i < ids.size(); i++) {
			sqlBuilder.append("?");
			if (i != ids.size() - 1) {
				sqlBuilder.append(",");
			} else {
				sqlBuilder.append(")");
			}
		}
		// The ids become a Long[] in the collection's iteration order, one value per placeholder.
		return Tuple.create(sqlBuilder.toString(),ids.toArray(new Long[ids.size()]));
	}

	/**
	 * Shared by queryServiceByServiceKey; the handler's return value becomes the result, and any
	 * failure is wrapped in KDException naming the service key.
	 */
	private static <T> T queryRegistryInfoByServiceKey(String serviceKey,String clusterName,ResultHandler resultHandler) {
		Object[] params = new Object[2];
		params[0] = serviceKey;
		params[1] = clusterName;
		try {
			return DBUtil.query(DBCongfigTypeEnum.DBREGISTRY, QUERY_SERVICE_SQL, params, resultHandler);
		} catch (final Throwable e) {
			throw new KDException(BosErrorCode.bOS, "queryRegistryInfoByServiceKey error,serviceKey:"+serviceKey, e);
		}
	}
	
	private static String buildErrorMsg(final RegistrationInfo registyInfo, Long id) {
		StringBuilder errorBuilder = new StringBuilder("Operate registyInfo error:[id:");
		// A null id is printed as empty text; every call in this class passes null.
		errorBuilder.append(id == null ? "" : id).append(",serviceKey:").append(registyInfo.getServiceKey())
				.append(",servicePath:").append(registyInfo.getServicePath()).append(",fullUrl:")
				.append(registyInfo.fullUrl).append(",address:").append(registyInfo.getAddress())
				.append(",instanceId:").append(registyInfo.getInstanceId()).append("]");
		return errorBuilder.toString();
	}

}
