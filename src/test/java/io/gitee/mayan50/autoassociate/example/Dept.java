/*
 * Department entity of the example: id and name are table columns, while emps and empsNamedA are
 * marked as absent from the table and filled only by association. emps collects Emp rows whose
 * dept_id equals this department's id. empsNamedA runs its own SQL, binding the two condition
 * entries in order to its two placeholders; the tests show "a:id" yields this department's id and
 * "A%" is passed as written, so department 1 gets only Ann.
 */
package io.gitee.mayan50.autoassociate.example;

import com.baomidou.mybatisplus.annotation.TableField;

import io.gitee.mayan50.autoassociate.annotation.OneToMany;

import java.util.List;

/**
 * 部门
 */
public class Dept {
    private Long id;
    private String name;
    /**
     * 一对多：本部门的员工
     */
    @TableField(exist = false)
    @OneToMany(column = "id", associateColumn = "dept_id")
    private List<Emp> emps;
    /**
     * 自定义sql：本部门中名称以A开头的员工
     */
    @TableField(exist = false)
    @OneToMany(sql = "select * from emp where dept_id = ? and name like ?", condition = {"a:id", "A%"})
    private List<Emp> empsNamedA;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Emp> getEmps() {
        return emps;
    }

    public void setEmps(List<Emp> emps) {
        this.emps = emps;
    }

    public List<Emp> getEmpsNamedA() {
        return empsNamedA;
    }

    public void setEmpsNamedA(List<Emp> empsNamedA) {
        this.empsNamedA = empsNamedA;
    }

    /**
     * Includes the associated lists, so printed departments show whether association filled them.
     */
    @Override
    public String toString() {
        return "Dept{id=" + id + ", name=" + name + ", emps=" + emps + ", empsNamedA=" + empsNamedA + "}";
    }
}
