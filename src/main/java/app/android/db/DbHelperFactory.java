/*
 * Builds the SQLiteOpenHelper that DB uses, running a SQL script from a raw resource both when the
 * database is first created and when its version changes. createHelper has to run before the
 * helper opens the database, because it stores the context and resource id that loadScript reads
 * later. The script is split into statements at semicolons.
 */
package app.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import x.android.app.BaseApplication;

class DbHelperFactory {

	private Context context;
	private int resource;

	public OpenHelper createHelper(String dbName, int resource, int version) {
		// Uses the application-wide context from BaseApplication rather than one from the caller;
		// each helper reads the fields of the factory that created it.
		context = BaseApplication.instance;
		this.resource = resource;
		return new OpenHelper(context, dbName, version);
	}

	class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, int version) {
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("DBOpenHelper", "初始化数据库...");
			loadScript(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("DBOpenHelper", "更新数据库...");
			loadScript(db);
		}

		private void loadScript(SQLiteDatabase db) {
			InputStream is = context.getResources().openRawResource(resource);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			try {
				executeScript(db, br);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (isr != null) {
						isr.close();
					}
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Skips blank lines and lines starting with #, gathers lines until one contains a semicolon,
	 * then runs the gathered text up to that semicolon, dropping the rest of that line. For
	 * example, "CREATE TABLE t (" and "id INTEGER);" run as one statement. Leftover text without a
	 * semicolon runs at the end.
	 */
	private void executeScript(SQLiteDatabase db, BufferedReader br) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (TextUtils.isEmpty(line) || line.startsWith("#")) {
				continue;
			}
			int index = line.indexOf(';');
			if (index >= 0) {
				sb.append(line.substring(0, index + 1)).append('\n');
				db.execSQL(sb.toString());
				sb = new StringBuilder();
			} else {
				sb.append(line).append('\n');
			}
		}

		if (sb.length() > 0) {
			db.execSQL(sb.toString());
		}
	}
}
