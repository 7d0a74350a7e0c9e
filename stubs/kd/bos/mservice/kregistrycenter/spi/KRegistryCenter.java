/* Stand-in for the host platform: the registry center SPI that the host calls. */
package kd.bos.mservice.kregistrycenter.spi;

import java.util.List;

import kd.bos.mservice.kregistrycenter.CallNotify;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

public interface KRegistryCenter {

    void doSaveRegister(RegistrationInfo registrationInfo);

    void doRemoveRegister(RegistrationInfo registrationInfo);

    void doAddSubscribeListener(RegistrationInfo registrationInfo, CallNotify callNotify);

    void doRemoveSubscribeListener(RegistrationInfo registrationInfo, CallNotify callNotify);

    List<String> getProviderList(RegistrationInfo registrationInfo, String path);

    default boolean isRegistryEphemeral() {
        return false;
    }
}
