/*
 * Runs the example application and checks association end to end. EmpMapper and DeptMapper calls
 * go through the configured aspect, while advised() wraps a plain MyBatis mapper in a fresh aspect
 * with its own manager to vary the base setting and entity packages. Direct manager calls cover
 * classes not tied to a mapper and misconfigured annotations, comparing exception messages. The
 * data has four employees: Ann and Bob in department 1 (R&D), Cid in department 2 (Sales), and a
 * fourth whose department matches no row.
 */
package io.gitee.mayan50.autoassociate.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.gitee.mayan50.autoassociate.annotation.OneToMany;
import io.gitee.mayan50.autoassociate.annotation.OneToOne;
import io.gitee.mayan50.autoassociate.example.Dept;
import io.gitee.mayan50.autoassociate.example.DeptMapper;
import io.gitee.mayan50.autoassociate.example.Emp;
import io.gitee.mayan50.autoassociate.example.EmpMapper;
import io.gitee.mayan50.autoassociate.example.ExampleApplication;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 通过示例应用测试自动关联
 */
@SpringBootTest(classes = ExampleApplication.class)
class AutoAssociateTest {
    @Autowired
    EmpMapper empMapper;
    @Autowired
    DeptMapper deptMapper;
    @Autowired
    AutoAssociateManager manager;
    @Autowired
    SqlSession sqlSession;
    @Autowired
    AutowireCapableBeanFactory beanFactory;

    @Test
    void annotatedListFillsOneToOneAndOneToMany() {
        // The fourth employee has no matching department, so name() gives "none".
        assertEquals(List.of("R&D", "R&D", "Sales", "none"), empMapper.listAll().stream().map(e -> name(e.getDept())).toList());
        assertEquals(Map.of(1L, List.of("Ann", "Bob"), 2L, List.of("Cid")),
                deptMapper.listAll().stream().collect(Collectors.toMap(Dept::getId, d -> names(d.getEmps()))));
    }

    @Test
    void annotatedSingleEntityLeavesExcludedField() {
        // excludeFiled names deptBySql, so only dept is filled; selectById below takes the base
        // path with nothing excluded.
        Emp emp = empMapper.getWithDeptOnly(1L);
        assertEquals("R&D", name(emp.getDept()));
        assertNull(emp.getDeptBySql());
        assertEquals("R&D", name(empMapper.selectById(1L).getDeptBySql()));
    }

    @Test
    void baseMapperMethodsFollowBaseEnable() {
        assertEquals("R&D", name(empMapper.selectById(1L).getDept()));
        // A manager built with false turns base association off, yet the annotated listAll still
        // associates.
        EmpMapper baseOff = advised(new AutoAssociateManager(false));
        assertNull(baseOff.selectById(1L).getDept());
        assertEquals("R&D", name(baseOff.listAll().get(0).getDept()));
    }

    @Test
    void entityPackagesSelectTheAssociatedResults() {
        // A package setting that the example entities' class names fit keeps association on; one
        // they don't fit leaves dept null.
        assertEquals("R&D", name(advised(new AutoAssociateManager("autoassociate.example")).selectById(1L).getDept()));
        assertNull(advised(new AutoAssociateManager("no.such.entity")).selectById(1L).getDept());
    }

    @Test
    void resultsThatAreNoEntitiesPassUntouched() {
        assertEquals(4L, empMapper.selectCount(null));
        assertNull(empMapper.selectById(99L));
    }

    @Test
    void mapperEntityIsUsedElseTheMapperIsScannedFor() {
        // GivenMapper is no mapped entity, so mapperEntity names the mapper to query; without it
        // NoMapper fails.
        assertEquals("R&D", name((Dept) manager.autoAssociate(new GivenMapper(), null).dept));
        assertError(new NoMapper(), "Unable to find the corresponding Mapper");
    }

