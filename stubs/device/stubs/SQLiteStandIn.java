// Stand-in for the phone's own content providers, which Robolectric lacks (a device: not rebuilt).
// Each stand-in keeps its rows in SQLite, so that selections, sort orders, updates and deletes really apply,
// and tells the observers of its URI about every change.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class SQLiteStandIn extends ContentProvider {

	SQLiteOpenHelper helper;

	// The CREATE TABLE statements of this provider
	abstract String[] schema();

	// The table that a URI's rows live in
	abstract String table(Uri uri);

	// A SELECT for a URI that is not a plain table, else null
	String view(Uri uri) {
		return null;
	}

	String[] viewArgs(Uri uri) {
		return null;
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), getClass().getSimpleName() + ".db", null, 1) {
			public void onCreate(SQLiteDatabase db) {
				for (String table : schema())
					db.execSQL(table);
			}

			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String from = (view(uri) != null) ? "(" + view(uri) + ")" : table(uri);
		String[] args = concat(viewArgs(uri), selectionArgs);
		String columns = "*";
		if (projection != null && !(projection.length == 1 && projection[0].equals("*")))
			columns = String.join(", ", projection);
		String sql = "SELECT " + columns + " FROM " + from + ((selection == null) ? "" : " WHERE " + selection)
				+ ((sortOrder == null) ? "" : " ORDER BY " + sortOrder);
		return helper.getReadableDatabase().rawQuery(sql, args);
	}

	static String[] concat(String[] a, String[] b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		changed(uri);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		changed(uri);
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		changed(uri);
		return rows;
	}

	void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
