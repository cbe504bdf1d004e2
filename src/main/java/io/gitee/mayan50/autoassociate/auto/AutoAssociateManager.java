/*
 * Fills relation fields on entities returned by MyBatis-Plus mappers, driven by the OneToOne and
 * OneToMany annotations on entity fields. For each annotated field it either runs the annotation's
 * custom SQL through DBUtils, or resolves a BaseMapper for the related type and passes the owner's
 * column value to the AssociateFieldEntity or AssociateFieldList helpers, which set the field. A
 * single entity is handled field by field in associateEntity. A collection is handled in two
 * passes: fillFieldValue gathers column values by element index, then associateList sets each
 * element's fields using the same index. Mappers come from a SqlSession obtained from the injected
 * ObjectFactory on each lookup.
 */
package io.gitee.mayan50.autoassociate.auto;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import io.gitee.mayan50.autoassociate.annotation.AutoAssociate;
import io.gitee.mayan50.autoassociate.annotation.OneToMany;
import io.gitee.mayan50.autoassociate.annotation.OneToOne;
import io.gitee.mayan50.autoassociate.util.DBUtils;
import io.gitee.mayan50.autoassociate.util.StrUtils;
import io.gitee.mayan50.autoassociate.value.AssociateFieldEntity;
import io.gitee.mayan50.autoassociate.value.AssociateFieldList;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 自动关联处理类
 */
public class AutoAssociateManager {
    /**
     * SqlSession工厂
     */
    @Autowired
    protected ObjectFactory<SqlSession> factory;

    /**
     * Optional bean. Only the custom-SQL paths in associateList and associateEntity need it, so a
     * missing bean fails only when an annotation with a non-blank sql is reached.
     */
    @Autowired(required = false)
    protected DBUtils dbUtils;

    /**
     * Fails fast with a RuntimeException when no DBUtils bean was injected, instead of letting a
     * null reach the SQL call.
     */
    public DBUtils getDbUtils() {
        if (dbUtils == null) {
            throw new RuntimeException("DBUtils Bean is not injected, please configure DBUtils Bean.");
        }
        return dbUtils;
    }

    /**
     * 是否基础包扫描
     */
    private boolean baseEnable;

    /**
     * 实体类所在包路径
     * 不为空时包含该路径的类才视为实体类
     */
    protected final List<String> entityPackages;

    /**
     * An empty package list makes isEntity accept every non-null class name.
     */
    public AutoAssociateManager() {
        this(true, new ArrayList<>());
    }

    public AutoAssociateManager(String... entityPackages) {
        this(true, Arrays.asList(entityPackages));
    }

    public AutoAssociateManager(boolean baseEnable, String... entityPackages) {
        this(baseEnable, Arrays.asList(entityPackages));
    }

    public AutoAssociateManager(List<String> entityPackages) {
        this(true, entityPackages);
    }

    /**
     * The list is kept as passed. The varargs constructors give an Arrays.asList view, which
     * cannot grow or shrink.
     */
    public AutoAssociateManager(boolean baseEnable, List<String> entityPackages) {
        this.baseEnable = baseEnable;
        this.entityPackages = entityPackages;
    }

    public boolean isBaseEnable() {
        return baseEnable;
    }

    /**
     * 是否实体类
     *
     * @param className 类类型
     * @return boolean
     */
    public boolean isEntity(String className) {
        if (className == null) {
            return false;
        }
        // A null or empty package list turns the filter off, so every class name counts as an
        // entity.
        if (entityPackages == null || entityPackages.isEmpty()) {
            return true;
        }
        // Substring match, not prefix: with packages ["demo.entity"], the name
        // "com.demo.entity.User" is accepted because it contains the text anywhere.
        return entityPackages.stream().anyMatch(className::contains);
    }

    /**
     * 获取字段的泛型
     *
     * @param field 字段
     * @return {@link Type}
     */
    public Type getFieldGenericType(Field field) {
        // The field must be declared with type arguments, e.g. List<Order> yields Order. A raw
        // List field is not a ParameterizedType, so the cast throws ClassCastException.
        ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
        Type[] argumentsTypes = parameterizedType.getActualTypeArguments();
        if (argumentsTypes.length == 0) {
            return null;
        }
        return argumentsTypes[0];
    }

