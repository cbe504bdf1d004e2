package io.gitee.mayan50.autoassociate.constant;

/**
 * <p> 关联类型 </p>
 */
public enum AssociateTypeEnum {
	/**
	 * 一对一
	 */
	ONE_TO_ONE,
	/**
	 * 一对多
	 */
	ONE_TO_MANY
}
