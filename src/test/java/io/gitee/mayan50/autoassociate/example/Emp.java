/*
 * Employee entity of the example: id, name and deptId are table columns, and dept and deptBySql
 * are absent from the table and filled by association. dept matches this row's dept_id against
 * Dept's id column; deptBySql runs its own query with "a:dept_id" bound to the single placeholder.
 * The tests expect both fields to hold the same department, and both stay null for the employee
 * whose dept_id matches no department.
 */
package io.gitee.mayan50.autoassociate.example;

import com.baomidou.mybatisplus.annotation.TableField;

import io.gitee.mayan50.autoassociate.annotation.OneToOne;

/**
 * 员工
 */
public class Emp {
    private Long id;
    private String name;
    /**
     * Holds the dept_id column that both association fields read.
     */
    private Long deptId;
    /**
     * 一对一：所在部门
     */
    @TableField(exist = false)
    @OneToOne(column = "dept_id", associateColumn = "id")
    private Dept dept;
    /**
     * 自定义sql：所在部门
     */
    @TableField(exist = false)
    @OneToOne(sql = "select * from dept where id = ?", condition = "a:dept_id")
    private Dept deptBySql;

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

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Dept getDept() {
        return dept;
    }

    public void setDept(Dept dept) {
        this.dept = dept;
    }

    public Dept getDeptBySql() {
        return deptBySql;
    }

    public void setDeptBySql(Dept deptBySql) {
        this.deptBySql = deptBySql;
    }

    @Override
    public String toString() {
        // Prints both association fields, so output shows which of them a given mapper call
        // filled.
        return "Emp{id=" + id + ", name=" + name + ", deptId=" + deptId + ", dept=" + dept + ", deptBySql=" + deptBySql + "}";
    }
}
