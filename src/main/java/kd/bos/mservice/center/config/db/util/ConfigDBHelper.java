/*
 * Reads and writes configuration rows in table T_CBS_CC_CONFIG through DBUtil on the DBCONFIG data
 * source, which the static initializer sets up once when the class loads. A row is identified by
 * cluster, app name, config type and key, and carries a value, a status code and create and update
 * times. Deletion is two-step: batchDeleteConfig only marks rows with the DELETED status and a new
 * update time, and deleteStatusOfDeletedConfig later physically removes marked rows older than a
 * configured number of seconds. Reads share one row mapper that builds ConfigDTO objects, writes
 * go through DBUtil batch calls, and failures mostly surface as KDException.
 */
package kd.bos.mservice.center.config.db.util;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.login.utils.DateUtils;
import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.common.DBUtil;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.ResultHandler;
import kd.bos.mservice.center.config.db.common.ConfigDTO;
import kd.bos.mservice.center.config.db.common.ConfigStatusEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigDBHelper {
	private static final Logger logger = LoggerFactory.getLogger(ConfigDBHelper.class);

	/**
	 * Ends in "WHERE " so callers append their own conditions; its column list is what the row
	 * mappers below read.
	 */
	private static final String QUERY_CONFIG = "SELECT FID,FCONFIGAPPNAME,FKEY,FVALUE,FSTATUS,FCLUSTERNAME,FCREATETIME,FUPDATETIME,FCONFIGTYPE FROM T_CBS_CC_CONFIG WHERE ";

	private static final String SAVE_CONFIG = "INSERT INTO T_CBS_CC_CONFIG(FID,FCONFIGAPPNAME,FKEY,FVALUE,FSTATUS,FCLUSTERNAME,FCREATETIME,FUPDATETIME,FCONFIGTYPE) VALUES(?,?,?,?,?,?,now(),now(),?)";

	private static final String UPDATE_CONFIG = "UPDATE T_CBS_CC_CONFIG SET FVALUE = ?, FSTATUS = ?,FUPDATETIME = ? WHERE ";

	private static final String DELETE_CONFIG = "DELETE FROM T_CBS_CC_CONFIG WHERE ";

	private static final String QUERY_CONFIGNAMES = "select distinct FCONFIGAPPNAME from T_CBS_CC_CONFIG where FCLUSTERNAME = ?";

	static {
		// Runs once on class load; any failure is only logged, so the class still loads.
		try {
			DBUtil.initDataSouce(DBCongfigTypeEnum.DBCONFIG, true, null);
		} catch (Throwable th) {
			logger.warn("init datasource error", th);
		}
	}

	/**
	 * 查询未删除的配置
	 *
	 * @param clusterName
	 * @param appName
	 * @return
	 */
	public static List<ConfigDTO> queryNotDeletedConfig(String clusterName, String appName, String configType) {
		// The params array must follow the placeholder order: cluster, app, type. Rows whose
		// status is '0' are left out.
		String sql = String.format("%s FCLUSTERNAME = ? and FCONFIGAPPNAME =? and FCONFIGTYPE = ? and FSTATUS !='0'",
				QUERY_CONFIG);
		return query(sql, new Object[] { clusterName, appName, configType });
	}

	public static List<ConfigDTO> queryNotDeletedConfig(String clusterName, String appName) {
		// Without a type filter this returns rows of every config type for the cluster and app.
		String sql = String.format("%s FCLUSTERNAME = ? and FCONFIGAPPNAME =? and FSTATUS !='0'", QUERY_CONFIG);
		return query(sql, new Object[] { clusterName, appName });
	}

	/**
	 * 查询配置文件名
	 *
	 * @param clusterName
	 * @return
	 */
	public static List<String> queryConfigNames(String clusterName) {
		try {
			// Returns each app name that has rows in the cluster once, whatever their status; an
			// empty list if there are none.
			return DBUtil.query(DBCongfigTypeEnum.DBCONFIG, QUERY_CONFIGNAMES,
					new Object[] { clusterName }, new ResultHandler() {

						@Override
						protected List<String> doHandle(ResultSet resultSet) throws SQLException {
							List<String> tempConfigNames = new ArrayList<>(2);
							while (resultSet.next()) {
								tempConfigNames.add(resultSet.getString("FCONFIGAPPNAME"));
							}
							return tempConfigNames;
						}
					});
		} catch (Exception ex) {
			// A KDException from DBUtil passes through unchanged; any other exception is wrapped.
			if (ex instanceof KDException) {
				throw (KDException) ex;
			}
			throw new KDException(BosErrorCode.bOS, "queryConfigNames error", ex);
		}
	}

	/**
	 * 查询所有配置
	 *
	 * @param clusterName
	 * @param appName
	 * @return
	 */
	public static List<ConfigDTO> queryAllConfigs(String clusterName, String appName) {
		// Unlike queryNotDeletedConfig, rows of every status and type are returned, sorted by key
		// and then by update time.
		String sql = String.format(
				"%s FCLUSTERNAME = ? and FCONFIGAPPNAME = ? order by FCLUSTERNAME ASC, FCONFIGAPPNAME ASC,FKEY ASC,FUPDATETIME ASC",
				QUERY_CONFIG);
		return query(sql, new Object[] { clusterName, appName });
	}

	/**
	 * 批量保存或者更新配置
	 *
	 * @param clusterName
	 * @param appName
	 * @param properties
	 */
	public static void batchSaveOrUpdateConfig(String clusterName, String appName, Map<String, Object> properties,
			String configType) {
		// A null or empty map is a no-op and touches no table.
		if (properties == null || properties.size() == 0) {
			return;
		}
		List<Tuple<String, List<Object[]>>> sqlAndParams = new ArrayList<Tuple<String, List<Object[]>>>();
		// 判断 key 是否不存在，不存在，则需要进行插入操作
		Map<String, ConfigDTO> existsKeys = existsKeys(properties.keySet(), clusterName, appName, configType);
		List<Object[]> updateParamList = new ArrayList<Object[]>(properties.size());
		// One timestamp is shared by every update row of this call, so they all get the same
		// FUPDATETIME.
		Date updateDate = new Date();
		// Existing rows are updated by FID, taken from the lookup, rather than by key. Example:
		// properties {a=1, b=2, c=3}, stored a="1" and b="5": a is unchanged and gets no row, b
		// gets an update row, c becomes an insert.
		if (existsKeys.size() > 0) {
			// 需要更新的配置值参数
			String sql = "UPDATE T_CBS_CC_CONFIG SET FVALUE = ?, FSTATUS = ?,FUPDATETIME = ? WHERE  FID = ? ";
			Iterator<Entry<String, ConfigDTO>> iterator = existsKeys.entrySet().iterator();
			while (iterator.hasNext()) {
				Object[] params = new Object[4];
				Entry<String, ConfigDTO> next = iterator.next();
				String key = next.getKey();
				ConfigDTO value = next.getValue();
				// Values are compared by their toString form. Unchanged keys produce no update row
				// and keep their FUPDATETIME, unless the row is marked deleted.
				if (!properties.get(key).toString().equals(value.getValue().toString())
						|| value.getStatus() == ConfigStatusEnum.DELETED) {
					params[0] = properties.get(key);
					params[1] = ConfigStatusEnum.UPDATE.getCode();
					params[2] = updateDate;
					params[3] = value.getId();
					updateParamList.add(params);
				}
				// Removing the handled key leaves only new keys for the insert loop; the caller's
				// map is modified by this.
				properties.remove(key);
			}
			// The update statement is queued before the insert statement, and both go to one
			// executeMultiSqlBatch call.
			Tuple<String, List<Object[]>> updateTupe = Tuple.create(sql, updateParamList);
			sqlAndParams.add(updateTupe);
		}
		// 需要进行插入的参数
		List<Object[]> insertParamList = new ArrayList<>(properties.size());
		// Each remaining key gets a fresh ID.genLongId id and the INSERT status; create and update
		// times come from now() in the SQL, not from updateDate.
		Iterator<Entry<String, Object>> iterator = properties.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> next = iterator.next();
			String key = next.getKey();
			Object value = next.getValue();
			Object[] params = new Object[7];
			params[0] = ID.genLongId();
			params[1] = appName;
			params[2] = key;
			params[3] = value;
			params[4] = ConfigStatusEnum.INSERT.getCode();
			params[5] = clusterName;
			params[6] = configType;
			insertParamList.add(params);
		}
		// 转换成新的插入语句
		if (insertParamList.size() > 0) {
			Tuple<String, List<Object[]>> insertTuple = Tuple.create(SAVE_CONFIG, insertParamList);
			sqlAndParams.add(insertTuple);
		}
		try {
			// A false result is turned into an exception, which the catch below wraps again.
			if (!DBUtil.executeMultiSqlBatch(DBCongfigTypeEnum.DBCONFIG, sqlAndParams)) {
				throw new KDException(BosErrorCode.bOS, "batchSaveOrUpdateConfig fail");
			}
		} catch (Throwable th) {
			// Only non-KDException failures log the properties map, which by now holds just the
			// keys that were to be inserted.
			if (!(th instanceof KDException)) {
				logger.error(ConfigDBHelper.class.getName() + ".batchSaveOrUpdateConfig:" + JSON.toJSONString(properties));
			}
			throw new KDException(BosErrorCode.bOS, "batchSaveOrUpdateConfig error", th);
		}
	}

	/**
	 * 批量删除属性
	 *
	 * @param clusterName
	 * @param appName
	 * @param properties
	 */
	public static void batchDeleteConfig(String clusterName, String appName, Map<String, Object> properties, String configType) {
		if (properties == null || properties.size() == 0) {
			return;
		}
		// Soft delete: each key's row gets the DELETED status, the map value as FVALUE and the
		// shared updateDate. Keys with no stored row match nothing.
		List<Object[]> paramsList = new ArrayList<>(properties.size());
		Date updateDate = new Date();
		String sql = "UPDATE T_CBS_CC_CONFIG SET FVALUE = ?, FSTATUS = ?,FUPDATETIME = ? WHERE  FCLUSTERNAME = ? AND FCONFIGAPPNAME = ? AND FKEY = ? AND FCONFIGTYPE = ?";
		Iterator<Entry<String, Object>> iterator = properties.entrySet().iterator();
		while (iterator.hasNext()) {
			Object[] params = new Object[7];
			Entry<String, Object> next = iterator.next();
			String key = next.getKey();
			params[0] = next.getValue();
			params[1] = ConfigStatusEnum.DELETED.getCode();
			params[2] = updateDate;
			params[3] = clusterName;
			params[4] = appName;
			params[5] = key;
			params[6] = configType;
			paramsList.add(params);
		}
		// executeBatch throws on an exception; a false result is logged with all parameters and
		// reported as a KDException.
		boolean result = executeBatch(sql, paramsList);
		if (!result) {
			logger.error(ConfigDBHelper.class.getName() + ".batchDeleteConfig:delete properties:" + JSON.toJSONString(paramsList));
			throw new KDException(BosErrorCode.bOS, "delete config error");
		}
	}

	/**
	 * 删除已经被标记删除状态的配置
	 *
	 * @param clusterName
	 * @return
	 */
	public static boolean deleteStatusOfDeletedConfig(String clusterName) {
		// The constant is negated before being passed as the seconds offset, so the cutoff lies
		// that many seconds before now; only DELETED rows of this cluster updated before it are
		// removed.
		Date deleteTime = DateUtils.plusSecondsWithDate(new Date(), MserviceCenterConstants.CONFIG_DELETE_TIME.intValue() * -1);
		String sql = String.format("%s fclustername = ? and FUPDATETIME < ? and fstatus = ?", DELETE_CONFIG);
		Object[] params = new Object[3];
		params[0] = clusterName;
		params[1] = deleteTime;
		params[2] = ConfigStatusEnum.DELETED.getCode();
		// Failures are logged and reported as false instead of being thrown.
		try {
			DBUtil.execute(DBCongfigTypeEnum.DBCONFIG, sql, params);
			return true;
		} catch (Throwable th) {
			logger.error("deleteStatusOfDeletedConfig error", th);
			return false;
		}
	}

	/**
	 * Runs one statement for many parameter rows; the boolean from DBUtil is returned as is, and
	 * an exception becomes a KDException.
	 */
	private static boolean executeBatch(String sql, List<Object[]> paramsList) {
		try {
			return DBUtil.executeBatch(DBCongfigTypeEnum.DBCONFIG, sql, paramsList);
		} catch (Throwable th) {
			if (!(th instanceof KDException)) {
				logger.error(ConfigDBHelper.class.getName() + ".executeBatch:" + JSON.toJSONString(paramsList));
			}
			throw new KDException(BosErrorCode.bOS, "save/update/delete properties error", th);
		}
	}

	/**
	 * Maps each stored key to its row for this cluster, app and config type. The lookup does not
	 * filter on FSTATUS, so a row marked deleted counts as existing and is updated rather than
	 * inserted. Returns an empty map when keys is null or empty.
	 */
	private static Map<String, ConfigDTO> existsKeys(Set<String> keys, String clusterName, String appConfigName,
			String configType) {
		if (keys == null || keys.size() == 0) {
			return Collections.EMPTY_MAP;
		}
		StringBuilder sqlBuilder = new StringBuilder(QUERY_CONFIG + " FCLUSTERNAME = ? and FCONFIGAPPNAME = ? and FCONFIGTYPE = ? and FKEY in (");
		Object[] params = new Object[keys.size() + 3];
		params[0] = clusterName;
		params[1] = appConfigName;
		params[2] = configType;
		int count = 3;
		for (String key : keys) {
			sqlBuilder.append("?,");
			params[count] = key;
			count++;
		}
		// Drops the trailing comma. For three keys the clause ends in "in (?,?,?)" and params
		// holds six values.
		String sql = sqlBuilder.substring(0, sqlBuilder.length() - 1) + ")";
		try {
			return DBUtil.query(DBCongfigTypeEnum.DBCONFIG, sql,
					params, new ResultHandler() {

						@Override
						protected Map<String, ConfigDTO> doHandle(ResultSet resultSet) throws SQLException {
							// If two rows share a key, the later row replaces the earlier one in
							// the map.
							Map<String, ConfigDTO> tempKeyAndIds = new HashMap<>(8);
							while (resultSet.next()) {
								String key = resultSet.getString("FKEY");
								String value = resultSet.getString("FVALUE");
								Timestamp fupdatetime = resultSet.getTimestamp("FUPDATETIME");
								long id = resultSet.getLong("fid");
								ConfigDTO configDTO = new ConfigDTO();
								configDTO.setKey(key);
								configDTO.setValue(value);
								configDTO.setUpdateTime(fupdatetime);
								configDTO.setId(id);
								configDTO.setStatus(ConfigStatusEnum.valueOfCode(resultSet.getString("FSTATUS")));
								tempKeyAndIds.put(key, configDTO);
							}
							return tempKeyAndIds;
						}
					});
		} catch (Throwable th) {
			throw new KDException(BosErrorCode.bOS, "call existsKeys error,appName:" + appConfigName + ",clusterName" + clusterName, th);
		}
	}

	/**
	 * Shared row mapper for the query methods; the cluster, app and type columns are copied into
	 * each ConfigDTO so callers can tell rows apart.
	 */
	private static List<ConfigDTO> query(String sql, Object[] params) {
		try {
			return DBUtil.query(DBCongfigTypeEnum.DBCONFIG, sql, params,
					new ResultHandler() {

						@Override
						protected List<ConfigDTO> doHandle(ResultSet resultSet) throws SQLException {
							List<ConfigDTO> tempConfigs = new ArrayList<>(8);
							while (resultSet.next()) {
								String key = resultSet.getString("FKEY");
								String value = resultSet.getString("FVALUE");
								Timestamp fupdatetime = resultSet.getTimestamp("FUPDATETIME");
								String fstatus = resultSet.getString("FSTATUS");
								String clusterName = resultSet.getString("FCLUSTERNAME");
								String configAppName = resultSet.getString("FCONFIGAPPNAME");
								String configType = resultSet.getString("FCONFIGTYPE");
								// The update time is copied into a new Date, and the status text
								// is decoded with ConfigStatusEnum.valueOfCode.
								ConfigDTO configDTO = new ConfigDTO(key, value, new Date(fupdatetime.getTime()),
										ConfigStatusEnum.valueOfCode(fstatus));
								configDTO.setAppName(configAppName);
								configDTO.setClusterName(clusterName);
								configDTO.setConfigType(configType);
								tempConfigs.add(configDTO);
							}
							return tempConfigs;
						}
					});
		} catch (Throwable th) {
			// The error message carries the bound parameters as JSON.
			throw new KDException(BosErrorCode.bOS, "query error:" + JSON.toJSONString(params), th);
		}
	}

}
