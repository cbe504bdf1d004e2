/*
 * Wraps every method of any BaseMapper subtype: the mapper call runs first, and its result is then
 * either returned as is or handed to the shared AutoAssociateManager for association. A call
 * qualifies when its method carries @AutoAssociate, or when the manager reports base association
 * enabled and the method is declared on BaseMapper itself. The result must also be an entity by
 * the manager's test, judged for collections by their first non-null element. The manager field is
 * filled by Spring, so the aspect only works when configured as a bean.
 */
package io.gitee.mayan50.autoassociate.auto;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import io.gitee.mayan50.autoassociate.annotation.AutoAssociate;
import io.gitee.mayan50.autoassociate.constant.AutoAssociateConstant;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Objects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 自动关联切面
 * 对mapper方法的返回结果进行自动关联，需由应用配置为Bean
 */
@Aspect
public class AutoAssociateAspect {
    /**
     * 自动关联处理类
     */
    @Autowired
    protected AutoAssociateManager autoAssociateManager;

    /**
     * 环绕BaseMapper子接口的方法，对返回结果进行自动关联
     *
     * @param joinPoint 切点
     * @return 方法的返回结果
     * @throws Throwable 方法抛出的异常
     */
    @Around("execution(* com.baomidou.mybatisplus.core.mapper.BaseMapper+.*(..))")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        // Proceed before anything else, so a failing query throws unchanged and association always
        // works on the fetched result.
        Object result = joinPoint.proceed();
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        AutoAssociate autoAssociate = method.getAnnotation(AutoAssociate.class);
        // Non-entity results skip association; in the tests, selectCount's Long and the null from
        // selectById(99L) come back untouched.
        if (autoType(method, autoAssociate) == 0 || !isEntityResult(result)) {
            return result;
        }
        // In the BASE_AUTO case no annotation exists, so the manager receives null here.
        return autoAssociateManager.autoAssociateObj(result, autoAssociate);
    }

    /**
     * 关联类型
     *
     * @param method        mapper方法
     * @param autoAssociate 方法上的自动关联注解
     * @return 有注解时为USER_AUTO，开启基础关联且为BaseMapper自身的方法时为BASE_AUTO，否则为0
     */
    private int autoType(Method method, AutoAssociate autoAssociate) {
        // The annotation wins over the base setting, so annotated methods still associate when
        // base association is off.
        if (autoAssociate != null) {
            return AutoAssociateConstant.USER_AUTO;
        }
        // Exact class comparison: inherited calls like selectById qualify, while unannotated
        // methods declared on a subinterface fall through to 0.
        if (autoAssociateManager.isBaseEnable() && method.getDeclaringClass() == BaseMapper.class) {
            return AutoAssociateConstant.BASE_AUTO;
        }
        return 0;
    }

    /**
     * 结果是否为实体类，集合以第一个非空元素的类型为准
     *
     * @param result 方法的返回结果
     * @return boolean
     */
    private boolean isEntityResult(Object result) {
        // An empty collection, or one holding only nulls, becomes null and so counts as no entity.
        if (result instanceof Collection<?> list) {
            result = list.stream().filter(Objects::nonNull).findFirst().orElse(null);
        }
        return result != null && autoAssociateManager.isEntity(result.getClass().getName());
    }
}
