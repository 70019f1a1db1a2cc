// Stand-in for the phone's media store (authority media), which Robolectric lacks: the pictures' rows,
// inserted at content://media/external/images/media with _data (the file), date_added, width and height.
package stubs;

import android.net.Uri;

public class MediaProvider extends SQLiteStandIn {

	@Override
	String[] schema() {
		return new String[] { "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER, width INTEGER, height INTEGER)" };
	}

	@Override
	String table(Uri uri) {
		return "images";
	}
}