    /**
     * 获取类的泛型
     *
     * @param clazz clazz
     * @return {@link Type}
     */
    public Type getClassGenericType(Class<?> clazz) {
        // Only the first directly implemented interface is inspected, so a mapper must list its
        // BaseMapper<Entity> interface first. A class implementing no interface, or whose first
        // interface has no type arguments, yields null.
        Type[] types = clazz.getGenericInterfaces();
        if (types.length == 0 || !(types[0] instanceof ParameterizedType)) {
            return null;
        }
        // Only the first argument of the first interface is used, e.g. interface UserMapper
        // extends BaseMapper<User> yields User.
        ParameterizedType parameterizedType = (ParameterizedType) types[0];
        Type[] argumentsTypes = parameterizedType.getActualTypeArguments();
        if (argumentsTypes.length == 0) {
            return null;
        }
        return argumentsTypes[0];
    }

    /**
     * 获取与类相关联的Mapper
     * 取第一个继承接口的泛型为该实体类的Mapper
     *
     * @param entityClass 实体类
     * @return {@link Class<?>}
     */
    public Class<?> getMapper(Class<?> entityClass) {
        // Scans every mapper registered in the MyBatis configuration and returns the first whose
        // getClassGenericType result is the same Class object as entityClass. Returns null when
        // none matches. When several mappers share an entity, the winner depends on registry
        // iteration order, which is why the annotations allow mapperEntity to be set.
        SqlSession sqlSession = factory.getObject();
        for (Class<?> mapperClass : sqlSession.getConfiguration().getMapperRegistry().getMappers()) {
            if (this.getClassGenericType(mapperClass) == entityClass) {
                return mapperClass;
            }
        }
        return null;
    }

    /**
     * 获取实体类属性
     *
     * @return {@link Field[]}
     */
    public Field[] getField(Class<?> entityClass) {
        // Collects the class's own declared fields followed by those of its direct superclass
        // only. Fields of grandparent classes are not seen. For a class with no explicit parent,
        // the superclass is Object, which adds nothing.
        Class<?> superClass = entityClass.getSuperclass();
        if (superClass != null) {
            Stream<Field> entityStream = Stream.of(entityClass.getDeclaredFields());
            Stream<Field> superClassStream = Stream.of(superClass.getDeclaredFields());
            return Stream.concat(entityStream, superClassStream).toArray(Field[]::new);
        }
        return entityClass.getDeclaredFields();
    }

    /**
     * 判断数据类型是否集合类型
     *
     * @param clazz 类类型
     * @return {@link Boolean}
     */
    public boolean isCollection(Class<?> clazz) {
        // Exact class identity, not assignability: a field typed Collection, Queue or
        // LinkedHashSet returns false, so a OneToMany on it is rejected as not one-to-many.
        return clazz == List.class ||
                clazz == ArrayList.class ||
                clazz == LinkedList.class ||
                clazz == Set.class ||
                clazz == HashSet.class ||
                clazz == TreeSet.class;
    }

    /**
     * 获取属性对象
     *
     * @return {@link Field}
     */
    protected Field getColumnField(Class<?> entityClass, String column) throws NoSuchFieldException {
        // The name is converted with lineToHump before lookup, and only fields declared on
        // entityClass itself are found. A missing name throws NoSuchFieldException rather than
        // returning null.
        return entityClass.getDeclaredField(StrUtils.lineToHump(column));
    }

    /**
     * Resolves the mapper proxy for a relation: an explicit mapperEntity wins, otherwise the
     * registry is scanned by entity type. The unchecked cast trusts that the class is a
     * BaseMapper.
     */
    @SuppressWarnings("unchecked")
    public <E> BaseMapper<E> getByClassMapper(Class<?> defMapperClass, Class<?> columnClass) {
        Class<?> mapperClass;
        // void.class is the annotations' default for mapperEntity, meaning that no mapper was
        // named.
        if (defMapperClass != void.class) {
            mapperClass = defMapperClass;
        } else {
            mapperClass = this.getMapper(columnClass);
        }
        if (mapperClass == null) {
            throw new RuntimeException("Unable to find the corresponding Mapper");
        }
        return (BaseMapper<E>) factory.getObject().getMapper(mapperClass);
    }

    /**
     * 处理关联条件
     * 以a:开头的条件取实体类中对应字段的值，其余原样返回
     *
     * @param condition 条件
     * @param entity    实体类
     * @return {@code String[]}
     */
    public <E> String[] dealWithCondition(String[] condition, Class<?> classType, E entity)
            throws NoSuchFieldException, IllegalAccessException {
        // Null, not an empty array, is returned when there are no conditions. That null is passed
        // straight on to the DBUtils query methods.
        if (condition == null || condition.length == 0) {
            return null;
        }
        String[] values = new String[condition.length];
        int i = 0;
        // Example: condition {"a:x", "1"}, where the field named by lineToHump("x") holds 7, gives
        // {"7", "1"}.
        for (String s : condition) {
            // The text after "a:" names a field declared on classType. Its value is stringified,
            // and a null field stays null (SQL NULL). Output positions match the input positions.
            if (s.startsWith("a:")) {
                Field field = classType.getDeclaredField(StrUtils.lineToHump(s.substring(2)));
                field.setAccessible(true);
                values[i++] = Objects.toString(field.get(entity), null);
            } else {
                values[i++] = s;
            }
        }
        return values;
    }

