/*
 * Carries one config entry's key, value, last update time and status, together with the cluster,
 * app and config type it belongs to; it holds no logic beyond its accessors.
 */
package kd.bos.mservice.center.config.db.common;

import java.io.Serializable;
import java.util.Date;

/**
 * One config entry of a cluster's app; lists of it are Hessian-encoded into the local and the
 * distributed cache.
 */
public class ConfigDTO implements Serializable {

	/**
	 * A fixed serialVersionUID keeps the serialized class identity unchanged when the class is
	 * recompiled with compatible fields.
	 */
	private static final long serialVersionUID = 1L;

	private long id;

	private String key;

	private Object value;

	/**
	 * The refresh compares this between the database copy and the local copy; ConfigRulesTest
	 * expects a change to be notified only when the database copy is later.
	 */
	private Date updateTime;

	private ConfigStatusEnum status;

	private String appName;

	private String clusterName;

	private String configType;

	public ConfigDTO() {
	}

	/**
	 * Leaves id at 0 and the cluster, app and config type null; callers set those separately.
	 */
	public ConfigDTO(String key, Object value, Date updateTime, ConfigStatusEnum status) {
		this.key = key;
		this.value = value;
		this.updateTime = updateTime;
		this.status = status;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public ConfigStatusEnum getStatus() {
		return status;
	}

	public void setStatus(ConfigStatusEnum status) {
		this.status = status;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getConfigType() {
		return configType;
	}

	public void setConfigType(String configType) {
		this.configType = configType;
	}
}
