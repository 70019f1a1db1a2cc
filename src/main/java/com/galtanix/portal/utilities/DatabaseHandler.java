/*
 * Stores the app's data in one SQLite database named "Portal", at version 1, with five tables:
 * bookmarks, callout apps, clicks, tabs and notifications. Each method gets a readable or writable
 * database from the helper and runs one query or change on it. Images are stored as PNG blobs. Tab
 * state is a Bundle written into a Parcel and stored as marshalled bytes. Readers use column
 * positions, so they depend on the column order set in onCreate.
 */
package com.galtanix.portal.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;

import com.galtanix.portal.CalloutApps;
import com.galtanix.portal.browser.TabView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	Context context;
	
	private static final String bookmarks_table = "bookmarks";
	private static final String callout_table = "callout_apps";
	private static final String clicks_table = "clicks" ;
	private static final String tabs_table = "tabs";
	private static final String notifications_table = "notifications";

	/**
	 * One bookmark row; id is column 0 read as a string, and icon is null when the row has no
	 * blob.
	 */
	public class Holder
	{ 
		public String id;
		public Bitmap icon;
		public String title;
		public String url;
		public String folder;
		
		public Holder(String id, Bitmap icon, String title, String url, String folder)
		{
			this.id = id;
			this.icon = icon;
			this.title = title;
			this.url = url;
			this.folder = folder;
		}
    }
	
	/**
	 * Replaced by a new list on each getBookmarks call and shared by every instance, so a list
	 * returned earlier is no longer this field after the next call.
	 */
	static ArrayList<Holder> holderarray;
	
	public DatabaseHandler(Context context) {
		// Raising this version number makes the helper call onUpgrade, which drops every table.
		super(context, "Portal", null, 1);
		this.context = context;
	}
	
	/**
	 * The helper calls this only when the database file does not yet exist; later schema changes
	 * reach existing installs only through onUpgrade.
	 */
	public void onCreate(SQLiteDatabase db) {
		
		// Bookmarks Table
        String CREATE_BOOKMARKS_TABLE = "CREATE TABLE " + bookmarks_table + "(id INTEGER PRIMARY KEY, icon BLOB, title TEXT, url TEXT, folder TEXT)";
        db.execSQL(CREATE_BOOKMARKS_TABLE);
        
     // Callout Apps Table
        String CREATE_CALLOUT_TABLE = "CREATE TABLE " + callout_table + "(id INTEGER PRIMARY KEY, package TEXT, show INTEGER)";
        db.execSQL(CREATE_CALLOUT_TABLE);
        
     // Clicks Table
        String CREATE_CLICKS_TABLE = "CREATE TABLE " + clicks_table + "(id INTEGER PRIMARY KEY, action TEXT)";
        db.execSQL(CREATE_CLICKS_TABLE);
        
     // Tabs Table
        String CREATE_TABS_TABLE = "CREATE TABLE " + tabs_table + "(id INTEGER PRIMARY KEY, bundle BLOB, icon BLOB, title TEXT, url TEXT)";
        db.execSQL(CREATE_TABS_TABLE);
        
     // Notifications Table
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE " + notifications_table + "(id INTEGER PRIMARY KEY, icon BLOB, title TEXT, message TEXT, intent BLOB)";
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);
	}
	
	/**
	 * Drops and recreates all five tables, so any version change loses every stored bookmark, tab
	 * and callout setting.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + bookmarks_table);
        db.execSQL("DROP TABLE IF EXISTS " + callout_table);
        db.execSQL("DROP TABLE IF EXISTS " + clicks_table);
        db.execSQL("DROP TABLE IF EXISTS " + tabs_table);
        db.execSQL("DROP TABLE IF EXISTS " + notifications_table);
 
        // Create tables again
        onCreate(db);
	}
	
	
	public ArrayList<Holder> getBookmarks() {
		
		holderarray = new ArrayList<Holder>();
		
	    SQLiteDatabase db = this.getReadableDatabase();
	    // SELECT * returns columns in CREATE order: 0 id, 1 icon, 2 title, 3 url, 4 folder, which
	    // the positional reads below rely on.
	    Cursor cursor = db.rawQuery("SELECT * FROM " + bookmarks_table, null);
	    
	    if (cursor.moveToFirst()) {
	        do {
	        	byte[] bb = cursor.getBlob(1);
	        	Bitmap icon = (bb == null) ? null : BitmapFactory.decodeByteArray(bb,0,bb.length);
	        	holderarray.add(
	        			new Holder(cursor.getString(0), icon, cursor.getString(2), cursor.getString(3), cursor.getString(4)) );	            
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    
	    return holderarray;
	}
	
	/**
	 * id is left out so INTEGER PRIMARY KEY assigns the next row id; a null icon leaves the column
	 * NULL, and getBookmarks reads that back as a null Bitmap.
	 */
	public void saveBookmark(Bitmap icon, String title, String url, String folder) {
		
	    SQLiteDatabase db = this.getWritableDatabase();
	    
	    ContentValues values = new ContentValues();
	    if (icon != null) {
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	// PNG is lossless, so the quality value of 100 has no effect on the bytes.
	    	icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
	    	values.put("icon", bos.toByteArray());
	    	} //fill in row values  
	    values.put("title", title);
	    values.put("url", url);
	    values.put("folder", folder);
	    
	    //insert row      
	    db.insert(bookmarks_table, null, values);
	    
	    db.close();
	  }
	
	/**
	 * Returns the number of rows changed, 0 when no row has this id; the icon column is not
	 * touched.
	 */
	public int updateBookmark(String id, String title, String url, String folder)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
	    values.put("folder", folder);

		return db.update(bookmarks_table, values, "id = ?", new String[] { id });

	}
	
	public void deleteBookmark(String id)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(bookmarks_table, "id = ?", new String[] { id });
	}

	/**
	 * Returns the show flag of the first row for the package, or 1 when there is no row, so an
	 * unknown package counts as shown.
	 */
	public int calloutSelected(String pname) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + callout_table + " WHERE `package`=?", new String[] { String.valueOf(pname) });
		
		int show = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("show")) : 1;
		cursor.close();
		return show;
	}
	
	/**
	 * Replaces the whole table: all rows are deleted, then one row is inserted per holder with
	 * checked stored as 1 or 0; duplicate package names give duplicate rows, and calloutSelected
	 * reads the first one.
	 */
	public void updateCallouts(ArrayList<CalloutApps.Holder> callout_array) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(callout_table, null, null);
		
		for (int i=0; i<callout_array.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("package", callout_array.get(i).pname);
		    values.put("show", callout_array.get(i).checked ? 1 : 0);
		    db.insert(callout_table, null, values);
		}
	}
	
	/**
	 * Changes only rows that exist; packages with no row keep the default of 1 from
	 * calloutSelected.
	 */
	public void updateAllCalloutApps(int show)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("show", show);

		db.update(callout_table, values, null, null);
	}
	
	/**
	 * Does not insert; if the package has no row, nothing changes and it still counts as shown.
	 */
	public void updateCalloutApp(String pname, int show)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("package", pname);
	    values.put("show", show);

		db.update(callout_table, values, "package = ?", new String[] { pname });
	}
	
	public boolean showCallout(String pname)
	{
		// True both for a stored 1 and for a package with no row.
		return calloutSelected(pname) == 1;
	}
	
	
	/**
	 * Returns the id of the first row the unordered SELECT yields, or -1 when the table is empty.
	 */
	public int firstTabID() {
		
		int id = -1;
		
		SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery("SELECT * FROM " + tabs_table, null);
	    
	    if (cursor.getCount() > 0) {
	    	if (cursor.moveToNext()) {
	    		id = cursor.getInt(0);
	    		cursor.close();
	    		return id;	    		
	    	}
	    	else {
	    		cursor.close();
	    		return id;
	    	}
	    }
	    else {
	    	cursor.close();
	    	return id;
	    }
	}
	
	public boolean tabsExist() {
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery("SELECT * FROM " + tabs_table, null); 
	    
	    if (cursor.getCount() > 0) {
	    	cursor.close();
	    	return true;	    		
	    }
	    else {
	    	cursor.close();
	    	return false;
	    }
	}
	
	/**
	 * Returns the new row id, or -1 when insert fails or an IOException is caught; a null bundle
	 * or icon leaves that column NULL.
	 */
	public long saveTab(Bundle bundle, Bitmap icon, String title, String url)
	{
		ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
		SQLiteDatabase db = this.getWritableDatabase();
		long new_id = -1;
		try {
			
			ContentValues values = new ContentValues();
		    if (bundle != null) {
		    	// The Bundle is written into a Parcel and its raw bytes are stored; getTabs and
		    	// restoreTab rebuild it with unmarshall and readBundle.
		    	Parcel p = Parcel.obtain();
		    	bundle.writeToParcel(p, 0);
		    	// OutputStream.write(byte[]) declares IOException, which is why this runs inside
		    	// the try.
		    	bos2.write(p.marshall());
		    	p.recycle();
		    	values.put("bundle", bos2.toByteArray());
		    }
		    if (icon != null) {
		    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    	icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
		    	values.put("icon", bos.toByteArray());
		    }
		    values.put("title", title);
		    values.put("url", url);
		    
		    bos2.close();
			
		    //insert row      
		    new_id = db.insert(tabs_table, null, values);
	    	
		} catch (IOException e) {}
	    
	    return new_id;
	}
	
	/**
	 * Unlike saveTab, bundle must not be null, because writeToParcel is called on it directly; a
	 * null icon keeps the stored icon. Returns the number of rows changed.
	 */
	public int updateTab(String id, Bundle bundle, Bitmap icon, String title, String url) {
		ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			Parcel p = Parcel.obtain();
	    	bundle.writeToParcel(p, 0);
	    	bos2.write(p.marshall());
	    	p.recycle();
	    	values.put("bundle", bos2.toByteArray());
		    if (icon != null) {
		    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    	icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
		    	values.put("icon", bos.toByteArray());
		    }
		    values.put("title", title);
		    values.put("url", url);
		    
		} catch (IOException e) {}
		return db.update(tabs_table, values, "id = ?", new String[] { id });
	}
	
	public ArrayList<TabView.Holder> getTabs() {
		
		// Holder is a non-static inner class of TabView, so an instance is needed to create it.
		TabView tv = new TabView();
		String id, title, url;
		ArrayList<TabView.Holder> array = new ArrayList<TabView.Holder>();
		
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery("SELECT * FROM " + tabs_table, null);
	    
	    if (cursor.moveToFirst()) {
	        do {
	        	// A row with a NULL bundle column yields this empty Bundle, not null.
	        	Bundle outState = new Bundle();
	        	
	        	id = cursor.getString(0);
	        	
	        	byte[] bb = cursor.getBlob(1);
	        	if (bb != null) {
	        		Parcel p = Parcel.obtain();
	        		p.unmarshall(bb, 0, bb.length);
	        		// unmarshall leaves the read position at the end of the data, so it is rewound
	        		// before readBundle.
	        		p.setDataPosition(0);
	        		outState = p.readBundle();
	        		p.recycle();
	        	}
		        
	        	byte[] ba = cursor.getBlob(2);
	        	Bitmap icon = (ba == null) ? null : BitmapFactory.decodeByteArray(ba,0,ba.length);
	        	
	        	title = cursor.getString(3);
	        	url = cursor.getString(4);
	        	array.add( tv.new Holder(id, outState, icon, title, url) );	           
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    
	    return array;
	}
	
	/**
	 * With no matching row this returns a Holder with null id, title, url and icon and an empty
	 * Bundle; tid is also null when the row exists but has no bundle blob.
	 */
	public TabView.Holder restoreTab(String id) {
		
		String tid = null;
		Bundle outState = new Bundle();
		Bitmap icon = null;
		String title = null;
		String url = null;	
		
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery("SELECT * FROM " + tabs_table + " WHERE id=?", new String[] { String.valueOf(id) });	    
	    if (cursor.moveToFirst()) {
	        	if (cursor.getBlob(1) != null) {
	        		tid = cursor.getString(0);	        	
		        	byte[] bb = cursor.getBlob(1);
		        	Parcel p = Parcel.obtain();
		        	p.unmarshall(bb, 0, bb.length);
		        	p.setDataPosition(0);
			        outState = p.readBundle();
			        p.recycle();
	        	}
	        	
	        	if (cursor.getBlob(2) != null) {
	        		byte[] ba = cursor.getBlob(2);
		        	icon = (ba == null) ? null : BitmapFactory.decodeByteArray(ba,0,ba.length);
	        	}
	        	
	        	title = cursor.getString(3);
	        	url = cursor.getString(4);
	    }
	    cursor.close();
	    
		TabView tv = new TabView();
	    return tv.new Holder(tid, outState, icon, title, url);
	}
	
	public void deleteTab(String id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(tabs_table, "id = ?", new String[] { id });
	}

}
