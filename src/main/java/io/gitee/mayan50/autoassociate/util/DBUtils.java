package io.gitee.mayan50.autoassociate.util;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 自定义sql执行类
 * 执行关联注解中的sql，需由应用配置为Bean
 */
public class DBUtils {
    /**
     * 执行sql的JdbcTemplate
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * 构造入参使用
     *
     * @param dataSource 数据源
     */
    public DBUtils(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 执行查询sql，每行按同名属性（dept_id 对应 deptId）转为一个对象
     *
     * @param sql    sql语句
     * @param type   结果类型
     * @param params 按顺序绑定到?占位符的参数，可为null
     * @return 结果集合
     */
    public <T> List<T> executeQuerySql(String sql, Class<T> type, String[] params) {
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(type), (Object[]) params);
    }

    /**
     * 执行查询sql，返回第一行对应的对象
     *
     * @param sql    sql语句
     * @param type   结果类型
     * @param params 按顺序绑定到?占位符的参数，可为null
     * @return 第一行对应的对象，无结果时返回null
     */
    public <T> T executeQuerySqlOne(String sql, Class<T> type, String[] params) {
        List<T> list = executeQuerySql(sql, type, params);
        return list.isEmpty() ? null : list.get(0);
    }
}
