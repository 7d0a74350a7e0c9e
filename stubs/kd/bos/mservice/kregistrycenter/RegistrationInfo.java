/* Stand-in for the host platform: the host's model of one registration or subscription. */
package kd.bos.mservice.kregistrycenter;

import java.util.Date;
import java.util.List;

public class RegistrationInfo {

    public String categoryPath;
    public String fullUrl;
    public List<String> categoriesPath;
    public RegistryCenterInfo registryCenterInfo;

    private String serviceKey;
    private String servicePath;
    private String rootPath = "";
    private String address;
    private String instanceId;
    private String clusterName;
    private Date updateTime;
    private boolean ephemeral;

    public RegistrationInfo(RegistryCenterInfo registryCenterInfo) {
        this.registryCenterInfo = registryCenterInfo;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getServicePath() {
        return servicePath;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isEphemeral() {
        return ephemeral;
    }

    public void setEphemeral(boolean ephemeral) {
        this.ephemeral = ephemeral;
    }
}
