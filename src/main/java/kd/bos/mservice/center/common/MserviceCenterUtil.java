/*
 * Turns objects into gzip-compressed Hessian2 bytes and back, holds a log switch driven by
 * configuration, and formats registration info for logs. encode writes Hessian and then gzip, and
 * decode unzips and then reads Hessian, so each undoes the other. The empty array stands for null
 * in both directions. The log flag is shared static state, seeded at class load and then changed
 * by the configuration observer.
 */
package kd.bos.mservice.center.common;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;
import kd.bos.util.ConfigurationUtil;

public class MserviceCenterUtil {

  /**
   * Starts true and is replaced by the observer registered in the static block whenever the
   * configured switch changes.
   */
  private static boolean isLogEnable = true;

  static {
    ConfigurationUtil.observeBoolean(MserviceCenterConstants.LOGENABLE_KEY, isLogEnable,
        enable -> isLogEnable = (Boolean) enable);
  }

  /**
   * A null object encodes to an empty array, which decode turns back into null, so null survives a
   * round trip.
   */
  public static byte[] encode(Object object) {
    if (object == null) {
      return new byte[0];
    }
    try {
      try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024)) {
        try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
          Hessian2Output output = new Hessian2Output(gos);
          output.writeObject(object);
          output.getBytesOutputStream().flush();
          output.close();
          // finish writes the gzip trailer, and it has to come before toByteArray so the returned
          // bytes hold the complete stream.
          gos.finish();

          return bos.toByteArray();
        }
      }
    } catch (IOException e) {
      throw new KDException(BosErrorCode.bOS, new Object[]{e});
    }
  }

  /**
   * The cast is unchecked, so a wrong T shows up as ClassCastException at the caller's assignment;
   * corrupt or non-gzip input is rethrown here as KDException.
   */
  @SuppressWarnings("unchecked")
  public static <T> T decode(byte[] data) {
    if (data == null || data.length == 0) {
      return null;
    }
    try {
      try (InputStream is = new ByteArrayInputStream(data)) {
        try (GZIPInputStream gis = new GZIPInputStream(is)) {
          Hessian2Input input = new Hessian2Input(gis);
          T ret = (T) input.readObject();
          input.close();
          return ret;
        }
      }
    } catch (Exception e) {
      throw new KDException(BosErrorCode.bOS, new Object[]{e});
    }
  }

  public static boolean isLogEnable() {
    return isLogEnable;
  }

  /**
   * Reads categoryPath and fullUrl as fields and the rest through getters, and throws
   * NullPointerException on a null argument.
   */
  public static String toString(RegistrationInfo registrationInfo) {
    final StringBuilder builder = new StringBuilder();
    builder.append("registrationInfo: [servicePath:")
        .append(registrationInfo.getServicePath())
        .append(",categoryPath:").append(registrationInfo.categoryPath)
        .append(",serviceKey:").append(registrationInfo.getServiceKey())
        .append(",rootPath:").append(registrationInfo.getRootPath())
        .append(",clusterName:").append(registrationInfo.getClusterName())
        .append(",instanceId:").append(registrationInfo.getInstanceId())
        .append(",fullurl:").append(registrationInfo.fullUrl)
        .append("]");
    return builder.toString();
  }
}
