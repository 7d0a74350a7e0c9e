/* Stand-in for the host platform: values are taken as given; no decryption is written here. */
package kd.bos.encrypt;

public class Encrypters {

    public static String decode(String value) {
        return value;
    }
}