    /**
     * 设置是否排除字段
     *
     * @param set       集合
     * @param fieldName 字段名称
     * @return boolean
     */
    private boolean setExclude(Set<String> set, String fieldName) {
        if (set == null || set.isEmpty()) {
            return false;
        }
        return set.contains(fieldName);
    }

    /**
     * 排除集
     * 如无需要排除的字段，直接返回空set实例
     */
    private Set<String> excludeSet(AutoAssociate autoAssociate) {
        // The annotation's default excludeFiled is {""}, which yields a set holding the empty
        // string. No field has that name, so nothing is excluded. A new set is built on every
        // call.
        if (autoAssociate == null || autoAssociate.excludeFiled() == null || autoAssociate.excludeFiled().length == 0) {
            return new HashSet<>();
        }
        return new HashSet<>(Arrays.asList(autoAssociate.excludeFiled()));
    }

    /**
     * 处理OneToMany数据
     *
     * @return {@link BaseMapper<E>}
     */
    private <E> BaseMapper<E> getOneToManyBaseMapper(OneToMany oneToMany, Field field) {
        // The related entity type is the collection's first type argument, e.g. List<Order>
        // resolves the mapper for Order.
        if (isCollection(field.getType())) {
            return this.getByClassMapper(oneToMany.mapperEntity(), (Class<?>) this.getFieldGenericType(field));
        }
        throw new RuntimeException("Not a one-to-many relationship");
    }

    /**
     * 处理OneToOne数据
     *
     * @return {@link BaseMapper<E>}
     */
    private <E> BaseMapper<E> getOneToOneBaseMapper(OneToOne oneToOne, Field field) {
        // A OneToOne field must not have one of the collection types that isCollection recognises.
        // The mapper is resolved from the field's own declared type.
        if (isCollection(field.getType())) {
            throw new RuntimeException("Not a one-to-one relationship");
        }
        return this.getByClassMapper(oneToOne.mapperEntity(), field.getType());
    }

