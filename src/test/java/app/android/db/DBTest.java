/*
 * Runs DB against a Robolectric database and checks what its callers rely on: the script runs on
 * creation and on a version bump, save inserts or updates by key, list saves append or replace,
 * conditions select rows and remove deletes by key. Results are read back through DB, or through a
 * fresh DB on the same file, so they show what a later open sees. Each test assumes its tables
 * start empty.
 */
package app.android.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import x.android.R;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

	public static class Item {
		public int id;
		public String name;
		public long total;
		public boolean flag;
		public float ratio;
		public double amount;
		public short level;
		public String extra;
	}

	public static class Note {
		public String code;
		public String body;
	}

	/** Its key column comes after a sized one; count is private and id is null until saved. */
	public static class Tag {
		public Integer id;
		public String label;
		public Boolean shown;
		private long count = 5;
	}

	/** A class without a table. */
	public static class Missing {
	}

	private final DB db = new DB("test.db", R.raw.script, 1) {
	};

	private static Item item(int id, String name) {
		Item item = new Item();
		item.id = id;
		item.name = name;
		return item;
	}

	private static Note note(String code, String body) {
		Note note = new Note();
		note.code = code;
		note.body = body;
		return note;
	}

	private static int[] ids(List<Item> items) {
		return items.stream().mapToInt(item -> item.id).toArray();
	}

	@Test
	public void scriptRunsOnCreateAndAgainOnUpgrade() {
		DB first = DB.getInstance("script.db", R.raw.script, 1);
		first.save(item(1, "a"));
		first.save(note("k", "v"));
		assertEquals(1, first.getList(Item.class).size());

		// The note table is dropped outside DB so that only a rerun of the script at version 2 can
		// bring it back; the Item row surviving shows the upgrade keeps existing data.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("script.db").getPath();
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		raw.execSQL("DROP TABLE note");
		raw.close();

		DB upgraded = new DB("script.db", R.raw.script, 2) {
		};
		upgraded.save(note("k", "v"));
		assertEquals(1, upgraded.getList(Note.class).size());
		assertEquals(1, upgraded.getList(Item.class).size());
	}

	@Test
	public void saveInsertsThenUpdatesByPrimaryKey() {
		Item item = item(1, "a");
		// extra has no column: it is skipped on save and comes back null.
		item.extra = "no column";
		db.save(item);
		item.name = "b";
		// 2^40 does not fit an int, so reading it back shows the long column is not truncated.
		item.total = 1L << 40;
		item.flag = true;
		item.ratio = 1.5f;
		item.amount = 2.25;
		item.level = 7;
		db.save(item);

		List<Item> items = db.getList(Item.class);
		assertEquals(1, items.size());
		Item read = items.get(0);
		assertEquals("b", read.name);
		assertEquals(1L << 40, read.total);
		assertTrue(read.flag);
		assertEquals(1.5f, read.ratio, 0);
		assertEquals(2.25, read.amount, 0);
		assertEquals(7, read.level);
		assertNull(read.extra);

		// Notes are keyed by code: the second save of k overwrites the first, leaving k=2 and m=3.
		db.save(note("k", "1"));
		db.save(note("k", "2"));
		db.save(note("m", "3"));
		assertEquals("2", db.getObject(Note.class, "code=?", "k").body);
		assertEquals(2, db.getList(Note.class).size());
	}

	@Test
	public void saveListAppendsOrReplaces() {
		db.save(Arrays.asList(item(1, "a"), item(2, "b")), false);
		db.save(Arrays.asList(item(3, "c")), false);
		assertEquals(3, db.getList(Item.class).size());

		// true replaces every row, but an empty list with true leaves the rows alone, so item 4 is
		// still the only one.
		db.save(Arrays.asList(item(4, "d")), true);
		db.save(Collections.<Item>emptyList(), true);
		assertEquals(4, db.getObject(Item.class, null).id);
		assertEquals(1, db.getList(Item.class).size());
	}

	@Test
	public void queriesByConditionAndRemovesByKey() {
		Item b = item(2, "b");
		db.save(Arrays.asList(item(1, "a"), b, item(3, "b")), false);

		// Rows come back in insertion order, and getObject gives the first match.
		assertArrayEquals(new int[] { 2, 3 }, ids(db.getList(Item.class, "name=?", "b")));
		assertEquals(2, db.getObject(Item.class, "name=?", "b").id);
		assertNull(db.getObject(Item.class, "name=?", "z"));

		// Removal goes by key: item 3 shares the name b but stays.
		db.remove(b);
		assertEquals(3, db.getObject(Item.class, "name=?", "b").id);
		assertEquals(2, db.getList(Item.class).size());
	}

	@Test
	public void saveTakesBoxedAndPrivateFieldsAndANewKey() {
		Tag tag = new Tag();
		tag.label = "a";
		tag.shown = true;
		db.save(tag);
		// A Tag with a null id matches no row, so this removes nothing.
		db.remove(new Tag());
		// Querying by count finds the row only because the private field was saved with its
		// default of 5.
		Tag read = db.getObject(Tag.class, "count=?", "5");
		assertEquals(Integer.valueOf(1), read.id);
		assertTrue(read.shown);

		read.label = "b";
		db.save(read);
		assertEquals(1, db.getList(Tag.class).size());
		assertEquals("b", db.getObject(Tag.class, null).label);
	}

	@Test
	public void aFailedBatchSaveEndsItsTransaction() {
		try {
			// Missing has no table, so the batch throws; the later save, read back through a
			// second DB on the same file, shows the failed batch left no transaction open.
			db.save(Arrays.asList(new Missing()), true);
			fail();
		} catch (SQLiteException expected) {
		}
		db.save(item(1, "a"));
		assertEquals(1, new DB("test.db", R.raw.script, 1) {
		}.getList(Item.class).size());
	}
}
