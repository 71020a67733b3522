/*
 * Maps entity classes to database tables and reads and writes them by reflection through a Spring
 * JdbcTemplate. setEntity scans compiled class files to fill the class and table registries, and
 * most other methods resolve a class or bare name through them, so the scan must run first.
 * Queries go through parseSql, which swaps the entity name after FROM for its "package.Class"
 * table and turns dotted foreign-key paths into nested sub-selects. Field lists and generated
 * INSERT and UPDATE text are cached per table. Deletes and executed statements are appended to a
 * daily log file.
 */
package com.obvalin.bo;

import com.obvalin.entity.Entity;
import com.obvalin.util.PageInfo;
import com.obvalin.util.SvrCtx;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * State is the registries filled by setEntity plus per-table caches keyed by the qualified table
 * name; the JdbcTemplate must be injected before any statement runs.
 */
public class BaseBOImpl implements BaseBO {

	private JdbcTemplate jdbcTemplate;

	/**
	 * Maps a package's last segment to a map from both "package.Class" and "Class" to the class;
	 * parseSql checks its keys to tell whether a dotted token starts with a known package.
	 */
	private Map tablesByPackage = new HashMap();
	/**
	 * Holds the same two keys for every scanned package, so a simple class name found in two
	 * packages points at whichever was scanned last.
	 */
	private Map classesByName = new HashMap();
	/**
	 * Maps a class to {last package segment, simple name}; tableName joins them, e.g.
	 * com.obvalin.entity.User gives "entity.User".
	 */
	private Map tableNameParts = new HashMap();
	/**
	 * fieldListCache and fieldMapCache are filled together by getFields and keyed by the qualified
	 * table name.
	 */
	private Map fieldListCache = new ConcurrentHashMap();
	private Map fieldMapCache = new ConcurrentHashMap();
	/**
	 * Statement text is built once per table on the first update call and reused afterwards, so it
	 * reflects the field list at that time.
	 */
	private Map insertSqlCache = new ConcurrentHashMap();
	private Map updateSqlCache = new ConcurrentHashMap();

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Recurses through a directory of compiled classes; prefix must occur in each .class path, and
	 * the path from it onward becomes the class name, e.g.
	 * ".../classes/com/obvalin/entity/User.class" with prefix "com" gives com.obvalin.entity.User.
	 * A class that fails to load is printed and skipped.
	 */
	public void setEntity(File file, String prefix) {
		if (file.isDirectory()) {
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				setEntity(files[i], prefix);
			}
		} else {
			// Backslashes are turned into slashes so Windows paths split the same way as Unix
			// paths.
			String filePath = file.getPath().replace("\\", "/");
			if (filePath.endsWith(".class")) {
				filePath = filePath.substring(filePath.indexOf(prefix));
				String className = filePath.replace("/", ".");
				className = className.substring(0, className.lastIndexOf("."));
				try {
					Class clazz = Class.forName(className);
					String name = clazz.getName();
					String tabName = name.substring(name.lastIndexOf(".") + 1);
					// startIndex is the first character of the last package segment, so
					// "com.obvalin.entity.User" yields packageName "entity" and tabName "User".
					int startIndex = name.substring(0, name.lastIndexOf("."))
							.lastIndexOf(".") + 1;
					int lastIndex = name.lastIndexOf(".");
					String packageName = name.substring(startIndex, lastIndex);

					tableNameParts.put(clazz, new String[]{packageName,
							tabName});
					// Registering under both keys lets callers pass either "entity.User" or just
					// "User".
					classesByName.put(packageName + "." + tabName, clazz);
					classesByName.put(tabName, clazz);

					Map map = (Map) tablesByPackage.get(packageName);
					if (map == null) {
						map = new HashMap();
						tablesByPackage.put(packageName, map);
					}
					map.put(packageName + "." + tabName, clazz);
					map.put(tabName, clazz);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null for a name setEntity never registered; tableName would then fail on the missing
	 * entry.
	 */
	public Class getTabCls(String name) {
		return (Class) classesByName.get(name);
	}

	/**
	 * The class must have been registered, otherwise the lookup returns null and indexing it
	 * throws.
	 */
	private String tableName(Class clazz) {
		String[] tabNames = (String[]) tableNameParts.get(clazz);
		return tabNames[0] + "." + tabNames[1];
	}

	private String tableName(String name) {
		return tableName(getTabCls(name));
	}

	/**
	 * Any reflection failure, including a missing method, returns null, so callers cannot tell a
	 * missing getter from a null value.
	 */
	private static Object invokeGetter(Object object, String methodName) {
		try {
			Class clazz = object.getClass();
			Method method = clazz.getMethod(methodName);
			return method.invoke(object);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The setter is chosen by the runtime class of value, so value must not be null; only Integer
	 * is widened to int (to match setId(int)), and when no matching setter exists the call quietly
	 * returns null.
	 */
	private static Object invokeSetter(Object object, String methodName,
			Object value) {
		Class cls = value.getClass();
		if (cls == Integer.class) {
			cls = Integer.TYPE;
		}
		try {
			Class clazz = object.getClass();
			Method method = clazz.getMethod(methodName, cls);
			return method.invoke(object, value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fills the caches on first use, then returns the named Field, or null for an unknown name.
	 */
	public Field getField(Class clazz, String fieldName) {
		String table = tableName(clazz);
		if (!fieldMapCache.containsKey(table)) {
			getFields(clazz);
		}
		Field field = (Field) ((Map) fieldMapCache.get(table)).get(fieldName);
		return field;
	}

	/**
	 * table may be "entity.User" or "User"; it is turned into the qualified cache key first.
	 */
	public Field getField(String table, String fieldName) {
		table = tableName(table);
		if (!fieldMapCache.containsKey(table)) {
			getFields(table);
		}
		Field field = (Field) ((Map) fieldMapCache.get(table)).get(fieldName);
		return field;
	}

	public List getFields(String table) {
		Class cls = getTabCls(table);
		return getFields(cls);
	}

	/**
	 * Walks from the class up through every superclass, putting subclass fields first in the list;
	 * static fields are included. When two levels declare the same name, the map keeps the
	 * superclass Field because it is put later.
	 */
	public List getFields(Class clazz) {
		String table = tableName(clazz);
		List list = (List) this.fieldListCache.get(table);
		if (list == null) {
			list = new ArrayList();
			Map map = new HashMap();
			while (clazz != null) {
				Field fields[] = clazz.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					map.put(field.getName(), field);
					list.add(field);
				}
				clazz = clazz.getSuperclass();
			}

			// getField checks fieldMapCache while this method checks fieldListCache, so both are
			// always stored together.
			this.fieldMapCache.put(table, map);
			this.fieldListCache.put(table, list);
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Entities that extend Entity take the direct call; others fall back to a reflective getId,
	 * and if that is missing the null result makes intValue throw. Across this class, an id of -1
	 * marks an entity that has not been saved yet.
	 */
	private int getId(Object entity) {
		try {
			return ((Entity) entity).getId();
		} catch (Exception e) {
			return ((Integer) invokeGetter(entity, "getId")).intValue();
		}
	}

	/**
	 * Uses the same fallback as getId, but a failing reflective setter is silently ignored.
	 */
	private void setId(Object entity, int id) {
		try {
			Entity tmp = (Entity) entity;
			tmp.setId(id);
		} catch (Exception e) {
			invokeSetter(entity, "setId", Integer.valueOf(id));
		}
	}

	private Date getCreateDate(Object entity) {
		try {
			Entity tmp = (Entity) entity;
			return tmp.getCreateDate();
		} catch (Exception e) {
			return (Date) invokeGetter(entity, "getCreateDate");
		}
	}

	private Date getLastModifyDate(Object entity) {
		try {
			Entity tmp = (Entity) entity;
			return tmp.getLastModifyDate();
		} catch (Exception e) {
			return (Date) invokeGetter(entity, "getLastModifyDate");
		}
	}

	/**
	 * table is the qualified name from parseSql; the class needs a public no-argument constructor,
	 * and any failure is rethrown unchecked.
	 */
	private Object newEntity(ResultSet rs, String table) {
		try {
			Class cls = getTabCls(table);
			return fillEntity(rs, cls.newInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * For each column, looks for a field named exactly like the column, then in lower case, first
	 * in the class and then in its direct superclass only; columns with no matching field are
	 * skipped. The setter name comes from the matched field name, e.g. column "NAME" matching
	 * field "name" gives setName.
	 */
	private Object fillEntity(ResultSet rs, Object o) {
		Class clazz = o.getClass();
		try {
			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			for (int i = 1; i <= cols; i++) {
				String colName = md.getColumnName(i);
				String lowercaseColName = colName.toLowerCase();
				String fieldName = colName;
				Field field = null;
				try {
					field = clazz.getDeclaredField(colName);
				} catch (Exception e) {
					try {
						field = clazz.getDeclaredField(lowercaseColName);
						fieldName = lowercaseColName;
					} catch (Exception e2) {
						Class superClass = clazz.getSuperclass();
						try {
							field = superClass.getDeclaredField(colName);
						} catch (Exception e3) {
							try {
								field = superClass.getDeclaredField(lowercaseColName);
								fieldName = lowercaseColName;
							} catch (Exception e4) {
								continue;
							}
						}
					}
				}

				Class fieldClass = field.getType();
				String setterName = "set" + fieldName.substring(0, 1).toUpperCase()
						+ fieldName.substring(1);
				try {
					Object val = null;
					// A field whose type directly extends Entity gets a new instance holding only
					// the id; getInt returns 0 for SQL NULL, so an id of 0 or less leaves the
					// field null.
					if (fieldClass.getSuperclass() == Entity.class) {
						int fkId = rs.getInt(i);
						if (fkId > 0) {
							Object fkObj = field.getType().newInstance();
							setId(fkObj, fkId);
							val = fkObj;
						}
					} else if (fieldClass.getSuperclass() == null) {
						// primitive field: use the matching ResultSet getter, e.g. getInt
						String className = fieldClass.getName();
						// Builds the getter name from the primitive type name, e.g. "double"
						// becomes getDouble, which is then called with the column index.
						String getterName = "get"
								+ className.substring(0, 1).toUpperCase()
								+ className.substring(1);
						Method getter = rs
								.getClass()
								.getMethod(
										getterName,
										new Class[]{Integer.TYPE});
						val = getter.invoke(rs, new Object[]{Integer.valueOf(i)});
					} else {
						// Other reference types take the driver's object as is, so the setter's
						// parameter type must accept the class the driver returns, otherwise
						// invoke fails and the row load aborts.
						val = rs.getObject(i);
					}

					Method setter = clazz.getMethod(setterName,
							new Class[]{fieldClass});
					setter.invoke(o, new Object[]{val});
				} catch (Exception ex) {
					System.out.println((new StringBuilder())
							.append(clazz.getName()).append(".")
							.append(setterName).append("(")
							.append(fieldClass.getName()).append(")").toString());
					ex.printStackTrace();
					throw new RuntimeException(ex);
				}
			}

			return o;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Converts one row to an array in column order, keeping nulls. Each Timestamp becomes a
	 * string: "yyyy-MM-dd" when its time is exactly 00:00:00, otherwise "yyyy-MM-dd HH:mm:ss",
	 * followed by a space and the weeks entry at Date.getDay (0 is Sunday). Any failure prints the
	 * error and returns null, which finds then adds as a row.
	 */
	private static Object[] rowToArray(ResultSet rs) {
		try {
			String weeks[] = {
					"\u65E5", "\u4E00", "\u4E8C", "\u4E09", "\u56DB",
					"\u4E94", "\u516D"
			};
			List list = new ArrayList();
			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			for (int i = 1; i <= cols; i++) {
				Object obj = rs.getObject(i);
				if (obj != null) {
					if (obj instanceof Timestamp) {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
						String hhmmss = sdf.format(obj);
						String format = (new StringBuilder())
								.append("yyyy-MM-dd")
								.append(hhmmss.equals("00:00:00") ? "" : " HH:mm:ss")
								.toString();
						Date date = (Date) obj;
						obj = (new StringBuilder())
								.append((new SimpleDateFormat(format)).format(obj))
								.append(" ").append(weeks[date.getDay()]).toString();
					}
				}
				list.add(obj);
			}

			return list.toArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the same Timestamp conversion as rowToArray but keys values by column name; null
	 * columns are left out rather than mapped to null, and columns with the same name overwrite
	 * each other.
	 */
	private static Map rowToMap(ResultSet rs) {
		try {
			String weeks[] = {
					"\u65E5", "\u4E00", "\u4E8C", "\u4E09", "\u56DB",
					"\u4E94", "\u516D"
			};
			Map map = new HashMap();
			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			for (int i = 1; i <= cols; i++) {
				Object obj = rs.getObject(i);
				if (obj != null) {
					if (obj instanceof Timestamp) {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
						String hhmmss = sdf.format(obj);
						String format = (new StringBuilder())
								.append("yyyy-MM-dd")
								.append(hhmmss.equals("00:00:00") ? "" : " HH:mm:ss")
								.toString();
						Date date = (Date) obj;
						obj = (new StringBuilder())
								.append((new SimpleDateFormat(format)).format(obj))
								.append(" ").append(weeks[date.getDay()]).toString();
					}
					map.put(md.getColumnName(i), obj);
				}
			}

			return map;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves the entity: it inserts when the id is -1 and otherwise updates by id. createDate is
	 * set to now only when missing, and lastModifyDate is refreshed on every call.
	 */
	public void update(Object entity) {
		if (getCreateDate(entity) == null) {
			Date date = new Date();
			try {
				Entity tmp = (Entity) entity;
				tmp.setCreateDate(date);
			} catch (Exception e) {
				invokeSetter(entity, "setCreateDate", date);
			}
		}
		// The format depends on the previous lastModifyDate: a value exactly at midnight selects
		// the date-only pattern, anything else (or no value) the full date-time pattern.
		SimpleDateFormat sdf;
		Date date = getLastModifyDate(entity);
		if (date == null) {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		} else {
			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
			String hhmmss = sdf2.format(date);
			String format = (new StringBuilder())
					.append("yyyy-MM-dd")
					.append(hhmmss.equals("00:00:00") ? "" : " HH:mm:ss")
					.toString();
			sdf = new SimpleDateFormat(format);
		}
		try {
			// Formatting and then parsing truncates now to the pattern, so the date-only pattern
			// stores midnight of the current day and the full pattern drops milliseconds.
			Date date2 = sdf.parse(sdf.format(new Date()));
			try {
				Entity tmp = (Entity) entity;
				tmp.setLastModifyDate(date2);
			} catch (Exception e) {
				invokeSetter(entity, "setLastModifyDate", date2);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Class clazz = entity.getClass();
		String table = tableName(clazz);
		// The SQL columns and the bound values are both built from this same ordered field list,
		// which keeps each placeholder aligned with its value.
		List fields = getFields(clazz);
		int id = getId(entity);
		String sql = "";
		if (id == -1) {
			sql = (String) insertSqlCache.get(table);
			if (sql == null) {
				StringBuffer sb = new StringBuffer("INSERT INTO ");
				sb.append(table).append(" (");
				StringBuffer values = new StringBuffer();
				boolean flag = false;
				for (int i = 0; i < fields.size(); i++) {
					String fieldName = ((Field) fields.get(i)).getName();
					// A field named id in any case is left out, because the key comes back from
					// the database on insert and goes into the WHERE clause on update. With fields
					// id, name and createDate this gives "INSERT INTO entity.User
					// (name,createDate) VALUES (?,?)".
					if (!fieldName.toUpperCase().equals("ID")) {
						if (flag) {
							sb.append(",");
							values.append(",");
						}
						sb.append(((Field) fields.get(i)).getName());
						values.append("?");
						flag = true;
					}
				}

				sql = sb.append(") VALUES (").append(values).append(")").toString();
				insertSqlCache.put(table, sql);
			}
		} else {
			sql = (String) updateSqlCache.get(table);
			if (sql == null) {
				StringBuffer sb = new StringBuffer("UPDATE ");
				sb.append(table).append(" SET ");
				boolean flag = false;
				for (int i = 0; i < fields.size(); i++) {
					String fieldName = ((Field) fields.get(i)).getName();
					// Column names are the Java field names as written. The same example gives
					// "UPDATE entity.User SET name=?,createDate=? WHERE id=?".
					if (!fieldName.toUpperCase().equals("ID")) {
						if (flag) {
							sb.append(",");
						}
						sb.append(((Field) fields.get(i)).getName())
								.append("=?");
						flag = true;
					}
				}

				sql = sb.append(" WHERE id=?").toString();
				updateSqlCache.put(table, sql);
			}
		}
		List valueList = new ArrayList();
		for (int i = 0; i < fields.size(); i++) {
			Field field = (Field) fields.get(i);
			String field_name = field.getName();
			if (!field_name.toUpperCase().equals("ID")) {
				Class fieldClass = field.getType();
				Class superClass = fieldClass.getSuperclass();
				Object arg = null;
				// A field whose type directly extends Entity is stored as the referenced id. It is
				// read with field.get without setAccessible, so a private field throws; this
				// prints a message and aborts.
				if (superClass == Entity.class) {
					Object fkObj;
					try {
						fkObj = field.get(entity);
					} catch (Exception e) {
						System.out.println((new StringBuilder())
								.append(table).append(".")
								.append(field_name).append(
										" can not \"private\"").toString());
						throw new RuntimeException();
					}
					if (fkObj != null) {
						int fkId = getId(fkObj);
						// A null reference, or a referenced entity that is still unsaved (id -1),
						// binds SQL NULL.
						arg = fkId != -1 ? Integer.valueOf(fkId) : null;
					}
				} else {
					// A primitive boolean field is read with isX and every other field with getX;
					// a Boolean wrapper field therefore needs getX. A missing getter binds null.
					String prefix = fieldClass == Boolean.TYPE ? "is" : "get";
					String methodName = prefix
							+ field_name.substring(0, 1).toUpperCase()
							+ field_name.substring(1);
					arg = invokeGetter(entity, methodName);
				}
				valueList.add(arg);
			}
		}

		// The id is appended last to fill the trailing "WHERE id=?" of the UPDATE text.
		if (id != -1) {
			valueList.add(Integer.valueOf(id));
		}
		JdbcTemplate jdbc = getJdbcTemplate();
		final String updateSql = sql;
		final Object values[] = valueList.toArray();
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// The statement is prepared with RETURN_GENERATED_KEYS so keyHolder receives the key of an
		// inserted row; for updates the key is not read.
		jdbc.update(new PreparedStatementCreator() {
			public final PreparedStatement createPreparedStatement(Connection con)
					throws SQLException {
				PreparedStatement ps = con.prepareStatement(updateSql,
						Statement.RETURN_GENERATED_KEYS);
				new ArgumentPreparedStatementSetter(values).setValues(ps);
				return ps;
			}
		}, keyHolder);
		// Writes the generated key back so the next update call on this object updates the row
		// instead of inserting it again; the driver must return exactly one key.
		if (id == -1) {
			id = keyHolder.getKey().intValue();
			setId(entity, id);
		}
	}

	/**
	 * After the row is removed, the id is reset to -1, so a later update call inserts the object
	 * again.
	 */
	public void delete(Object entity) {
		delete(entity.getClass(), getId(entity));
		setId(entity, -1);
	}

	public void delete(Class clazz, int id) {
		delete(clazz, (new StringBuilder()).append(id).toString());
	}

	public void delete(Class clazz, String id) {
		String table = tableName(clazz);
		delete(table, id);
	}

	/**
	 * table is used exactly as given (the Class overloads pass "entity.User") and the id is bound
	 * as a string. Success and failure are both logged, and a failure is rethrown unchecked.
	 */
	public void delete(String table, String id) {
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ").append(table).append(" WHERE id=?");
		Object args[] = {
			id
		};
		JdbcTemplate jdbc = getJdbcTemplate();
		try {
			jdbc.update(sql.toString(), args);
			writeLog(sql.toString(), id, null);
		} catch (Exception e) {
			writeLog(sql.toString(), id, e);
			throw new RuntimeException(e);
		}
	}

	public void delete(Class clazz, String fieldName, int value) {
		delete(clazz, fieldName, (new StringBuilder()).append(value).toString());
	}

	public void delete(Class clazz, String fieldName, String value) {
		delete(clazz, new String[]{
			fieldName
		}, new String[]{
			value
		});
	}

	/**
	 * Builds, e.g., "DELETE FROM entity.User WHERE dept=? AND name=?". values must have at least
	 * as many entries as fieldNames. Running the text through parseSql lets a dotted field path
	 * become a sub-select.
	 */
	public void delete(Class clazz, String fieldNames[], String values[]) {
		String table = tableName(clazz);
		StringBuffer sb = new StringBuffer();
		sb.append((new StringBuilder()).append("DELETE FROM ").append(table)
				.append(" WHERE ").toString());
		List args = new ArrayList();
		for (int i = 0; i < fieldNames.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append(fieldNames[i]).append("=?");
			args.add(values[i]);
		}

		Map paramMap = parseSql(sb.toString());
		String sqlStr = (String) paramMap.get("sql");
		Object argsObj[] = args.toArray();
		try {
			JdbcTemplate jdbc = getJdbcTemplate();
			jdbc.update(sqlStr, argsObj);
			writeLog(sqlStr, argsObj, null);
		} catch (Exception e) {
			writeLog(sqlStr, argsObj, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reloads the entity from the database by its current id.
	 */
	public Object find(Object entity) {
		return find(entity.getClass(), (new StringBuilder())
				.append(getId(entity)).toString());
	}

	/**
	 * Matches on the ID column with the default "=" operator.
	 */
	public Object find(Class clazz, Object value) {
		return find(clazz, "ID", value);
	}

	/**
	 * Table-name lookups return the first row as an Object[] rather than an entity.
	 */
	public Object find(String table, Object value) {
		return find(table, "ID", value, null);
	}

	public Object find(Class clazz, String leftField, Object value) {
		return find(clazz, leftField, value, null);
	}

	/**
	 * The parameter named leftField here is used as the condition field; the select list stays
	 * null, which means "*".
	 */
	public Object[] find(String table, String leftField, Object value) {
		return find(table, null, leftField, value, null);
	}

	public Object[] find(String table, String leftField, String field,
			Object value) {
		return find(table, leftField, field, value, null);
	}

	public Object find(Class clazz, String leftField, Object value, String op) {
		return find(clazz, new String[]{leftField}, new Object[]{value},
				new String[]{op});
	}

	public Object[] find(String table, String leftField, Object value, String op) {
		return find(table, new String[]{leftField}, new Object[]{value},
				new String[]{op});
	}

	public Object[] find(String table, String leftField, String field,
			Object value, String op) {
		return find(table, leftField, new String[]{field}, new Object[]{value},
				new String[]{op});
	}

	public Object find(Class clazz, String fields[], Object values[]) {
		return find(clazz, fields, values, null);
	}

	public Object[] find(String table, String fields[], Object values[]) {
		return find(table, fields, values, null);
	}

	public Object[] find(String table, String leftField, String fields[],
			Object values[]) {
		return find(table, leftField, fields, values, null);
	}

	/**
	 * Returns the first match or null; no LIMIT is added, so every matching row is still fetched
	 * and converted.
	 */
	public Object find(Class clazz, String fields[], Object values[],
			String ops[]) {
		List list = finds(clazz, fields, values, ops);
		if (list.size() == 0) {
			return null;
		} else {
			return list.get(0);
		}
	}

	public Object[] find(String table, String fields[], Object values[],
			String ops[]) {
		return find(table, null, fields, values, ops);
	}

	public Object[] find(String table, String leftField, String fields[],
			Object values[], String ops[]) {
		List list = finds(table, leftField, fields, values, ops);
		if (list.size() == 0) {
			return null;
		} else {
			return (Object[]) list.get(0);
		}
	}

	/**
	 * "1=1" is passed as a condition field with no value or operator, so it is appended as raw SQL
	 * and every row matches: "SELECT * FROM entity.User WHERE 1=1 AND 1=1".
	 */
	public List finds(Class clazz) {
		return finds(clazz, "1=1", null);
	}

	public List finds(String table) {
		return finds(table, "1=1", null);
	}

	/**
	 * As in the other short overloads, the second String is the condition field; the select list
	 * is passed as null.
	 */
	public List finds(Class clazz, String leftField, Object value) {
		return finds(clazz, null, leftField, value);
	}

	public List finds(String table, String leftField, Object value) {
		return finds(table, null, leftField, value);
	}

	public List finds(Class clazz, String leftField, String field, Object range) {
		return finds(clazz, leftField, field, range, null);
	}

	public List finds(String table, String leftField, String field, Object range) {
		return finds(table, leftField, field, range, null);
	}

	public List finds(Class clazz, String leftField, Object value, String op) {
		return finds(clazz, null, leftField, value, op);
	}

	public List finds(String table, String leftField, Object value, String op) {
		return finds(table, null, ((new String[]{leftField})),
				((new Object[]{value})), ((new String[]{op})));
	}

	public List finds(Class clazz, String leftField, Object value, String op,
			String orderBy) {
		return finds(clazz, null, leftField, value, op, orderBy);
	}

	public List finds(String table, String leftField, Object value, String op,
			String orderBy) {
		return finds(table, null, ((new String[]{leftField})),
				((new Object[]{value})), ((new String[]{op})), orderBy);
	}

	public List finds(Class clazz, String leftField, String field, Object range,
			String op) {
		return finds(clazz, leftField, ((new String[]{field})),
				((new Object[]{range})), ((new String[]{op})));
	}

	public List finds(String table, String leftField, String field,
			Object range, String op) {
		return finds(table, leftField, ((new String[]{field})),
				((new Object[]{range})), ((new String[]{op})));
	}

	public List finds(Class clazz, String leftField, String field, Object range,
			String op, String orderBy) {
		return finds(clazz, leftField, ((new String[]{field})),
				((new Object[]{range})), ((new String[]{op})), orderBy);
	}

	public List finds(String table, String leftField, String field,
			Object range, String op, String orderBy) {
		return finds(table, leftField, ((new String[]{field})),
				((new Object[]{range})), ((new String[]{op})), orderBy);
	}

	public List finds(Class clazz, String fields[], Object values[]) {
		return finds(clazz, null, fields, values, null, null);
	}

	public List finds(String table, String fields[], Object values[]) {
		return finds(table, null, fields, values, null, null);
	}

	public List finds(Class clazz, String fields[], Object values[],
			String orderBy) {
		return finds(clazz, null, fields, values, null, orderBy);
	}

	public List finds(String table, String fields[], Object values[],
			String orderBy) {
		return finds(table, null, fields, values, null, orderBy);
	}

	public List finds(Class clazz, String leftField, String fields[],
			Object values[]) {
		return finds(clazz, leftField, fields, values, null, null);
	}

	public List finds(String table, String leftField, String fields[],
			Object values[]) {
		return finds(table, leftField, fields, values, null, null);
	}

	public List finds(Class clazz, String leftField, String fields[],
			Object values[], String orderBy) {
		return finds(clazz, leftField, fields, values, null, orderBy);
	}

	public List finds(String table, String leftField, String fields[],
			Object values[], String orderBy) {
		return finds(table, leftField, fields, values, null, orderBy);
	}

	public List finds(Class clazz, String fields[], Object values[], String ops[]) {
		return finds(clazz, null, fields, values, ops);
	}

	public List finds(String table, String fields[], Object values[],
			String ops[]) {
		return finds(table, null, fields, values, ops);
	}

	public List finds(Class clazz, String fields[], Object values[],
			String ops[], String orderBy) {
		return finds(clazz, null, fields, values, ops, orderBy);
	}

	public List finds(String tableAs, String fields[], Object values[],
			String ops[], String orderBy) {
		return finds(tableAs, null, fields, values, ops, orderBy);
	}

	public List finds(Class clazz, String leftField, String fields[],
			Object values[], String ops[]) {
		return finds(clazz, leftField, fields, values, ops, null);
	}

	public List finds(String table, String leftField, String fields[],
			Object values[], String ops[]) {
		return finds(table, leftField, fields, values, ops, null);
	}

	public List finds(Class clazz, String leftField, String fields[],
			Object values[], String ops[], String orderBy) {
		return finds(clazz, null, leftField, fields, values, ops,
				orderBy);
	}

	public List finds(String table, String leftField, String fields[],
			Object values[], String ops[], String orderBy) {
		return finds(null, table, leftField,
				fields, values, ops, orderBy);
	}

	/**
	 * With a class, the table name is resolved and entities are returned; otherwise tableAs is
	 * used as written and rows come back as arrays. leftField is the select list and defaults to
	 * "*".
	 */
	public List finds(Class clazz, String tableAs, String leftField,
			String fields[], Object values[], String ops[], String orderBy) {
		if (clazz != null) {
			tableAs = tableName(clazz);
		}
		String left = leftField == null ? "*" : leftField;
		StringBuffer sb = new StringBuffer();
		List args = new ArrayList();
		sb.append("SELECT ").append(left).append(" FROM ").append(tableAs)
				.append(" WHERE 1=1");
		// A null field is skipped. A field with neither value nor operator is appended as raw SQL.
		// An operator with no value is appended after a space, e.g. "name" with "IS NULL" gives "
		// AND name IS NULL". A value with no operator gets "=?". LIKE wraps the value in % on both
		// sides. Any other operator goes between field and placeholder, e.g. ">=" gives "age>=?".
		for (int i = 0; fields != null && i < fields.length; i++) {
			if (fields[i] == null) {
				continue;
			}
			sb.append(" AND ").append(fields[i]);
			Object value = values != null && values.length > i ? values[i]
					: null;
			String op = ops != null && ops.length > i ? ops[i] : null;
			if (value == null && op == null) {
				continue;
			}
			if (value == null) {
				sb.append(" ").append(op);
				continue;
			}
			if (op == null) {
				op = "=";
			} else if (op.toUpperCase().equals("LIKE")) {
				op = " LIKE ";
				value = (new StringBuilder()).append("%").append(value)
						.append("%").toString();
			}
			// An empty operator adds no placeholder but still binds the value, so the field text
			// itself must carry the "?".
			if (!op.equals("")) {
				sb.append(op).append("?");
			}
			args.add(value);
		}

		if (orderBy != null) {
			// "CONNECT" anywhere in the text (case-sensitive) turns the clause into ORDER SIBLINGS
			// BY, for hierarchical queries.
			sb.append(" ORDER");
			if (sb.indexOf("CONNECT") != -1) {
				sb.append(" SIBLINGS");
			}
			sb.append(" BY ").append(orderBy);
		}
		String sql = sb.toString();
		Object argsObj[] = args.toArray();
		// 0 builds entities and 1 builds arrays; maps (any other value) are only reachable by
		// calling finds(sql, args, pageInfo, fetchtype) directly.
		int fetchtype = clazz != null ? 0 : 1;
		return finds(sql, argsObj, null, fetchtype);
	}

	/**
	 * Runs SQL after parseSql has rewritten it; tabName is the qualified table of the top-level
	 * FROM and is used to build entities and the count query. With pageInfo, the rows are counted
	 * first, an empty list is returned on zero, and "LIMIT offset,size" is added; pageIndex starts
	 * at 1, so index 3 with size 20 gives "LIMIT 40,20".
	 */
	public List finds(final String sql, final Object args[],
			PageInfo pageInfo, final int fetchtype) {
		Map paramMap = parseSql(sql);
		final String tabName = (String) paramMap.get("entityName");
		String tmp_sql = (String) paramMap.get("sql");
		final List results = new ArrayList();
		if (pageInfo != null) {
			pageInfo.setSql(tmp_sql);
			pageInfo.setArgs(args);
			String countSql = tmp_sql.toUpperCase();
			// The " FROM <table>" position is found case-insensitively, but the original text from
			// there onward is kept, e.g. "SELECT name FROM entity.User WHERE 1=1" becomes "SELECT
			// COUNT(ID) FROM entity.User WHERE 1=1". This needs a top-level FROM naming a
			// registered entity.
			countSql = "SELECT COUNT(ID)" + tmp_sql.substring(countSql.indexOf(" FROM " + tabName.toUpperCase()));
			JdbcTemplate jdbc = getJdbcTemplate();
			int recordCount = jdbc.queryForInt(countSql, args);
			if (recordCount == 0) {
				return results;
			}
			pageInfo.setRecordCount(recordCount);
			// A page size of 0 still counts the records but then fetches all rows.
			if (pageInfo.getPageSize() != 0) {
				tmp_sql = (new StringBuilder()).append(tmp_sql)
						.append(" LIMIT ")
						.append(
								(pageInfo.getPageIndex() - 1)
										* pageInfo.getPageSize()).append(",")
						.append(pageInfo.getPageSize()).toString();
			}
		}
		try {
			JdbcTemplate jdbc = getJdbcTemplate();
			// Rows are converted one at a time inside the callback; the fields it reads are final
			// so the anonymous class can use them.
			jdbc.query(tmp_sql, args, new RowCallbackHandler() {
				public final void processRow(ResultSet rs) {
					results.add(fetchtype == 0 ? newEntity(rs, tabName)
							: fetchtype == 1 ? rowToArray(rs) : rowToMap(rs));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return results;
	}

	public boolean isExist(Object entity, String field) {
		return isExist(entity, new String[]{field});
	}

	/**
	 * Counts other rows whose listed fields equal this entity's current values; a saved entity
	 * excludes its own row by id. The id is an int, so inlining it adds only digits.
	 */
	public boolean isExist(Object entity, String fields[]) {
		String table = tableName(entity.getClass());
		StringBuffer sql = new StringBuffer();
		List args = new ArrayList();
		sql.append("SELECT COUNT(id) FROM ").append(table).append(" WHERE 1=1");
		int id = getId(entity);
		if (id != -1) {
			sql.append(" AND id!=").append(id);
		}
		for (int j = 0; j < fields.length; j++) {
			String field = fields[j];
			Object obj = entity;
			// A path separated by "." or "__" is followed through getters, e.g. "dept.name" calls
			// getDept() and then getName(); a null partway stops the walk and produces an IS NULL
			// condition.
			String fs[] = field.replace(".", "__").split("__");
			for (int i = 0; i < fs.length; i++) {
				if (obj == null) {
					break;
				}
				String f = fs[i];
				String getterName = "get" + f.substring(0, 1).toUpperCase()
						+ f.substring(1);
				try {
					Method getter = obj.getClass().getMethod(getterName,
							new Class[]{});
					obj = getter.invoke(obj, new Object[]{});
				} catch (Exception e) {
					System.out.println("isExist: " + table
							+ " not exsit field \"" + field + "\"");
					return true;
				}
			}
			// An entity value is compared by its id, and every value is bound as a String; the
			// dotted field text stays in the SQL for parseSql to rewrite.
			if (obj != null && obj.getClass().getSuperclass() == Entity.class) {
				obj = Integer.valueOf(getId(obj));
			}
			if (obj == null) {
				sql.append(" AND ").append(field).append(" IS NULL");
				continue;
			}
			sql.append(" AND ").append(field).append("=?");
			args.add(String.valueOf(obj));
		}

		Map paramMap = parseSql(sql.toString());
		JdbcTemplate jdbc = getJdbcTemplate();
		int count = jdbc.queryForInt((String) paramMap.get("sql"), args.toArray());
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs one statement with no parameters after the same rewriting that queries get; success is
	 * logged through log and a failure is logged and rethrown.
	 */
	public void execute(String sql) {
		Map paramMap = parseSql(sql);
		String sqlStr = (String) paramMap.get("sql");
		try {
			JdbcTemplate jdbc = getJdbcTemplate();
			jdbc.execute(sqlStr);
			log(sqlStr);
		} catch (Exception e) {
			writeLog(sqlStr, null, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each top-level call starts with an empty entity stack, alias list and memo map, so the memo
	 * only serves recursion within one call.
	 */
	private Map parseSql(String sql) {
		return parseSql(sql, new ArrayList(), new ArrayList(), new HashMap());
	}

	/**
	 * Returns a map holding "sql" (the rewritten text) and "entityName" (the qualified table of
	 * this level's FROM, or the innermost enclosing query's table when this level has none).
	 * entitys is the stack of enclosing table names and entityNames the aliases seen so far.
	 */
	private Map parseSql(String sql, List entitys, List entityNames, Map map) {
		Map paramMap = (Map) map.get(sql);
		if (paramMap != null) {
			return paramMap;
		}
		String FG = "__";
		// Each pair of spaces becomes one in a single pass, so a run of four spaces becomes two.
		sql = sql.replaceAll("  ", " ");
		paramMap = new HashMap();
		paramMap.put("sql", sql);
		String entityName = null;
		String entityAs = null;
		List backupParam = new ArrayList();
		List backupValue = new ArrayList();
		// resolve the table name after the first top-level " FROM "
		int fromIndex = 0;
		// Accepts the first " FROM " whose prefix has an even number of quotes and balanced
		// parentheses, i.e. one that is neither inside a literal nor inside a sub-query. The word
		// after it is resolved and substituted, e.g. "SELECT * FROM User WHERE x=1" becomes
		// "SELECT * FROM entity.User WHERE x=1", with alias "user".
		do {
			String subSql = sql.substring(fromIndex, sql.length());
			subSql = subSql.toUpperCase();
			int index = subSql.indexOf(" FROM ") + 6;
			// indexOf returns -1 when nothing is found, and -1 + 6 is 5, which ends the search.
			if (index == 5) {
				break;
			}
			index += fromIndex;
			subSql = sql.substring(0, index);
			subSql = subSql.replaceAll("[^']", "");
			if (subSql.length() % 2 == 0) {
				subSql = sql.substring(0, index);
				subSql = subSql.replaceAll("[^()]", "");
				// lSide keeps only ")" and rSide only "(", so equal lengths mean the parentheses
				// are balanced.
				String lSide = subSql.replaceAll("[(]", "");
				String rSide = subSql.replaceAll("[)]", "");
				if (lSide.length() == rSide.length()) {
					// A trailing space is appended so indexOf(" ") still finds the end of the
					// table word when it ends the statement.
					subSql = (new StringBuilder()).append(
							sql.substring(index).trim()).append(" ")
							.toString();
					int end = index + subSql.indexOf(" ");
					subSql = sql.substring(index, end);
					entityName = tableName(subSql);
					entityAs = entityName.replace(".", FG).split(FG)[1]
							.toLowerCase();
					sql = (new StringBuilder()).append(
							sql.substring(0, index)).append(entityName)
							.append(sql.substring(end)).toString();
					break;
				}
			}
			// A rejected FROM moves the search start past it, so the next occurrence is tried.
			fromIndex = index;
		} while (true);
		boolean flag = false;
		if (entityName == null) {
			entityName = entitys.isEmpty() ? null : (String) entitys.get(entitys.size() - 1);
		} else {
			// The current table is pushed for nested sub-queries and popped before returning, so
			// sibling queries do not see it.
			entitys.add(entityName.toLowerCase());
			entityNames.add(entityAs);
			flag = true;
		}
		paramMap.put("entityName", entityName);
		// Without any dot there are no paths to rewrite, so the text is returned after the FROM
		// substitution.
		int index = sql.indexOf(".");
		if (index == -1) {
			for (int i = 0; i < backupParam.size(); i++) {
				sql = sql.replaceAll((new StringBuilder()).append("<").append(
						backupParam.get(i)).append(">").toString(),
						(String) backupValue.get(i));
			}

			paramMap.put("sql", sql);
			return paramMap;
		}
		// parse parenthesized sub-queries recursively
		int countQuot = 0;
		int countLeft = 0;
		int countRight = 0;
		int start = 0;
		int i1 = 0;
		int n1 = 0;
		// Finds each top-level parenthesised group outside quotes, parses its contents recursively
		// with the shared stack and memo, swaps in the rewritten text, and resets the counters to
		// continue after it.
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (n1 == 0 && ch == '\'') {
				countQuot++;
			} else if (n1 != 0 || countQuot % 2 == 0) {
				if (ch == '(') {
					countLeft++;
					if (n1 == 0) {
						n1 = 1;
						start = i + 1;
					}
				} else if (n1 != 0 && ch == ')') {
					countRight++;
					if (countLeft == countRight) {
						String subSql = sql.substring(start, i);
						subSql = subSql.trim();
						Map tmpMap = parseSql(subSql, entitys, entityNames, map);
						String newSql = (String) tmpMap.get("sql");
						if (!subSql.equals(newSql)) {
							// String.replace swaps every occurrence, so identical groups elsewhere
							// in the statement are rewritten too.
							sql = sql.replace(subSql, newSql);
						}
						i = start + newSql.length();
						start = 0;
						n1 = 0;
						countQuot = 0;
						countLeft = 0;
						countRight = 0;
					}
				}
			}
		}

		// collect dotted foreign-key paths that must become nested sub-selects
		int j = 0;
		List refList = new ArrayList();
		Map refMap = new HashMap();
		// Each pass finds the next dot that is outside quotes and not inside a group opened after
		// i, then widens it to the whole token around it.
		for (int i = 0; i < sql.length(); i++) {
			int index1 = -1;
			int length = 0;
			int length2 = 0;
			int length3 = 0;
			for (j = i; j < sql.length(); j++) {
				char ch = sql.charAt(j);
				if (ch == '\'') {
					length++;
				} else if (ch == '(') {
					length2++;
				} else if (ch == ')') {
					length3++;
				}
				if (ch != '.' || length % 2 != 0 || length2 != length3) {
					continue;
				}
				index1 = j;
				break;
			}

			if (index1 == -1) {
				break;
			}
			i1 = 0;
			j = index1;
			for (j--; j > 0;) {
				// Walks left while the preceding character is a word character, so i1 ends at the
				// start of the token.
				String str = sql.substring(j - 1, j).replaceFirst("\\W", "");
				if (str.equals("")) {
					break;
				}
				i1 = --j;
			}

			int i2 = 0;
			j = index1;
			// Walks right over word characters and dots; i2 stops on the first other character,
			// which the substring includes and the next two lines strip when it is a space or one
			// of ,<>!=.
			for (j++; j < sql.length(); j++) {
				i2 = j;
				String str = sql.substring(j, j + 1);
				if (!str.equals(".")
						&& sql.substring(j, j + 1).replaceFirst("\\W", "")
								.equals("")) {
					break;
				}
			}

			String fk = sql.substring(i1, i2 + 1).trim();
			fk = fk.replaceAll("[,<>!=]", "");
			i = i2;
			// Paths that already start with the current table, such as "entity.User.name", are
			// left alone.
			if (entityName != null && fk.startsWith(entityName)) {
				continue;
			}
			String fs[] = fk.replace(".", FG).split(FG);
			// When the first segment is not a known package, the token is a field path from the
			// current entity. Each segment becomes "Class.field", and the walk moves to the
			// field's class when that class directly extends Entity. With User.dept of type Dept,
			// "dept.name" becomes ["User.dept", "Dept.name"].
			if (!tablesByPackage.containsKey(fs[0])) {
				Class tabCls = getTabCls(entityName);

				for (int i3 = 0; i3 < fs.length;) {
					String entName = tabCls.getName();
					entName = entName.substring(entName.lastIndexOf(".") + 1);
					String fieldName = fs[i3];
					// A segment equal to a table or alias in scope, e.g. "user.name", is a
					// table-qualified column rather than a path, so the token is left alone.
					if (entitys.contains(fieldName.toLowerCase())
							|| entityNames.contains(fieldName.toLowerCase())) {
						fk = null;
						break;
					}
					fs[i3] = (new StringBuilder()).append(entName).append(".")
							.append(fieldName).toString();
					Class fieldCls;
					try {
						fieldCls = tabCls.getDeclaredField(fieldName).getType();
					} catch (Exception e) {
						try {
							fieldCls = tabCls.getSuperclass().getDeclaredField(
									fieldName).getType();
						} catch (Exception e1) {
							String message = "unknown field " + fieldName
									+ " in " + entName;
							System.out.println(message);
							System.out.println(sql);
							throw new RuntimeException(message);
						}
					}
					if (fieldCls.getSuperclass() == Entity.class) {
						tabCls = fieldCls;
					}
					i3++;
				}

				if (fk != null) {
					// prefix with (100 - length) so longer paths sort first
					String flag2 = (new StringBuilder()).append("0").append(
							100 - fk.length()).toString();
					// The key starts with two digits equal to 100 minus the path length:
					// "dept.name" (9 characters) gives "91dept.name", and a 14-character path
					// gives "86". The longer path sorts first and is replaced before any shorter
					// path it contains.
					String cstr = flag2.substring(flag2.length() - 2);
					cstr = (new StringBuilder()).append(cstr).append(fk)
							.toString();
					refList.add(cstr);
					refMap.put(fk, fs);
				}
			} else if (fs.length != 2) {
				String shortFk = fk.substring(fk.indexOf(".") + 1);
				sql = new StringBuilder().append(sql.substring(0, i1))
						.append(shortFk).append(sql.substring(i1 + fk.length()))
						.toString();
			}
		}

		Collections.sort(refList);
		for (int i = 0; i < refList.size(); i++) {
			String key = refList.get(i).toString();
			key = key.substring(2);
			StringBuffer select = new StringBuffer();
			String tFields[] = (String[]) refMap.get(key);
			int index2 = 0;
			// Builds the sub-selects from the last segment inward. For ["User.dept", "Dept.boss",
			// "Emp.name"], l=2 inserts "(SELECT name FROM entity.Emp emp0 WHERE id IN )" and l=1
			// inserts "(SELECT boss FROM entity.Dept dept1 WHERE id=user.dept)" before its final
			// parenthesis.
			for (int l = tFields.length - 1; l > 0; index2++) {
				String fs[] = tFields[l].replace(".", FG).split(FG);
				String tabName = tableName(fs[0]);
				String tAs = tabName.replace(".", FG).split(FG)[1];
				tAs = (new StringBuilder()).append(tAs.toLowerCase()).append(
						index2).toString();
				entityNames.add(tAs);
				String f = fs[1];
				String w = "id IN ";
				if (l == 1) {
					w = (new StringBuilder()).append("id=").append(
							tFields[0].toLowerCase()).toString();
				}
				String str = (new StringBuilder()).append("(SELECT ").append(f)
						.append(" FROM ").append(tabName).append(" ").append(
								tAs).append(" WHERE ").append(w).append(")")
						.toString();
				// Inserting index2 characters before the end places each outer condition inside
				// the closing parentheses already built.
				select.insert(select.length() - index2, str);
				l--;
			}

			// The path text, e.g. "dept.name", is replaced everywhere in the statement by its
			// sub-select; the key is used as a regular expression.
			sql = sql.replaceAll(key, select.toString());
		}

		for (int i = 0; i < backupParam.size(); i++) {
			sql = sql.replaceAll((new StringBuilder()).append("<").append(
					backupParam.get(i)).append(">").toString(),
					(String) backupValue.get(i));
		}

		paramMap.put("sql", sql);
		if (flag) {
			entitys.remove(entitys.size() - 1);
		}
		// The memo entry is stored under the rewritten text.
		map.put(sql, paramMap);
		return paramMap;
	}

	/**
	 * Logs a statement with no parameters and no exception.
	 */
	public void log(String s) {
		writeLog(s, null, null);
	}

	/**
	 * Appends an entry to <real path>/logs/<yyyy-MM-dd>.txt, creating the directory and the file
	 * when missing, so each day gets its own file. An entry has a timestamp line, the SQL and
	 * parameters separated by a tab, an exception line and a blank line. Any Exception here is
	 * swallowed so logging cannot fail the calling database operation.
	 */
	private static void writeLog(String sql, Object params, Exception ex) {
		try {
			String dirName = (new StringBuilder()).append(
					SvrCtx.getRealPath()).append("/logs/").toString();
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String now = sdf.format(new Date());
			// The first ten characters of "yyyy-MM-dd HH:mm:ss" are the date, which names the
			// file.
			String date = now.substring(0, 10);
			String filePath = (new StringBuilder()).append(dirName).append(
					date).append(".txt").toString();
			File dirFile = new File(dirName);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			StringBuffer sb = new StringBuffer();
			sb.append(now).append("\n");
			sb.append(sql).append("\t");
			if (params != null) {
				sb.append(params.toString());
			}
			sb.append("\n");
			if (ex != null) {
				sb.append(ex);
			}
			sb.append("\n\n");
			// The writer is opened in append mode, so earlier entries of the day are kept.
			FileWriter fw = new FileWriter(file, true);
			fw.write(sb.toString());
			fw.close();
		} catch (Exception ex1) {
		}
	}

}
