package io.gitee.mayan50.autoassociate.value;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import io.gitee.mayan50.autoassociate.annotation.OneToMany;
import io.gitee.mayan50.autoassociate.annotation.OneToOne;
import io.gitee.mayan50.autoassociate.auto.AutoAssociateManager;
import io.gitee.mayan50.autoassociate.constant.AssociateTypeEnum;

import java.lang.reflect.Field;

/**
 * <p> 关联字段值 </p>
 */
public class AssociateFieldEntity<E> {
	/**
	 * 自动查询管理类
	 */
	private AutoAssociateManager autoAssociateManager;
	/**
	 * 关联类型
	 */
	private final AssociateTypeEnum type;
	/**
	 * 一对一关联注解内容
	 */
	private OneToOne oneToOne;
	/**
	 * 一对多关联注解内容
	 */
	private OneToMany oneToMany;
	/**
	 * 查询对象基类
	 */
	private final BaseMapper<E> baseMapper;
	/**
	 * 值
	 */
	private Object value;

	/**
	 * 构造入参使用
	 *
	 * @param oneToOne   one to one 注解
	 * @param baseMapper 查询Mapper
	 */
	public AssociateFieldEntity(OneToOne oneToOne, BaseMapper<E> baseMapper) {
		// Only oneToOne is set here and oneToMany stays null, so every accessor must branch on
		// type before reading an annotation.
		this.type = AssociateTypeEnum.ONE_TO_ONE;
		this.oneToOne = oneToOne;
		this.baseMapper = baseMapper;
	}

	/**
	 * 构造入参使用
	 *
	 * @param oneToMany  one to many 注解
	 * @param baseMapper 查询Mapper
	 */
	public AssociateFieldEntity(OneToMany oneToMany, BaseMapper<E> baseMapper) {
		// Mirror of the one-to-one constructor; here oneToOne stays null.
		this.type = AssociateTypeEnum.ONE_TO_MANY;
		this.oneToMany = oneToMany;
		this.baseMapper = baseMapper;
	}

	/**
	 * 设置 值
	 *
	 * @param value 值
	 * @return 支持链式调用
	 */
	public AssociateFieldEntity<E> setValue(Object value) {
		// This is the key matched against associateColumn; set it before setField, which reads it.
		this.value = value;
		return this;
	}

	/**
	 * 是否是一对一关联
	 *
	 * @return 是一对一返回true，否则返回false
	 */
	public boolean isOneToOne() {
		return this.type == AssociateTypeEnum.ONE_TO_ONE;
	}

	/**
	 * 查询字段
	 *
	 * @return 查询字段
	 */
	public String column() {
		if (isOneToOne()) {
			return oneToOne.column();
		} else {
			return oneToMany.column();
		}
	}

	/**
	 * 条件语句，使用sql字段，即不用驼峰格式字段名
	 *
	 * @return sql条件
	 */
	public String sql() {
		if (isOneToOne()) {
			return oneToOne.sql();
		} else {
			return oneToMany.sql();
		}
	}

	/**
	 * 嵌套深度
	 *
	 * @return 嵌套深度
	 */
	public int deep() {
		if (isOneToOne()) {
			return oneToOne.deep();
		} else {
			return oneToMany.deep();
		}
	}

	/**
	 * 特殊查询条件
	 *
	 * @return 特殊查询条件
	 */
	public String[] condition() {
		if (isOneToOne()) {
			return oneToOne.condition();
		} else {
			return oneToMany.condition();
		}
	}

	/**
	 * 查询一对一数据
	 *
	 * @param t      需要设置值的基类实例对象
	 * @param field  需要设置值的字段
	 * @param <T>    基类类型
	 * @throws IllegalAccessException 异常
	 */
	private <T> void setOneToOneValue(T t, Field field) throws IllegalAccessException {
		// Matches rows whose associateColumn equals value and writes the single result straight
		// into the field, so the field type must accept E.
		field.set(t, baseMapper.selectOne(new QueryWrapper<E>().eq(oneToOne.associateColumn(), value)));
	}

	/**
	 * 查询一对多数据
	 *
	 * @param t      需要设置值的基类实例对象
	 * @param field  需要设置值的字段
	 * @param <T>    基类类型
	 * @throws IllegalAccessException 异常
	 */
	private <T> void setOneToManyValue(T t, Field field) throws IllegalAccessException {
		// Writes the whole List of E, so the field must be declared as a List or a supertype of
		// it, or Field.set throws IllegalArgumentException.
		field.set(t, baseMapper.selectList(new QueryWrapper<E>().eq(oneToMany.associateColumn(), value)));
	}

	/**
	 * 设置值
	 *
	 * @param t      需要设置值的基类实例对象
	 * @param field  需要设置值的字段
	 * @param <T>    基类类型
	 * @throws IllegalAccessException 异常
	 */
	public <T> void setField(T t, Field field) throws IllegalAccessException {
		// The field must already be accessible, or Field.set throws IllegalAccessException.
		if (isOneToOne()) {
			setOneToOneValue(t, field);
		} else {
			setOneToManyValue(t, field);
		}
	}
}