    /**
     * 获得基础性映射器
     *
     * @param list          名单
     * @param autoAssociate 自动关联注释
     * @return {@link Map<String,BaseMapper<E>>}
     */
    private <T, E> Map<String, BaseMapper<E>> getListBaseMapper(Collection<T> list, AutoAssociate autoAssociate,
                                                                boolean isOneToMany) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        Set<String> excludeSet = excludeSet(autoAssociate);
        // 以第一个元素的类型作为集合中实体的类型
        Class<?> entityClass = list.iterator().next().getClass();
        Map<String, BaseMapper<E>> fieldMapperMap = new HashMap<>();
        for (Field field : getField(entityClass)) {
            // 是否排除该字段
            if (excludeSet.contains(field.getName())) {
                continue;
            }
            if (isOneToMany) {
                OneToMany oneToMany = field.getAnnotation(OneToMany.class);
                if (oneToMany != null) {
                    if (isCollection(field.getType())) {
                        fieldMapperMap.put(field.getName(),
                                this.getByClassMapper(oneToMany.mapperEntity(), (Class<?>) this.getFieldGenericType(field)));
                    } else {
                        throw new RuntimeException("Not a one-to-many relationship");
                    }
                }
            } else {
                OneToOne oneToOne = field.getAnnotation(OneToOne.class);
                if (oneToOne != null) {
                    if (isCollection(field.getType())) {
                        throw new RuntimeException("Not a one-to-one relationship");
                    }
                    fieldMapperMap.put(field.getName(), this.getByClassMapper(oneToOne.mapperEntity(), field.getType()));
                }
            }
        }
        return fieldMapperMap;
    }

    /**
     * 获取字段值Map
     *
     * @param list          名单
     * @param autoAssociate 自动关联注释
     * @return {@link Map}
     */
    private <T, E> Map<String, AssociateFieldList<E>> getFieldListMap(Collection<T> list, AutoAssociate autoAssociate) {
        // Builds one AssociateFieldList per annotated field, keyed by field name, so each mapper
        // is resolved once for the whole collection rather than once per element.
        if (list == null || list.isEmpty()) {
            return null;
        }
        Set<String> excludeSet = excludeSet(autoAssociate);
        // 以第一个非空元素的类型作为集合中实体的类型
        Class<?> entityClass = list.stream().filter(Objects::nonNull).findFirst().orElseThrow().getClass();
        Map<String, AssociateFieldList<E>> fieldListMap = new HashMap<>();
        for (Field field : getField(entityClass)) {
            // 是否排除该字段
            if (excludeSet.contains(field.getName())) {
                continue;
            }
            OneToMany oneToMany = field.getAnnotation(OneToMany.class);
            if (oneToMany != null) {
                fieldListMap.put(field.getName(),
                        new AssociateFieldList<>(oneToMany, this.getOneToManyBaseMapper(oneToMany, field)));
            }
            // Checked after OneToMany, so a field carrying both annotations ends up with the
            // OneToOne entry, because put replaces the earlier value.
            OneToOne oneToOne = field.getAnnotation(OneToOne.class);
            if (oneToOne != null) {
                fieldListMap.put(field.getName(),
                        new AssociateFieldList<>(oneToOne, this.getOneToOneBaseMapper(oneToOne, field)));
            }
        }
        return fieldListMap;
    }

    /**
     * 填充字段值
     *
     * @param list          名单
     * @param fieldListMap  字段值Map
     */
    private <T, E> void fillFieldValue(Collection<T> list, Map<String, AssociateFieldList<E>> fieldListMap) {
        // First pass of associateList: records each element's column value, tagged with that
        // element's index, in every AssociateFieldList that has no custom SQL.
        Class<?> entityClass = list.stream().filter(Objects::nonNull).findFirst().orElseThrow().getClass();
        // Null elements are skipped before the increment, so index counts only non-null elements.
        // associateList counts the same way, so each element gets the same index in both passes.
        int index = 0;
        for (T t : list) {
            if (t == null) {
                continue;
            }
            for (Map.Entry<String, AssociateFieldList<E>> entry : fieldListMap.entrySet()) {
                AssociateFieldList<E> fieldValue = entry.getValue();
                // Custom-SQL relations take no column values. They are queried per element in
                // associateList.
                if (StrUtils.isNotBlock(fieldValue.sql())) {
                    continue;
                }
                String column = fieldValue.column();
                try {
                    Field columnField = null;
                    if (StrUtils.isNotBlock(column)) {
                        // The column is looked up on the first non-null element's class, so every
                        // element is assumed to be of that type.
                        columnField = this.getColumnField(entityClass, column);
                        if (columnField == null) {
                            throw new RuntimeException("Please check if column is empty or misspelled.");
                        }
                        columnField.setAccessible(true);// 打开访问权限
                        // E.g. element 0 with column value 5, then element 1 with 8, leads to
                        // put(5, 0) and put(8, 1).
                        fieldValue.put(columnField.get(t), index);
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // Reflection failures are printed and skipped, so the remaining fields and
                    // elements are still processed.
                    e.printStackTrace();
                }
            }
            index++;
        }
    }

    /**
     * 对字段进行关联
     *
     * @param list 名单
     */
    public <T, E> void associateList(Collection<T> list, AutoAssociate autoAssociate) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // fillFieldValue must finish for every element before any setField call below, so each
        // AssociateFieldList has already received all column values when fields are set by index.
        Map<String, AssociateFieldList<E>> fieldListMap = this.getFieldListMap(list, autoAssociate);
        this.fillFieldValue(list, fieldListMap);
        // 以第一个非空元素的类型作为集合中实体的类型
        Class<?> entityClass = list.stream().filter(Objects::nonNull).findFirst().orElseThrow().getClass();
        int index = 0;
        for (T t : list) {
            if (t == null) {
                continue;
            }
            for (Map.Entry<String, AssociateFieldList<E>> entry : fieldListMap.entrySet()) {
                AssociateFieldList<E> fieldValue = entry.getValue();
                try {
                    // The relation field is looked up by the map key on the element's own runtime
                    // class, then opened so that private fields can be written.
                    Field field = t.getClass().getDeclaredField(entry.getKey());
                    field.setAccessible(true);// 打开访问权限
                    String sql = fieldValue.sql();
                    // With custom SQL, one query runs per element and per field, with
                    // a:-conditions read from that element. OneToOne fields take a single row
                    // typed as the field, and others a list typed as the collection's first type
                    // argument.
                    if (StrUtils.isNotBlock(sql)) {
                        field.set(t,
                                fieldValue.isOneToOne()
                                        ? this.getDbUtils().executeQuerySqlOne(sql, field.getType(),
                                        this.dealWithCondition(fieldValue.condition(), entityClass, t))
                                        : this.getDbUtils().executeQuerySql(sql, (Class<?>) this.getFieldGenericType(field),
                                        this.dealWithCondition(fieldValue.condition(), entityClass, t)));
                    } else {
                        // Without SQL, the AssociateFieldList sets the field for this element,
                        // selected by the index that matches the one used in fillFieldValue.
                        fieldValue.setField(t, field, index);
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // Failures on one field are printed and the loop continues with the next field
                    // and element.
                    e.printStackTrace();
                }
            }
            index++;
        }
    }

    /**
     * 对持久层对象的需要关联的字段赋值
     *
     * @param entity 实体类
     */
    public <T, E> void associateEntity(T entity, AutoAssociate autoAssociate) {
        // The entity must be non-null, since getClass below would throw NullPointerException.
        Set<String> excludeSet = excludeSet(autoAssociate);
        Class<?> entityClass = entity.getClass();
        for (Field field : this.getField(entityClass)) {
            // 是否排除该字段
            if (excludeSet.contains(field.getName())) {
                continue;
            }
            // If a field carries both annotations, the OneToOne assignment below replaces the
            // OneToMany one.
            AssociateFieldEntity<E> fieldEntity = null;
            OneToMany oneToMany = field.getAnnotation(OneToMany.class);
            if (oneToMany != null) {
                fieldEntity = new AssociateFieldEntity<>(oneToMany, this.getOneToManyBaseMapper(oneToMany, field));
            }
            OneToOne oneToOne = field.getAnnotation(OneToOne.class);
            if (oneToOne != null) {
                fieldEntity = new AssociateFieldEntity<>(oneToOne, this.getOneToOneBaseMapper(oneToOne, field));
            }
            // Fields without either annotation are left untouched.
            if (fieldEntity == null) {
                continue;
            }
            // Access must be opened before field.set below, since annotated fields are usually
            // private. Only annotated fields are opened: a JDK class such as Long cannot be.
            field.setAccessible(true);// 打开访问权限
            String sql = fieldEntity.sql();
            try {
                // Custom SQL takes priority: the query result is written directly, and continue
                // skips the column path entirely.
                if (StrUtils.isNotBlock(sql)) {
                    field.set(entity,
                            fieldEntity.isOneToOne()
                                    ? this.getDbUtils().executeQuerySqlOne(sql, field.getType(),
                                    this.dealWithCondition(fieldEntity.condition(), entityClass, entity))
                                    : this.getDbUtils().executeQuerySql(sql, (Class<?>) this.getFieldGenericType(field),
                                    this.dealWithCondition(fieldEntity.condition(), entityClass, entity)));
                    continue;
                }
                Field columnField = null;
                // Without SQL a column is required. It is looked up only among fields declared on
                // the entity's own class, after the name passes through lineToHump.
                if (StrUtils.isNotBlock(fieldEntity.column())) {
                    columnField = this.getColumnField(entityClass, fieldEntity.column());
                    columnField.setAccessible(true);// 打开访问权限
                }
                // This RuntimeException is not among the caught types, so a blank column with no
                // SQL aborts the whole call.
                if (columnField == null) {
                    throw new RuntimeException("Please check if column is empty or misspelled.");
                }
                // The owner's column value is handed to the helper, and then the helper sets the
                // relation field on the entity.
                fieldEntity.setValue(columnField.get(entity)).setField(entity, field);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                // Reflection failures on one field are printed and the remaining fields are still
                // processed.
                e.printStackTrace();
            }
        }
    }

    /**
     * 自动关联
     *
     * @param entity 实体类
     * @return 实体类
     */
    public <T> T autoAssociate(T entity, AutoAssociate autoAssociate) {
        // The entity is modified in place, and the same instance is returned so the call can be
        // chained.
        this.associateEntity(entity, autoAssociate);
        return entity;
    }

    /**
     * 自动关联
     *
     * @param list 名单
     * @return {@link Collection<T>}
     */
    public <T> Collection<T> autoAssociate(Collection<T> list, AutoAssociate autoAssociate) {
        // The collection's elements are modified in place, and the same collection instance is
        // returned.
        this.associateList(list, autoAssociate);
        return list;
    }

    /**
     * 自动关联，依据对象是否为集合
     *
     * @param obj 实体类或集合
     * @return 传入的对象
     */
    @SuppressWarnings("unchecked")
    public Object autoAssociateObj(Object obj, AutoAssociate autoAssociate) {
        // Any Collection takes the list path. Everything else, including arrays and maps, is
        // treated as one entity. A null obj is not a Collection, so it reaches associateEntity,
        // which requires a non-null entity.
        return obj instanceof Collection ? autoAssociate((Collection<Object>) obj, autoAssociate)
                : autoAssociate(obj, autoAssociate);
    }
}
