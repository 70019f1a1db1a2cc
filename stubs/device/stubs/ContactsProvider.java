// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks.
// Contacts are inserted at content://com.android.contacts/contacts (display_name), their numbers at
// content://com.android.contacts/data/phones (contact_id, data1 the number, data2 its type). There are no photos.
package stubs;

import android.net.Uri;

public class ContactsProvider extends SQLiteStandIn {

	@Override
	String[] schema() {
		return new String[] { "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)",
				"CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT, data2 INTEGER)" };
	}

	@Override
	String table(Uri uri) {
		return uri.getPath().startsWith("/data") ? "phones" : "contacts";
	}

	@Override
	String view(Uri uri) {
		String path = uri.getPath();
		if (path.endsWith("/photo"))
			return "SELECT NULL AS data15 WHERE 0";
		if (path.startsWith("/data/phones"))
			return "SELECT p._id AS _id, p.contact_id AS contact_id, c.display_name AS display_name, p.data1 AS data1, p.data2 AS data2, "
					+ "UPPER(c.display_name) AS sort_key FROM phones p JOIN contacts c ON c._id = p.contact_id";
		if (path.startsWith("/phone_lookup/"))
			return "SELECT c._id AS _id, c.display_name AS display_name FROM contacts c JOIN phones p ON p.contact_id = c._id WHERE p.data1 = ?";
		return null;
	}

	@Override
	String[] viewArgs(Uri uri) {
		return uri.getPath().startsWith("/phone_lookup/") ? new String[] { uri.getLastPathSegment() } : null;
	}
}
