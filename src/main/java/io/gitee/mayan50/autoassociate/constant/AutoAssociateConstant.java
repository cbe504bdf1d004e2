/*
 * Holds shared defaults for association settings: the group name "DEFAULT", a timeout of 30 that
 * is read together with its unit MINUTES, and two integer codes.
 */
package io.gitee.mayan50.autoassociate.constant;

import java.util.concurrent.TimeUnit;

/**
 * <p> 关联配置常量类 </p>
 */
public class AutoAssociateConstant {
	/**
	 * 默认分组名
	 */
	public static final String DEFAULT_GROUP_NAME = "DEFAULT";
	/**
	 * 默认超时时间
	 */
	public static final long DEFAULT_TIMEOUT = 30L;
	/**
	 * 默认超时时间单位
	 */
	public static final TimeUnit DEFAULT_TIMEOUT_UNIT = TimeUnit.MINUTES;

	public static final int BASE_AUTO = 1;
	public static final int USER_AUTO = 2;
}
