package io.gitee.mayan50.autoassociate.util;

/**
 * 字符串工具类
 */
public class StrUtils {

    /**
     * 字符串是否不为空白
     *
     * @param str 字符串
     * @return 不为null且含有非空白字符时返回true
     */
    public static boolean isNotBlock(String str) {
        return str != null && !str.isBlank();
    }

    /**
     * 下划线格式的列名转为驼峰格式的字段名，如 dept_id 转为 deptId，其余字符保持不变
     *
     * @param str 列名
     * @return 字段名
     */
    public static String lineToHump(String str) {
        StringBuilder builder = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '_' && i + 1 < str.length()) {
                builder.append(Character.toUpperCase(str.charAt(++i)));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
