package io.gitee.mayan50.autoassociate.value;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import io.gitee.mayan50.autoassociate.annotation.OneToMany;
import io.gitee.mayan50.autoassociate.annotation.OneToOne;
import io.gitee.mayan50.autoassociate.constant.AssociateTypeEnum;
import io.gitee.mayan50.autoassociate.util.StrUtils;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p> 关联字段值 </p>
 */
public class AssociateFieldList<E> {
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
	 * 主数据的值与出现的次数map
	 */
	private final Map<Object, Integer> valueCount;
	/**
	 * 一对一关联的实体map
	 */
	private Map<Object, E> entityMap;
	/**
	 * 一对多关联的实体集合map
	 */
	private Map<Object, Collection<E>> entityListMap;
	/**
	 * 主数据的索引与值的map
	 */
	private final Map<Integer, Object> indexValueMap;

	/**
	 * 构造入参使用
	 *
	 * @param oneToOne   one to one 注解
	 * @param baseMapper 查询Mapper
	 */
	public AssociateFieldList(OneToOne oneToOne, BaseMapper<E> baseMapper) {
		this.type = AssociateTypeEnum.ONE_TO_ONE;
		this.oneToOne = oneToOne;
		this.baseMapper = baseMapper;
		valueCount = new HashMap<>();
		indexValueMap = new HashMap<>();
	}

	/**
	 * 构造入参使用
	 *
	 * @param oneToMany  one to many 注解
	 * @param baseMapper 查询Mapper
	 */
	public AssociateFieldList(OneToMany oneToMany, BaseMapper<E> baseMapper) {
		this.type = AssociateTypeEnum.ONE_TO_MANY;
		this.oneToMany = oneToMany;
		this.baseMapper = baseMapper;
		valueCount = new HashMap<>();
		indexValueMap = new HashMap<>();
	}

	/**
	 * 添加主数据值
	 *
	 * @param value 值
	 * @param index 索引
	 */
	public void put(Object value, int index) {
		// Counts repeats of each value; only the distinct keys drive the queries, so ten rows
		// sharing one value cost one lookup.
		if (valueCount.containsKey(value)) {
			valueCount.put(value, valueCount.get(value) + 1);
		} else {
			valueCount.put(value, 1);
		}
		// Putting the same index again overwrites its earlier value.
		indexValueMap.put(index, value);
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
	 * 一对一关联实体Map初始化
	 */
	public void initEntityMap() {
		entityMap = new HashMap<>();
		// One IN query over the distinct values instead of one query per row.
		List<E> es = this.baseMapper.selectList(
			new QueryWrapper<E>().in(oneToOne.associateColumn(), valueCount.keySet()));
		// With no matches the map stays empty, so every target field is later set to null.
		if (es == null || es.isEmpty()) {
			return;
		}
		Function<E, Object> keyFunction = e -> {
			try {
				// getDeclaredField only sees fields declared on the entity's own class; an
				// inherited field ends in a RuntimeException.
				Field field = e.getClass().getDeclaredField(StrUtils.lineToHump(oneToOne.associateColumn()));
				field.setAccessible(true);
				return field.get(e);
			} catch (IllegalAccessException | NoSuchFieldException ex) {
				throw new RuntimeException(ex);
			}
		};
		// Two entities with the same key make toMap throw IllegalStateException. Keys must match
		// stored values by equals, so Long 5 does not find Integer 5.
		entityMap = es.stream().collect(Collectors.toMap(keyFunction, Function.identity()));
	}

	/**
	 * 一对一查询数据
	 *
	 * @param t      t类型数据
	 * @param field  需要设置值的属性
	 * @param index  属性所在对象在集合中的索引
	 * @param <T>   t类型
	 * @throws IllegalAccessException 非法异常
	 */
	public <T> void setFieldByOneToOne(T t, Field field, int index) throws IllegalAccessException {
		// Built once on first use; values put after this are never queried.
		if (entityMap == null) {
			initEntityMap();
		}
		// An index never passed to put looks up a null key, so the field normally ends up null.
		field.set(t, entityMap.get(indexValueMap.get(index)));
	}

	/**
	 * 一对多关联实体Map初始化
	 */
	public void initEntityListMap() {
		entityListMap = new HashMap<>();
		// One query per distinct value; each value gets its own entry even when nothing matches.
		for (Object o : valueCount.keySet()) {
			entityListMap.put(o, baseMapper.selectList(new QueryWrapper<E>().eq(oneToMany.associateColumn(), o)));
		}
	}
	/**
	 * 一对多查询数据
	 *
	 * @param t      t类型数据
	 * @param field  需要设置值的属性
	 * @param index  属性所在对象在集合中的索引
	 * @param <T>   t类型
	 * @throws IllegalAccessException 非法异常
	 */
	public <T> void setFieldByOneToMany(T t, Field field, int index) throws IllegalAccessException {
		// Built once on first use; values put after this are never queried.
		if (entityListMap == null) {
			initEntityListMap();
		}
		field.set(t, entityListMap.get(indexValueMap.get(index)));
	}

	/**
	 * 自动装配数据
	 *
	 * @param t      t类型数据
	 * @param field  需要设置值的属性
	 * @param index  属性所在对象在集合中的索引
	 * @param <T>   t类型
	 * @throws IllegalAccessException 非法异常
	 */
	public <T> void setField(T t, Field field, int index) throws IllegalAccessException {
		if (isOneToOne()) {
			setFieldByOneToOne(t, field, index);
		} else {
			setFieldByOneToMany(t, field, index);
		}
	}
}
