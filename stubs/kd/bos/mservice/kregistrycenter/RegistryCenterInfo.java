/* Stand-in for the host platform: where the registry center is and how to sign in to it. */
package kd.bos.mservice.kregistrycenter;

public class RegistryCenterInfo {

    private final String address;
    private final String user;
    private final String passwd;

    public RegistryCenterInfo(String address, String user, String passwd) {
        this.address = address;
        this.user = user;
        this.passwd = passwd;
    }

    public String getAddress() {
        return address;
    }

    public String getUser() {
        return user;
    }

    public String getPasswd() {
        return passwd;
    }
}
