package com.obvalin.bo;

import com.obvalin.util.PageInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Class and List are used raw throughout, so the raw-type warnings are silenced for the whole
 * interface.
 */
@SuppressWarnings({ "rawtypes", "unused" })
public interface BaseBO {

	public JdbcTemplate getJdbcTemplate();

	public void setEntity(File file, String string);

	public Class getTabCls(String currentTable);

	public Field getField(Class tabCls, String currentColumn);
	public Field getField(String xmlPath, String columnName);

	public void update(Object obj);

	public void delete(Object obj);
	public void delete(String tableName, String tabKey);
	// A primitive int or an Integer id binds here, while a String id binds to the next overload.
	public void delete(Class tabCls, int id);
	public void delete(Class tabCls, String id);
	public void delete(Class tabCls, String pk, int id);
	public void delete(Class tabCls, String pk, String id);
	public void delete(Class tabCls, String[] pks, String[] ids);

	public Object find(Object obj);
	// The first argument's static type picks between this and the String overload below, so a bare
	// null there matches both and will not compile.
	public Object find(Class type, Object id);
	public Object find(String entity, Object id);
	// Class-keyed overloads return a single Object, while the String-keyed ones of the same shape
	// return Object[], so the first argument's static type also decides the result type.
	public Object find(Class tabCls, String fkey, Object key);
	public Object[] find(String fkTab, String fkAtt, Object id);
	public Object[] find(String entity, String colName, String fkOp, Object pkId);
	public Object find(Class tabCls, String fkey, Object key, String sort);
	// When all four arguments are typed as String, this and the fkOp overload above both apply and
	// the call is ambiguous. Cast the value argument to Object to pick one.
	public Object[] find(String fkTab, String fkAtt, Object id, String sort);
	public Object[] find(String entity, String colName, String fkOp, Object pkId, String sort);
	public Object find(Class tabCls, String[] keys, Object[] keyV);
	public Object[] find(String fkTab, String[] keys, Object[] ids);
	public Object[] find(String fkTab, String fkAtt, String[] keys, Object[] ids);
	public Object find(Class tabCls, String[] keys, Object[] keyV,String[] sorts);
	public Object[] find(String fkTab, String[] keys, Object[] ids,String[] sorts);
	public Object[] find(String fkTab, String fkAtt, String[] keys, Object[] ids,String[] sorts);

	public List finds(Class tabCls);
	public List finds(String tableName);
	public List finds(Class tabCls, String fkey, Object key);
	public List finds(String fkTab, String fkAtt, Object id);
	public List finds(Class tabCls, String fkey, String fkOp, Object key);
	public List finds(String fkTab, String fkAtt, String fkOp, Object id);
	// The same ambiguity arises with the fkOp overload when key and sort are both String, and
	// likewise for the colName variants below.
	public List finds(Class tabCls, String fkey, Object key, String sort);
	public List finds(String fkTab, String fkAtt, Object id, String sort);
	public List finds(Class tabCls, String fkey, Object key, String sort, String colName);
	public List finds(String fkTab, String fkAtt, Object id, String sort, String colName);
	public List finds(Class tabCls, String fkey, String fkOp, Object key, String colName);
	public List finds(String fkTab, String fkAtt, String fkOp, Object id, String colName);
	public List finds(Class tabCls, String fkey, String fkOp, Object key, String sort, String colName);
	public List finds(String fkTab, String fkAtt, String fkOp, Object id, String sort, String colName);
	public List finds(Class tabCls, String[] keys, Object[] ids);
	public List finds(String fkTab, String[] keys, Object[] ids);
	public List finds(Class tabCls, String[] keys, Object[] ids, String sort);
	public List finds(String fkTab, String[] keys, Object[] ids, String sort);
	public List finds(Class tabCls, String fkey, String[] keys, Object[] ids);
	public List finds(String fkTab, String fkAtt, String[] keys, Object[] ids);
	public List finds(Class tabCls, String fkey, String[] keys, Object[] ids, String colName);
	public List finds(String fkTab, String fkAtt, String[] keys, Object[] ids, String colName);
	public List finds(Class tabCls, String[] keys, Object[] ids, String[] sorts);
	public List finds(String fkTab, String[] keys, Object[] ids, String[] sorts);
	public List finds(Class tabCls, String[] keys, Object[] ids, String[] sorts, String colName);
	public List finds(String fkTab, String[] keys, Object[] ids, String[] sorts, String colName);
	public List finds(Class tabCls, String fkey, String[] keys, Object[] ids, String[] sorts);
	public List finds(String fkTab, String fkAtt, String[] keys, Object[] ids, String[] sorts);
	public List finds(Class tabCls, String fkey, String[] keys, Object[] ids, String[] sorts, String colName);
	public List finds(String fkTab, String fkAtt, String[] keys, Object[] ids, String[] sorts, String colName);
	public List finds(Class tabCls, String fkey, String fkOp, String[] keys, Object[] ids, String[] sorts, String colName);

	public List finds(final String tableName, final Object[] args, final PageInfo pageInfo, int pageSize);

	public boolean isExist(Object obj,String idName);
	public boolean isExist(Object obj,String[] idName);

	public void execute(String sql);

	public void log(String log);

}
