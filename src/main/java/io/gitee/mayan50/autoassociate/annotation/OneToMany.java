package io.gitee.mayan50.autoassociate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解类
 * 注解在需要自动关联的字段上
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {

    /**
     * 需要关联的mapper
     * 为空时将从已注册的mapper中扫描，获取泛型为关联实体类的mapper
     * 当有多个持久层对象关联同一张表，无法获取到mapper时，需手动指定
     */
    Class<?> mapperEntity() default void.class;

    /**
     * 关联字段名称
     * 字段类型需为集合，集合的泛型为关联的实体类
     */
    String column() default "";

    /**
     * 持久层对象需要关联另一张表，根据另一张表的字段作为条件获取数据
     */
    String associateColumn() default "";

    /**
     * 参照{@link OneToOne#deep()}
     */
    @Deprecated
    int deep() default 1;

    /**
     * 自定义sql，不为空时直接执行该sql查询，参数取自{@link #condition()}
     */
    String sql() default "";

    /**
     * 额外的关联条件
     * 以a:开头时取当前持久层对象中对应字段的值，否则原样传入
     */
    String[] condition() default {};
}