    @Test
    void customSqlFillsSingleEntitiesAndLists() {
        assertEquals("R&D", name(empMapper.selectById(1L).getDeptBySql()));
        // Department 1 yields only Ann for the name pattern, and department 2, whose only employee
        // is Cid, yields an empty list.
        assertEquals(List.of("Ann"), names(deptMapper.selectById(1L).getEmpsNamedA()));
        assertEquals(List.of("R&D", "R&D", "Sales", "none"), empMapper.listAll().stream().map(e -> name(e.getDeptBySql())).toList());
        assertEquals(Map.of(1L, List.of("Ann"), 2L, List.of()),
                deptMapper.listAll().stream().collect(Collectors.toMap(Dept::getId, d -> names(d.getEmpsNamedA()))));
        assertNull(empMapper.selectById(4L).getDeptBySql());
    }

    @Test
    void customSqlNeedsDBUtils() {
        // Built with new and never autowired, this manager has no DBUtils; Dept's custom-SQL field
        // then makes association throw.
        AutoAssociateManager withoutDBUtils = new AutoAssociateManager();
        withoutDBUtils.factory = () -> sqlSession;
        assertEquals("DBUtils Bean is not injected, please configure DBUtils Bean.",
                assertThrows(RuntimeException.class, () -> withoutDBUtils.autoAssociate(new Dept(), null)).getMessage());
    }

    @Test
    void directCallAssociatesFetchedResults() {
        // A mapper taken straight from the session is not advised, so the manager is called by
        // hand; its result keeps the argument's type.
        EmpMapper plain = sqlSession.getMapper(EmpMapper.class);
        assertEquals("R&D", name(manager.autoAssociate(plain.selectById(1L), null).getDept()));
        assertEquals("R&D", name(manager.autoAssociate(plain.selectList(null), null).iterator().next().getDept()));
    }

    @Test
    void misconfiguredFieldsFail() {
        assertError(new BlankColumn(), "Please check if column is empty or misspelled.");
        assertError(new OneToOneOnList(), "Not a one-to-one relationship");
        assertError(new OneToManyOnEntity(), "Not a one-to-many relationship");
    }

    /**
     * 未经关联的EmpMapper，由使用指定关联处理类的切面代理
     */
    private EmpMapper advised(AutoAssociateManager autoAssociateManager) {
        // The manager is created with new, so its injection points are filled from the context
        // here.
        beanFactory.autowireBean(autoAssociateManager);
        AutoAssociateAspect aspect = new AutoAssociateAspect();
        aspect.autoAssociateManager = autoAssociateManager;
        AspectJProxyFactory proxyFactory = new AspectJProxyFactory(sqlSession.getMapper(EmpMapper.class));
        proxyFactory.addAspect(aspect);
        return proxyFactory.getProxy();
    }

    private void assertError(Object entity, String message) {
        // Uses the context's manager with a null annotation, as a base-path call would.
        assertEquals(message, assertThrows(RuntimeException.class, () -> manager.autoAssociate(entity, null)).getMessage());
    }

    private static String name(Dept dept) {
        // Maps a missing department to "none" so lists with gaps can be compared.
        return dept == null ? "none" : dept.getName();
    }

    private static List<String> names(List<Emp> emps) {
        return emps.stream().map(Emp::getName).toList();
    }

    static class GivenMapper {
        Long deptId = 1L;
        @OneToOne(mapperEntity = DeptMapper.class, column = "dept_id", associateColumn = "id")
        Object dept;
    }

    static class NoMapper {
        Long deptId = 1L;
        @OneToOne(column = "dept_id", associateColumn = "id")
        Object dept;
    }

    /**
     * column is left out of the annotation, which must fail.
     */
    static class BlankColumn {
        @OneToOne(associateColumn = "id")
        Dept dept;
    }

    /**
     * A one-to-one annotation on a List field is rejected, as is a one-to-many on a single entity
     * below.
     */
    static class OneToOneOnList {
        @OneToOne(column = "id", associateColumn = "id")
        List<Dept> depts;
    }

    static class OneToManyOnEntity {
        @OneToMany(column = "id", associateColumn = "dept_id")
        Emp emp;
    }
}
