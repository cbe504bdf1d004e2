package io.gitee.mayan50.autoassociate.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import io.gitee.mayan50.autoassociate.annotation.AutoAssociate;

import java.util.List;

import org.apache.ibatis.annotations.Select;

/**
 * 部门Mapper
 */
public interface DeptMapper extends BaseMapper<Dept> {

    /**
     * 全部部门，结果自动关联
     */
    @AutoAssociate
    @Select("select * from dept")
    List<Dept> listAll();
}
