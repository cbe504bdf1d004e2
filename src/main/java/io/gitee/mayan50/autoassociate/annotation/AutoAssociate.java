package io.gitee.mayan50.autoassociate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解类
 * 注解在mapper类的方法上，如果需要自动关联的话
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoAssociate {
    /**
     * 排除字段
     */
    String[] excludeFiled() default "";
}
