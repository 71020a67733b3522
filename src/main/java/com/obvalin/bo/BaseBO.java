/*
 * Declares a data-access contract built on Spring's JdbcTemplate. It maps a table name to a Class
 * and reaches columns as reflected Fields. Update, delete, single-result find and list finds
 * address a table either by Class or by String name. Overloads add a column, a comparison
 * operator, ordering or multi-key arrays onto the same base lookups. A paged SQL-string finds,
 * execute and log complete it. The compiler picks an overload only from static argument types, so
 * the same values typed differently can reach another method or return type.
 */
package com.obvalin.bo;

import com.obvalin.util.PageInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The rawtypes suppression covers the unparameterized Class and List in these signatures, so
 * callers of any finds overload receive a raw List and must cast its elements themselves.
 */
@SuppressWarnings({ "rawtypes", "unused" })
public interface BaseBO {

	public JdbcTemplate getJdbcTemplate();

	public void setEntity(File file, String prefix);

	// The raw Class returned here can be passed straight to the Class-taking delete, find and
	// finds overloads below.
	public Class getTabCls(String currentTable);

	public Field getField(Class tabCls, String currentColumn);
	// Passing null as the first argument matches both getField overloads, because Class and String
	// are unrelated, and so fails to compile without a cast.
	public Field getField(String table, String fieldName);

	public void update(Object obj);

	public void delete(Object obj);
	public void delete(String tableName, String tabKey);
	// The static type of the id picks between the int and String overloads at compile time, so a
	// numeric id held in a String goes to the String overload.
	public void delete(Class tabCls, int id);
	public void delete(Class tabCls, String id);
	public void delete(Class tabCls, String pk, int id);
	public void delete(Class tabCls, String pk, String id);
	public void delete(Class tabCls, String[] pks, String[] ids);

	public Object find(Object obj);
	public Object find(Class type, Object id);
	public Object find(String entity, Object id);
	public Object find(Class tabCls, String fkey, Object key);
	// Unlike the Class overload of the same shape above, naming the table by String here returns
	// Object[] instead of one Object, so switching a caller from Class to String changes the
	// result type it handles.
	public Object[] find(String fkTab, String fkAtt, Object id);
	public Object[] find(String entity, String colName, String field, Object pkId);
	public Object find(Class tabCls, String fkey, Object key, String op);
	// When all four arguments are typed as String, this and the colName overload above both apply and
	// the call is ambiguous. Cast the value argument to Object to pick one.
	public Object[] find(String fkTab, String fkAtt, Object id, String op);
	public Object[] find(String entity, String colName, String field, Object pkId, String op);
	public Object find(Class tabCls, String[] keys, Object[] keyV);
	public Object[] find(String fkTab, String[] keys, Object[] ids);
	public Object[] find(String fkTab, String fkAtt, String[] keys, Object[] ids);
	public Object find(Class tabCls, String[] keys, Object[] keyV,String[] ops);
	public Object[] find(String fkTab, String[] keys, Object[] ids,String[] ops);
	public Object[] find(String fkTab, String fkAtt, String[] keys, Object[] ids,String[] ops);

	// A call such as finds(null) matches both single-argument overloads and needs a cast to
	// compile.
	public List finds(Class tabCls);
	public List finds(String tableName);
	public List finds(Class tabCls, String fkey, Object key);
	public List finds(String fkTab, String fkAtt, Object id);
	public List finds(Class tabCls, String fkey, String field, Object key);
	public List finds(String fkTab, String fkAtt, String field, Object id);
	// The same ambiguity arises with the field overload when key and op are both String, and
	// likewise for the orderBy variants below.
	public List finds(Class tabCls, String fkey, Object key, String op);
	public List finds(String fkTab, String fkAtt, Object id, String op);
	public List finds(Class tabCls, String fkey, Object key, String op, String orderBy);
	public List finds(String fkTab, String fkAtt, Object id, String op, String orderBy);
	public List finds(Class tabCls, String fkey, String field, Object key, String op);
	public List finds(String fkTab, String fkAtt, String field, Object id, String op);
	public List finds(Class tabCls, String fkey, String field, Object key, String op, String orderBy);
	public List finds(String fkTab, String fkAtt, String field, Object id, String op, String orderBy);
	// Nothing in these array signatures ties the lengths of keys, ids and ops together; passing
	// null for both arrays also matches the single-column overload of the same table type, making
	// the call ambiguous.
	public List finds(Class tabCls, String[] keys, Object[] ids);
	public List finds(String fkTab, String[] keys, Object[] ids);
	public List finds(Class tabCls, String[] keys, Object[] ids, String sort);
	public List finds(String fkTab, String[] keys, Object[] ids, String sort);
	public List finds(Class tabCls, String fkey, String[] keys, Object[] ids);
	public List finds(String fkTab, String fkAtt, String[] keys, Object[] ids);
	public List finds(Class tabCls, String fkey, String[] keys, Object[] ids, String orderBy);
	public List finds(String fkTab, String fkAtt, String[] keys, Object[] ids, String orderBy);
	public List finds(Class tabCls, String[] keys, Object[] ids, String[] ops);
	public List finds(String fkTab, String[] keys, Object[] ids, String[] ops);
	public List finds(Class tabCls, String[] keys, Object[] ids, String[] ops, String orderBy);
	public List finds(String fkTab, String[] keys, Object[] ids, String[] ops, String orderBy);
	public List finds(Class tabCls, String fkey, String[] keys, Object[] ids, String[] ops);
	public List finds(String fkTab, String fkAtt, String[] keys, Object[] ids, String[] ops);
	public List finds(Class tabCls, String fkey, String[] keys, Object[] ids, String[] ops, String orderBy);
	public List finds(String fkTab, String fkAtt, String[] keys, Object[] ids, String[] ops, String orderBy);
	// This is the only overload with tableAs and leftField, and it has no String-table twin.
	public List finds(Class tabCls, String tableAs, String leftField, String[] keys, Object[] ids, String[] ops, String orderBy);

	// The final modifiers bind neither callers nor implementations, since final on interface
	// method parameters is not part of the contract.
	public List finds(final String sql, final Object[] args, final PageInfo pageInfo, int fetchtype);

	// A null idName matches both isExist overloads and needs a cast to compile.
	public boolean isExist(Object obj,String idName);
	public boolean isExist(Object obj,String[] idName);

	// No method in this interface declares a checked exception, so failures can reach callers only
	// as unchecked exceptions the compiler will not make them handle.
	public void execute(String sql);

	public void log(String log);

}
