/*
 * Holds timing values and keys shared by the registry and config center; most numeric ones read a
 * JVM system property once at class load and fall back to the default shown.
 */
package kd.bos.mservice.center.common;

public class MserviceCenterConstants {


  public static final Long INSTANCE_STATUS_PERIOD = Long
      .getLong("mservice.center.registry.instancestatus.period", 5L);

  public static final Long LIVING_PERIODS = Long
      .getLong("mservice.center.registry.instanceliving.periods", 6L);

  /**
   * Derived, with no property of its own: the defaults give 5 × 6 = 30, and overriding either
   * input changes it.
   */
  public static final Long SERVICE_KEY_TIME_OUT = INSTANCE_STATUS_PERIOD * LIVING_PERIODS;

  //提供者列表更新周期
  public static final Long PROVIDER_LIST_PERIOD = Long
      .getLong("mservice.center.registry.providerlist.period", 7L);

  // 已死掉的实例的删除时间
  public static final Integer DEAD_TIME = Integer
      .getInteger("mservice.center.registry.instance.deadtime", 60 * 60);

  // 更新配置周期
  public static final Long UPDATE_CONFIG_PERIOD = Long
      .getLong("mservice.center.config.updateconfig.period", 3L);

  /**
   * Fixed, with no system property to override it.
   */
  public static final Long CONFIG_TIME_OUT = 60L;

  // 已死掉的配置项的删除时间
  public static final Integer CONFIG_DELETE_TIME = Integer
      .getInteger("mservice.center.config.deletetime", 60 * 3);

  public static final String LOGENABLE_KEY = "mservice.center.log.enable";

  public static final String SPLIT_CHAR = "&###&";
  public static final String VERSION="version";
}
