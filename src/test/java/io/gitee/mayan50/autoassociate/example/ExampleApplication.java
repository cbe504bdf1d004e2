/*
 * Spring Boot entry point that scans the example package for mappers and registers the three beans
 * association needs: the manager, the aspect and DBUtils. main starts the context, prints one
 * annotated query and one inherited BaseMapper query, then closes the context.
 */
package io.gitee.mayan50.autoassociate.example;

import io.gitee.mayan50.autoassociate.auto.AutoAssociateAspect;
import io.gitee.mayan50.autoassociate.auto.AutoAssociateManager;
import io.gitee.mayan50.autoassociate.util.DBUtils;

import javax.sql.DataSource;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：H2内存库中的部门与员工，打印一次注解方法和一次selectById的关联结果
 */
@SpringBootApplication
@MapperScan("io.gitee.mayan50.autoassociate.example")
public class ExampleApplication {

    /**
     * 自动关联处理类，默认开启BaseMapper方法的关联
     */
    @Bean
    public AutoAssociateManager autoAssociateManager() {
        // The no-arg constructor leaves base association on; the tests rely on selectById
        // associating through this bean.
        return new AutoAssociateManager();
    }

    /**
     * 自动关联切面
     */
    @Bean
    public AutoAssociateAspect autoAssociateAspect() {
        // Only as a bean does the aspect advise mapper calls and receive the manager above.
        return new AutoAssociateAspect();
    }

    /**
     * 执行注解中自定义sql
     */
    @Bean
    public DBUtils dbUtils(DataSource dataSource) {
        // Without this bean, any field with custom SQL makes association throw.
        return new DBUtils(dataSource);
    }

    public static void main(String[] args) {
        // try-with-resources closes the context after printing so the program ends.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            // listAll takes the annotation path; selectById below takes the base path.
            System.out.println("listAll:    " + context.getBean(EmpMapper.class).listAll());
            System.out.println("selectById: " + context.getBean(DeptMapper.class).selectById(1L));
        }
    }
}
