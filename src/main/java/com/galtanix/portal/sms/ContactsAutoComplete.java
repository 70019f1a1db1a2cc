/*
 * Cursor adapter for a recipients autocomplete field that matches contacts by the name typed after
 * the last finished "Name <number>," entry. runQueryOnBackgroundThread cuts the typed text down to
 * that last fragment and queries phone rows whose upper-cased display name starts with it. newView
 * and bindView show the name, type label and number for each row. When a row is picked,
 * convertToString keeps the completed entries from ComposeSMS.autoTextView and appends the chosen
 * contact in the same "Name <number>, " format that ContactPicker writes.
 */
package com.galtanix.portal.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtanix.portal.R;

public class ContactsAutoComplete extends CursorAdapter implements Filterable {
	ComposeSMS csms = new ComposeSMS();
	/**
	 * Labels in order of the contact type code; the code is used directly as an index, and codes
	 * out of range show an empty label.
	 */
	String[] types = {"Custom","Home","Mobile","Work","Work Fax","Home Fax","Pager","Other"};
	private ContentResolver mContent;
	
	public ContactsAutoComplete(Context context, Cursor c) {
		super(context, c);

		mContent = context.getContentResolver();
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.recipientrow, null);
		
		TextView recipient_name = (TextView) view.findViewById(R.id.recipient_name);
		TextView recipient_type = (TextView) view.findViewById(R.id.recipient_type);
		TextView recipient_number = (TextView) view.findViewById(R.id.recipient_number);
		
		// The name and type columns must exist or this throws, while the number column is looked
		// up without that check.
		int nameIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		int typeIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
		int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		
		String name = cursor.getString(nameIdx);
		String type = cursor.getString(typeIdx);
		String number = cursor.getString(numberIdx);
		
		recipient_name.setText(name);
		// A null type or one past the end of the labels shows an empty label; for example "3"
		// shows "Work".
		recipient_type.setText((type != null && Integer.valueOf(type) < types.length) ? types[Integer.valueOf(type)] : "");
		recipient_number.setText(number);
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Finds the views by child position 0, 1 and 2 of a RelativeLayout, so recipientrow must
		// keep name, type and number in that order as its first children.
		int nameIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		int typeIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
		int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		
		String name = cursor.getString(nameIdx);
		String type = cursor.getString(typeIdx);
		String number = cursor.getString(numberIdx);
		
		((TextView)((RelativeLayout) view).getChildAt(0)).setText(name);
		((TextView)((RelativeLayout) view).getChildAt(1)).setText((type != null && Integer.valueOf(type) < types.length) ? types[Integer.valueOf(type)] : "");
		((TextView)((RelativeLayout) view).getChildAt(2)).setText(number);
	}

	@Override
	public String convertToString(Cursor cursor) {
		// Keep the recipients already completed and append the chosen contact
		String gotText = "";
		// Everything up to and including the last ">," is kept; for example "Ann <555>, Bo" keeps
		// "Ann <555>,".
		if(ComposeSMS.autoTextView.getText().toString().contains(">,") == true) {
			gotText = ComposeSMS.autoTextView.getText().toString().substring(0,ComposeSMS.autoTextView.getText().toString().lastIndexOf(">,")+2);
		}
				
		// Ensures one space before the new entry, which also gives a leading space when nothing
		// was kept.
		if(!gotText.endsWith(" ")) {
			gotText = gotText + " ";
		}
		
		// Picking Bob with number 666 after "Ann <555>, Bo" gives "Ann <555>, Bob <666>, ".
		gotText = gotText + cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) + " <" + cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)) + ">, ";
		
      	return gotText;
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor items = null;
		// Only the text after the last completed entry is searched; "Ann <555>, Bo" becomes " Bo",
		// and then "Bo" once one leading and one trailing space are trimmed.
		if(constraint.toString().contains(">,") == true) {
			constraint = constraint.toString().substring(constraint.toString().lastIndexOf(">,")+2,constraint.toString().length());
		}
		if(constraint.toString().startsWith(" ") == true) {
			constraint = constraint.toString().substring(1);
		}
		if(constraint.toString().endsWith(" ") == true) {
			constraint = constraint.toString().substring(0,constraint.length()-1);
		}
		// A registered FilterQueryProvider replaces the built-in contacts query.
		if(getFilterQueryProvider() != null){
		    items = getFilterQueryProvider().runQuery(constraint);
		}else{
		    StringBuilder buffer = null;
		    String[] args = null;
		    if(constraint != null){
		        buffer = new StringBuilder();
		        // data1 is the column behind Phone.NUMBER, so rows without a name or a number are
		        // skipped, as in ContactPicker.
		        buffer.append("display_name IS NOT NULL AND data1 IS NOT NULL AND ");
		        buffer.append("UPPER(");
		        buffer.append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		        buffer.append(") GLOB ?");
		        // GLOB is case-sensitive, so both the name and the pattern are upper-cased; "Bo"
		        // becomes "BO*" and matches names that start with "bo" in any case.
		        args = new String[] { constraint.toString().toUpperCase() + "*"};
		    }
		    items = mContent.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, buffer == null ? null : buffer.toString(), args, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
		}
		return items;

	}

}
