/*
 * Reflection-based SQLite store. The Table annotation gives the table name, and each field marked
 * Column becomes a column named by the annotation or by the field. Every operation except an empty
 * insert_list first calls open, which runs CREATE TABLE IF NOT EXISTS from those fields and
 * returns the writable database, so tables appear on first use. values turns an object into
 * ContentValues, and readColumn does the reverse for each cursor column. primary finds the key
 * used by delete_by_primary and update_by_primary.
 */
package com.dorsatro.hdtaxi.util.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsatro.hdtaxi.util.sqlite.annotation.Column;
import com.dorsatro.hdtaxi.util.sqlite.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 按 Table、Column 注解把实体存入 SQLite：表名取自 Table，标了 Column 的字段为列，表在首次使用时创建
 */
public class DefaultDAO {
	private static final String DB_NAME = "hdtaxi.db";
	private final SQLiteOpenHelper helper;

	public DefaultDAO(Context context) {
		// Version 1 with empty onCreate and onUpgrade: the schema is built lazily by open, not by
		// the helper.
		helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public <T> List<T> queryAll(Class<T> clz) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = open(clz).query(tableName(clz), null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// Requires a no-argument constructor; a missing or failing one surfaces as
				// IllegalStateException.
				T obj = clz.getDeclaredConstructor().newInstance();
				for (Field field : columns(clz)) {
					// A Column field with no matching table column makes getColumnIndexOrThrow
					// throw IllegalArgumentException.
					readColumn(cursor, cursor.getColumnIndexOrThrow(columnName(field)), field, obj);
				}
				list.add(obj);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	public long insert(Object obj) {
		// Returns the new row id, or -1 when SQLite rejects the row.
		return open(obj.getClass()).insert(tableName(obj.getClass()), null, values(obj));
	}

	public void insert_list(List<?> list) {
		// An empty list returns before open, so no table is created.
		if (list.isEmpty()) {
			return;
		}
		SQLiteDatabase db = open(list.get(0).getClass());
		// One transaction makes the batch all or nothing: an exception before
		// setTransactionSuccessful rolls back every row.
		db.beginTransaction();
		try {
			for (Object obj : list) {
				db.insert(tableName(obj.getClass()), null, values(obj));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** 返回删除的行数 */
	public int delete(Class<?> clz, String whereClause, String[] whereArgs) {
		return open(clz).delete(tableName(clz), whereClause, whereArgs);
	}

	public int delete_by_primary(Object obj) {
		Field key = primary(obj.getClass());
		// Binds the key as text, so vehicleID 12 becomes the string 12; SQLite's INTEGER affinity
		// converts it back when comparing.
		return delete(obj.getClass(), columnName(key) + " = ?", new String[] { String.valueOf(get(key, obj)) });
	}

	public int update_by_primary(Object obj) {
		Field key = primary(obj.getClass());
		// Every column, the key included, is rewritten from the object's current values.
		return open(obj.getClass()).update(tableName(obj.getClass()), values(obj), columnName(key) + " = ?",
				new String[] { String.valueOf(get(key, obj)) });
	}

	/** 打开数据库，表不存在时按注解建表 */
	private SQLiteDatabase open(Class<?> clz) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(clz)).append(" (");
		List<Field> fields = columns(clz);
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			// For example, int vehicleID and double longitude give vehicleID INTEGER, longitude
			// REAL.
			sql.append(i > 0 ? ", " : "").append(columnName(field)).append(' ').append(sqlType(field.getType()));
			// Each field whose primary flag is set adds PRIMARY KEY; more than one makes the
			// CREATE statement fail.
			if (field.getAnnotation(Column.class).primary()) {
				sql.append(" PRIMARY KEY");
			}
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// Runs on every call; IF NOT EXISTS makes repeats harmless, but a table created earlier
		// keeps its old columns.
		db.execSQL(sql.append(')').toString());
		return db;
	}

	private static String tableName(Class<?> clz) {
		// A class without Table throws NullPointerException here.
		return clz.getAnnotation(Table.class).name();
	}

	private static List<Field> columns(Class<?> clz) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : clz.getDeclaredFields()) {
			if (field.isAnnotationPresent(Column.class)) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static String columnName(Field field) {
		String name = field.getAnnotation(Column.class).name();
		// When the annotation gives no name, the field name is used.
		return "".equals(name) ? field.getName() : name;
	}

	private static Field primary(Class<?> clz) {
		for (Field field : columns(clz)) {
			if (field.getAnnotation(Column.class).primary()) {
				return field;
			}
		}
		// Only the first primary field in declaration order counts.
		throw new IllegalArgumentException(clz.getName() + " has no primary column");
	}

	private static String sqlType(Class<?> type) {
		// Booleans are stored as 0 or 1 in an INTEGER column; non-numeric types such as String
		// fall back to TEXT.
		if (type == int.class || type == long.class || type == short.class || type == boolean.class) {
			return "INTEGER";
		}
		return type == double.class || type == float.class ? "REAL" : "TEXT";
	}

	private static Object get(Field field, Object obj) {
		try {
			return field.get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ContentValues values(Object obj) {
		ContentValues values = new ContentValues();
		for (Field field : columns(obj.getClass())) {
			Object value = get(field, obj);
			String name = columnName(field);
			if (value == null) {
				values.putNull(name);
			} else if (value instanceof Boolean) {
				// true becomes 1 and false 0, matching the != 0 test in readColumn.
				values.put(name, (Boolean) value ? 1 : 0);
			} else if (value instanceof Double || value instanceof Float) {
				values.put(name, ((Number) value).doubleValue());
			} else if (value instanceof Number) {
				values.put(name, ((Number) value).longValue());
			} else {
				// Any other object is stored as its toString text.
				values.put(name, value.toString());
			}
		}
		return values;
	}

	private static void readColumn(Cursor cursor, int index, Field field, Object obj) throws IllegalAccessException {
		Class<?> type = field.getType();
		// SQL NULL leaves the field at its constructor default, for example 0 for numbers and null
		// for strings.
		if (cursor.isNull(index)) {
			return;
		} else if (type == int.class) {
			field.setInt(obj, cursor.getInt(index));
		} else if (type == long.class) {
			field.setLong(obj, cursor.getLong(index));
		} else if (type == short.class) {
			field.setShort(obj, cursor.getShort(index));
		} else if (type == boolean.class) {
			field.setBoolean(obj, cursor.getInt(index) != 0);
		} else if (type == double.class) {
			field.setDouble(obj, cursor.getDouble(index));
		} else if (type == float.class) {
			field.setFloat(obj, cursor.getFloat(index));
		} else {
			// Any other field type receives the string value; field.set throws for a type that
			// cannot hold a String.
			field.set(obj, cursor.getString(index));
		}
	}
}
