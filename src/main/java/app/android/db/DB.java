/*
 * Maps plain Java objects onto SQLite tables by reflection: the table is the object's class simple
 * name in lower case, and fields are matched to columns by name. save, remove and getList each
 * open the writable database, do their work and close it again, so getColumnNames and
 * getPrimaryKey only work between open() and close(). One shared instance is built on the first
 * getInstance call. When saving, the primary key parsed from the table's CREATE statement decides
 * between update and insert.
 */
package app.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DB {
	/**
	 * Runs the raw SQL script when the database is created or its version changes; it is kept for
	 * the life of this instance and closed only by destroy.
	 */
	private DbHelperFactory.OpenHelper helper;
	/**
	 * Null whenever no operation is running; open() fills it and close() resets it, so the null
	 * check in open() avoids opening twice.
	 */
	protected SQLiteDatabase db;

	/**
	 * Synchronized so concurrent first calls build only one DB. The arguments count only on the
	 * first call: a later call with version 3 still returns the instance built with version 2.
	 */
	public static synchronized DB getInstance(String dbName, int scriptId, int version) {
		if (InstanceHolder.instance == null) {
			InstanceHolder.instance = new DB(dbName, scriptId, version);
		}
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		public static DB instance;
	}

	protected DB(String dbName, int scriptId, int version) {
		helper = new DbHelperFactory().createHelper(dbName, scriptId, version);
	}

	protected void open() {
		if (db == null) {
			db = helper.getWritableDatabase();
		}
	}

	protected void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public void destroy() {
		close();
		helper.close();
	}

	/**
	 * Writes one object to its class's table, updating the row whose primary key equals the
	 * object's key value, or inserting when there is none. Only fields whose names are table
	 * columns are written; a null object is ignored.
	 */
	public synchronized void save(Object object) {
		if (object == null) {
			return;
		}

		String name = object.getClass().getSimpleName().toLowerCase();

		open();

		// If no key column is found, the field lookup in getFieldValue fails and v is null, so the
		// object is inserted. The key field must be public, because getFieldValue uses getField.
		String primaryKey = getPrimaryKey(name);
		ContentValues contentValues = toContentValues(object, getColumnNames(name));
		String v = getFieldValue(object, primaryKey);
		// A null key, as on a new object, is not looked up: the object is inserted.
		Cursor cursor = v == null ? null : db.query(name, null, primaryKey + "=?", new String[] { v }, null, null, null);
		// A first row from moveToNext means a row with this key already exists.
		if (cursor != null && cursor.moveToNext()) {
			db.update(name, contentValues, primaryKey + "=?", new String[] { v });
		} else {
			db.insert(name, null, contentValues);
		}
		if (cursor != null)
			cursor.close();

		close();
	}

	/**
	 * Inserts each element into the table named after the first element's class, with columns read
	 * once from that table, inside one transaction that is committed only if the loop finishes.
	 * With clear set, the table is emptied first in the same transaction. Unlike save(Object), it
	 * never updates existing rows.
	 */
	public synchronized void save(List<?> list, boolean clear) {
		if (list == null || list.isEmpty()) {
			return;
		}

		String name = list.get(0).getClass().getSimpleName().toLowerCase();

		open();

		db.beginTransaction();
		try {
			if (clear) {
				db.execSQL("DELETE FROM " + name);
			}

			List<String> columns = getColumnNames(name);
			for (Object object : list) {
				db.insert(name, null, toContentValues(object, columns));
			}

			db.setTransactionSuccessful();
		} finally {
			// The transaction is ended and the connection closed even if an exception escapes the
			// loop.
			db.endTransaction();

			close();
		}
	}

	/**
	 * Deletes the row whose primary key equals the object's key field; when that value is null
	 * nothing is deleted.
	 */
	public synchronized void remove(Object object) {
		if (object == null) {
			return;
		}

		String name = object.getClass().getSimpleName().toLowerCase();

		open();

		String field = getPrimaryKey(name);
		String v = getFieldValue(object, field);
		if (v != null)
			db.delete(name, field + "=?", new String[] { v });

		close();
	}

	public synchronized <T> List<T> getList(Class<? extends T> clazz) {
		return getList(clazz, null);
	}

	/**
	 * Queries the class's table with an optional SQL where clause and its ? arguments, building
	 * one object per row; rows whose object can't be created are skipped. For example, a class
	 * named Note reads table note.
	 */
	public synchronized <T> List<T> getList(Class<? extends T> clazz, String condition, String... args) {
		List<T> list = new ArrayList<>();

		String name = clazz.getSimpleName().toLowerCase();

		open();

		Cursor cursor = db.query(name, null, condition, args, null, null, null);
		while (cursor.moveToNext()) {
			T object = cursorToObject(cursor, clazz);
			if (object != null) {
				list.add(object);
			}
		}
		cursor.close();

		close();

		return list;
	}

	/**
	 * Loads every matching row through getList and returns the first one, or null when nothing
	 * matches.
	 */
	public synchronized <T> T getObject(Class<? extends T> clazz, String condition, String... args) {
		List<T> list = getList(clazz, condition, args);
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Needs a public no-argument constructor. It fills only public fields, inherited ones
	 * included, whose names are column names, and leaves fields of other types at their defaults.
	 * A boolean becomes true when the stored int is above 0. It returns null if the object can't
	 * be created.
	 */
	private <T> T cursorToObject(Cursor cursor, Class<? extends T> clazz) {
		try {
			T object = clazz.newInstance();

			Field[] fields = clazz.getFields();
			for (Field field : fields) {
				int index = cursor.getColumnIndex(field.getName());
				if (index == -1) {
					continue;
				}

				field.setAccessible(true);

				Class<?> type = field.getType();
				if (type == int.class || type == Integer.class) {
					field.set(object, cursor.getInt(index));
				} else if (type == long.class || type == Long.class) {
					field.set(object, cursor.getLong(index));
				} else if (type == boolean.class || type == Boolean.class) {
					field.set(object, cursor.getInt(index) > 0);
				} else if (type == float.class || type == Float.class) {
					field.set(object, cursor.getFloat(index));
				} else if (type == double.class || type == Double.class) {
					field.set(object, cursor.getDouble(index));
				} else if (type == String.class) {
					field.set(object, cursor.getString(index));
				} else if (type == short.class || type == Short.class) {
					field.set(object, cursor.getShort(index));
				}
			}

			return object;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Uses declared fields of any visibility, but not inherited ones, filtered to the table's
	 * columns. Booleans are stored as 1 or 0 and a null Boolean as null; the boxed casts work
	 * because field.get boxes primitives. It returns null on an access failure.
	 */
	private ContentValues toContentValues(Object object, List<String> columns) {
		try {
			ContentValues values = new ContentValues();

			Field[] fields = object.getClass().getDeclaredFields();

			for (Field field : fields) {
				if (!columns.contains(field.getName())) {
					continue;
				}

				field.setAccessible(true);

				Class<?> type = field.getType();
				if (type == int.class || type == Integer.class) {
					values.put(field.getName(), (Integer) field.get(object));
				} else if (type == long.class || type == Long.class) {
					values.put(field.getName(), (Long) field.get(object));
				} else if (type == boolean.class || type == Boolean.class) {
					Boolean value = (Boolean) field.get(object);
					values.put(field.getName(), value == null ? null : value ? 1 : 0);
				} else if (type == float.class || type == Float.class) {
					values.put(field.getName(), (Float) field.get(object));
				} else if (type == double.class || type == Double.class) {
					values.put(field.getName(), (Double) field.get(object));
				} else if (type == String.class) {
					values.put(field.getName(), (String) field.get(object));
				} else if (type == short.class || type == Short.class) {
					values.put(field.getName(), (Short) field.get(object));
				}
			}

			return values;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the public field's value as text, or null when the value is null or the field is
	 * missing or unreadable.
	 */
	private String getFieldValue(Object object, String field) {
		try {
			Class<?> clazz = object.getClass();
			Object value = clazz.getField(field).get(object);
			return value == null ? null : value.toString();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	private List<String> getColumnNames(String name) {
		List<String> columns = new ArrayList<>();

		// The cursor over the whole table is used only for its column names and is closed straight
		// away.
		Cursor cursor = db.query(name, null, null, null, null, null, null);
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			columns.add(cursor.getColumnName(i));
		}
		cursor.close();

		return columns;
	}

	// 从sqlite_master的建表语句中解析主键列名
	private String getPrimaryKey(String name) {
		String primaryKey = "";
		Cursor cursor = db.query("sqlite_master", null, "type=? and name=?", new String[] { "table", name }, null,
				null, null);
		// sqlite_master holds at most one table row per name, so this loop runs once, or not at
		// all, and the key stays "".
		while (cursor.moveToNext()) {
			String sql = cursor.getString(cursor.getColumnIndex("sql"));
			// For "CREATE TABLE user (id INTEGER PRIMARY KEY, name TEXT)", the text between the
			// first "(" and last ")" is split on commas. The first part containing "primary"
			// yields "id". The result is "" when no part matches.
			int start = sql.indexOf("(") + 1;
			int end = sql.lastIndexOf(")");
			String str = sql.substring(start, end);
			String[] arr = str.split(",");
			for (String part : arr) {
				String field = part.trim();
				if (field.toLowerCase().contains("primary")) {
					primaryKey = field.substring(0, field.indexOf(" "));
					break;
				}
			}
		}
		cursor.close();

		return primaryKey;
	}
}
