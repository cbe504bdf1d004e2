package io.gitee.mayan50.autoassociate.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import io.gitee.mayan50.autoassociate.annotation.AutoAssociate;

import java.util.List;

import org.apache.ibatis.annotations.Select;

/**
 * 员工Mapper
 */
public interface EmpMapper extends BaseMapper<Emp> {

    /**
     * 全部员工，结果自动关联
     */
    @AutoAssociate
    @Select("select * from emp")
    List<Emp> listAll();

    /**
     * 一名员工，只关联部门，不执行自定义sql
     */
    @AutoAssociate(excludeFiled = "deptBySql")
    @Select("select * from emp where id = #{id}")
    Emp getWithDeptOnly(Long id);
}
