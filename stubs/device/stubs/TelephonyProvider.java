// Stand-in for the phone's SMS/MMS provider (authorities sms, mms and mms-sms), which Robolectric lacks.
// SMS rows are grouped in threads by address; the conversations list is computed from them.
package stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class TelephonyProvider extends SQLiteStandIn {

	@Override
	String[] schema() {
		return new String[] {
				"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, date INTEGER, type INTEGER, "
						+ "subject TEXT, body TEXT, locked INTEGER DEFAULT 0, read INTEGER DEFAULT 0)",
				"CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)",
				"CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
				"CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER, "
						+ "locked INTEGER DEFAULT 0, ct_t TEXT)",
				"CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, _data TEXT, text TEXT)",
				"CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, type INTEGER, address TEXT)" };
	}

	@Override
	String table(Uri uri) {
		String path = uri.getPath();
		if (uri.getAuthority().equals("mms"))
			return path.contains("part") ? "part" : path.contains("addr") ? "addr" : "mms";
		return "sms";
	}

	@Override
	String view(Uri uri) {
		String path = uri.getPath();
		if (uri.getAuthority().equals("sms") && (path.startsWith("/inbox") || path.startsWith("/sent")))
			return "SELECT * FROM sms WHERE type = " + (path.startsWith("/inbox") ? 1 : 2);
		if (!uri.getAuthority().equals("mms-sms"))
			return null;
		if (path.startsWith("/canonical-address/"))
			return "SELECT * FROM canonical_addresses WHERE _id = " + Long.parseLong(uri.getLastPathSegment());
		if (path.matches("/conversations/\\d+"))
			return "SELECT _id, thread_id, address, date, body, type, read, NULL AS ct_t FROM sms WHERE thread_id = "
					+ Long.parseLong(uri.getLastPathSegment()) + " ORDER BY date";
		return "SELECT t._id AS _id, MAX(s.date) AS date, MIN(s.read) AS read, t.recipient_ids AS recipient_ids, "
				+ "(SELECT body FROM sms WHERE thread_id = t._id ORDER BY date DESC LIMIT 1) AS snippet "
				+ "FROM threads t JOIN sms s ON s.thread_id = t._id GROUP BY t._id";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Like the phone's provider, SMS come newest first unless asked otherwise
		if (sortOrder == null && uri.getAuthority().equals("sms"))
			sortOrder = "date DESC";
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	// Like the phone's provider, every change of a message is a change of the conversations too
	@Override
	void changed(Uri uri) {
		super.changed(uri);
		getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getAuthority().equals("sms")) {
			values = new ContentValues(values);
			if (uri.getPath().startsWith("/inbox") || uri.getPath().startsWith("/sent"))
				values.put("type", uri.getPath().startsWith("/inbox") ? 1 : 2);
			if (!values.containsKey("thread_id"))
				values.put("thread_id", threadOf(values.getAsString("address")));
		}
		return super.insert(uri, values);
	}

	// The thread of one address, made on its first message
	long threadOf(String address) {
		String recipient = String.valueOf(idOf("canonical_addresses", "address", address));
		return idOf("threads", "recipient_ids", recipient);
	}

	long idOf(String table, String column, String value) {
		Cursor c = helper.getReadableDatabase().query(table, new String[] { "_id" }, column + " = ?", new String[] { value }, null, null, null);
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues row = new ContentValues();
		row.put(column, value);
		return helper.getWritableDatabase().insert(table, null, row);
	}
}
