package com.galtanix.portal.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;
import com.galtanix.portal.facebook.FriendPickerApplication;
import com.galtanix.portal.utilities.NotificationManager;
import com.galtanix.portal.utilities.NotificationsHolder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SMSContentObserver extends ContentObserver {
	Context context;
	ThreadList tl;
	Def d = new Def();
	SMSActivity smsa = new SMSActivity();
	PortalService ps = new PortalService();
	NotificationManager nm = new NotificationManager();
	/**
	 * Shared by every instance and by both tasks; it holds the id of the last message handled so
	 * the same change is not handled twice. It starts empty, so the first message seen always
	 * counts as new.
	 */
	static String msgID = "";
	public static boolean SMSShow = false;
	
	public SMSContentObserver(Context contxt) {
		// No Handler is given, so onChange runs on whichever thread delivers the change; the
		// provider work is done in AsyncTasks.
		super(null);  
		context = contxt;
		tl = new ThreadList(context);
	}

	@Override
	public boolean deliverSelfNotifications(){
		// The read-flag updates below change the provider again and bring this observer back here;
		// the msgID check keeps those repeat calls from re-handling the same message.
		return true;
	}
	
	@Override
	public void onChange(boolean selfChange) {        
	    super.onChange(selfChange);
	    
	    // While a conversation screen is showing, its list is refreshed; otherwise a callout is
	    // raised. The badge is updated in both cases.
	    if (SMSShow){
	    	conversationTask oct = new conversationTask();
			oct.execute();
	    } else {
	    	notifyTask tmpT = new notifyTask(context);
		    tmpT.execute();
	    }
		    
		NotificationManager.msgBadgeTask mbT = nm.new msgBadgeTask(context);
		mbT.execute();
	}

	/**
	 * Adds the newest message of the open thread to its list, if it is not listed yet. Also
	 * rebuilds the thread list from the 12 most recent threads.
	 */
	class conversationTask extends AsyncTask<Void, Void, Void> {
		String id = null, address, locked, sent, read, type, subject, body;
		Long date;
		ArrayList<ThreadList.Holder> tmparray = new ArrayList<ThreadList.Holder>();
		boolean contains = false;

		@Override
		protected Void doInBackground(Void... arg0) {
			ContentResolver contentResolver = context.getContentResolver();
			final String[] projection = new String[] { "_id", "ct_t" };
			Uri uri = Uri.parse("content://mms-sms/conversations/"+SMSActivity.threadID);
			Cursor c = contentResolver.query(uri, projection, null, null, null);
				
			// The last row of the thread is taken as its newest message.
			if (c.moveToLast()) {
				if (!msgID.equals(c.getString(c.getColumnIndex("_id")))){
					// These two content types mark the row as MMS; any other value is handled as
					// SMS.
					if ("application/vnd.wap.multipart.related".equals(c.getString(c.getColumnIndex("ct_t")))||
							"application/vnd.wap.multipart.mixed".equals(c.getString(c.getColumnIndex("ct_t")))){
						msgID = c.getString(c.getColumnIndex("_id"));
						
						id = c.getString(c.getColumnIndex("_id"));
						address = getAddressNumber(id);
						
						Uri myMessage = Uri.parse("content://mms/");
						ContentResolver cr = context.getContentResolver();
						Cursor cm = cr.query(myMessage, new String[] {"*"}, "_id = " + id, null, null);
						
						if (cm.moveToFirst()) {
							// MMS dates are in seconds and SMS dates in milliseconds, so 1,000 s
							// becomes 1,000,000 ms to match.
							date = cm.getLong(cm.getColumnIndex("date")) * 1000L;
							type = "mms";
							subject = "";
							body = "";
							locked = cm.getString(cm.getColumnIndex("locked"));
							sent = smsa.getMMSType(id);
							read = cm.getString(cm.getColumnIndex("read"));
							
							// An MMS in the open thread is marked read whatever its sender. An SMS
							// is marked read only when its address matches the open conversation.
							if (read.equals("0")) {
								String strFilter = "_id=" + id;
							    ContentValues args = new ContentValues();
							    args.put("read", "1");
							    cr.update(myMessage, args, strFilter, null);
							}
						}
						
						cm.close();
						
						String selection = "mid=" + id;
						Uri mu = Uri.parse("content://mms/part/");
						final String[] project = new String[] { "*" };
						
						Cursor cursor = context.getContentResolver()
								.query(mu, project, selection,null, null);
						// If several text/plain parts exist, the last one read wins.
						if (cursor.moveToFirst()) {
							do {
								String partId = cursor.getString(cursor.getColumnIndex("_id"));
								String ct = cursor.getString(cursor.getColumnIndex("ct"));
	
								if ("text/plain".equals(ct)){
									String data = cursor.getString(cursor.getColumnIndex("_data"));
									// A non-null _data means the text is stored as a file and is
									// read through getMmsText; otherwise it is in the text column.
									if (data != null) {
										body = smsa.getMmsText(partId);
									} else {
										body = cursor.getString(cursor.getColumnIndex("text"));
									}
								}
							} while (cursor.moveToNext());
						}
						cursor.close();
					} else {
						Uri uriSMSURI = Uri.parse("content://sms/");
						Cursor cur = context.getContentResolver().query(uriSMSURI, null, null, null, null);
						
						if (cur.moveToNext() && !msgID.equals(cur.getString(cur.getColumnIndex("_id")))) {
							msgID = cur.getString(cur.getColumnIndex("_id"));
							
							// An empty signature adds nothing; otherwise it is appended on a new
							// line.
							String sig = PreferenceManager.getDefaultSharedPreferences(context).getString("smsSignature", "").equals("") ? ""
									: "\n"+PreferenceManager.getDefaultSharedPreferences(context).getString("smsSignature", "");
							
							id = cur.getString(cur.getColumnIndex("_id"));
							address = cur.getString(cur.getColumnIndex("address"));
							date = cur.getLong(cur.getColumnIndex("date"));			
							type = "sms";
							subject = cur.getString(cur.getColumnIndex("subject"));
							// The signature is added only to rows of type "2".
							body = cur.getString(cur.getColumnIndex("body")) + ("2".equals(cur.getString(cur.getColumnIndex("type"))) ? sig : "");
							locked = cur.getString(cur.getColumnIndex("locked"));
							sent = cur.getString(cur.getColumnIndex("type"));
							read = cur.getString(cur.getColumnIndex("read"));						
							
							if (read.equals("0") && SMSActivity.address.equals(address)){
								String strFilter = "_id=" + id;
								
							    ContentValues args = new ContentValues();
							    args.put("read", "1");
							    context.getContentResolver().update(uriSMSURI, args, strFilter, null); 
							}
						}
						
						cur.close();
					}
					
					// contains stops a message already in the adapter from being added twice. id
					// stays null when nothing new was found.
					if (id != null){
						for (int i=0;i<SMSActivity.aadapter.getCount();i++){
							if (SMSActivity.aadapter.getItem(i).id.equals(id)){
								contains = true;
							}
						}
					}
				}
			}
			
			c.close();
			
			uri = Uri.parse("content://mms-sms/conversations?simple=true");
			c = context.getContentResolver().query(uri, null, null, null, " date DESC");
			
			if (c.moveToFirst()){
				ArrayList<String> blacklist = d.loadArray("smsblacklist", "blacklist", context); 
					// At most 12 threads are listed, newest first. The loop stops early when fewer
					// rows exist.
					for(int in=0;in<12;in++){
						try {
							String cid = "";
							// getColumnIndexOrThrow throws IllegalArgumentException where this
							// column is absent, which sends each row to the catch branch below.
							String[] rids = c.getString(c.getColumnIndexOrThrow("recipient_address")).split(";");
							
							for(int i=0;i<rids.length;i++){
								cid = cid + Def.getContactId(context, rids[i]) + ", ";
							}
							
							// Drops the trailing ", ", e.g. "12, 34, " becomes "12, 34". An empty
							// string stays empty.
							if (cid.length() >= 2){
								cid = cid.substring(0, cid.length() - 2);
							}
							
							// Blacklist entries have the form "name <address>", so the key must be
							// built the same way.
							if (!blacklist.contains(c.getString(c.getColumnIndexOrThrow("name")) + " <" + c.getString(c.getColumnIndexOrThrow("recipient_address")) + ">")){
								String snippet ;
								
								if (c.getString(c.getColumnIndexOrThrow("snippet")) != null && c.getString(c.getColumnIndexOrThrow("snippet")).length() != 0 ){
									snippet = c.getString(c.getColumnIndexOrThrow("snippet"));
								} else {
									// An empty or null snippet is shown as "<MMS>".
									snippet = "<MMS>";
								}
								
								tmparray.add(tl.new Holder(c.getString(c.getColumnIndexOrThrow("_id")), cid, c.getString(c.getColumnIndexOrThrow("read")), ThreadList.nameOf(c).replaceAll(";", ", "), c.getString(c.getColumnIndexOrThrow("recipient_address")).replaceAll(";", ", "), snippet));
							}
						} catch (IllegalArgumentException e) {
							// Provider has no recipient_address column; resolve recipients via canonical addresses
							String cid = "";
							String name = "";
							String address = "";
							
							// recipient_ids are space-separated; each one is resolved to an
							// address through canonical-address.
							String[] rids = c.getString(c.getColumnIndex("recipient_ids")).split(" ");
							
							for(int i=0;i<rids.length;i++){
								Cursor cur =  context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-address/" + rids[i]), 
										null, null, null, null);
					
								if (cur.moveToFirst()) {
									address = address + cur.getString(cur.getColumnIndexOrThrow("address")) + ", ";
				
									String addressH = cur.getString(cur.getColumnIndexOrThrow("address"));
									String cnid = Def.getContactId(context, addressH);
									cid = cid + cnid + ", ";
									String nameH = Def.getContactName(context, cnid);
									// The raw address is used as the name when no contact name is
									// found.
									name = name + ((nameH.equals(""))?addressH:nameH) + ", ";
								}
								
								cur.close();
							}
							
							if (cid.length() >= 2){
								cid = cid.substring(0, cid.length() - 2);
							}
				
							if (name.length() >= 2){
								name = name.substring(0, name.length() - 2);
							}
						
							if (address.length() >= 2){
								address = address.substring(0, address.length() - 2);
							}
							
							if (!blacklist.contains(name + " <" + address + ">")){
								String snippet = (c.getString(c.getColumnIndexOrThrow("snippet")) != null && c.getString(c.getColumnIndexOrThrow("snippet")).length() != 0) ? c.getString(c.getColumnIndex("snippet")) : "<MMS>";
								
								tmparray.add(tl.new Holder(c.getString(c.getColumnIndex("_id")), cid, c.getString(c.getColumnIndex("read")), name, address, snippet));
							}
						}
						
						if (!c.moveToNext()){
			    			break;
			    		}
					}
			}
			
			c.close();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Only a new message that is not yet listed, and belongs to the open conversation, is
			// added.
			if (id!=null && !contains){
				if (SMSActivity.address.equals(address)){
					Uri my_contact_Uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,Def.getContactId(context, address));
					InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream( context.getContentResolver(),my_contact_Uri);
					BufferedInputStream buf = new BufferedInputStream(photo_stream);
					Bitmap btmp = BitmapFactory.decodeStream(buf);
					try {
						buf.close();
					} catch (IOException e) {
					}

					SMSActivity.aadapter.add(smsa.new Holder(id, btmp, date, type, subject, body, locked, sent, read));
					SMSActivity.aadapter.notifyDataSetChanged();
				}		
			}

			//update sms threads			
			ThreadList.arrayAdapter.clear();
			// The thread list is replaced as a whole with the rows built in the background.
			ThreadList.arrayAdapter.addAll(tmparray);
			ThreadList.arrayAdapter.notifyDataSetChanged();
		}

	}
	
	 /**
	  * Returns the first non-null address of type 137 for the MMS id, or "" when there is none.
	  */
	 public static String getMMSAddress(Context context, String id) {
	        String addrSelection = "type=137 AND msg_id=" + id;

	        String uriStr = MessageFormat.format("content://mms/{0}/addr", id);
	        Uri uriAddress = Uri.parse(uriStr);
	        String[] columns = { "address" };
	        Cursor cursor = context.getContentResolver().query(uriAddress, columns, addrSelection, null, null);
	        String address = "";
	        if (cursor.moveToFirst()) {
	            do {
	                String s = cursor.getString(cursor.getColumnIndex("address"));
	                if (s != null) {
	                    address = s;
	                    break;
	                }
	            } while (cursor.moveToNext());
	        }
	        if (cursor != null) {
	            cursor.close();
	        }
	        return address;
	    }
	 
	 private String getContactName(Context context, String number) {
		    // Falls back to the number itself when no contact matches or the query returns null.
		    String name = number;

		    // define the columns I want the query to return
		    String[] projection = new String[]{"display_name", "_id"};

		    // encode the phone number and build the filter URI
		    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

		    // query time
		    Cursor c = context.getContentResolver().query(contactUri, projection, null, null, null);

		    if(c != null) {
		        if(c.moveToFirst()) {
		            name = c.getString(c.getColumnIndex("display_name"));
		        }
		        c.close();
		    }

		    return name;
		}

	 /**
	  * Same lookup as getMMSAddress, but uses this observer's context.
	  */
	 private String getAddressNumber(String id) {
	        String selectionAdd = "type=137 AND msg_id=" + id;
	        String uriStr = MessageFormat.format("content://mms/{0}/addr", id);
	        Uri uriAddress = Uri.parse(uriStr);
	        String[] columns = { "address" };
	        Cursor cAdd = context.getContentResolver().query(uriAddress, columns,
	                selectionAdd, null, null);
	        String name = "";
	        if (cAdd.moveToFirst()) {
	            do {
	                String number = cAdd.getString(cAdd.getColumnIndex("address"));
	                if (number != null) {
	                	name = number;
	                    break;
	                }
	            } while (cAdd.moveToNext());
	        }
	        if (cAdd != null) {
	            cAdd.close();
	        }
	        return name;
	    }
	 
	// The time a callout shows, e.g. 9:05 PM
	public static String time() {
		Calendar c = Calendar.getInstance();
		// Calendar.HOUR gives 0 for noon and midnight; here that shows as 12, so 00:07 becomes
		// "12:07 AM".
		int hour = (c.get(Calendar.HOUR)==0)?12:c.get(Calendar.HOUR);
		int min = c.get(Calendar.MINUTE);
		int am_pm = c.get(Calendar.AM_PM);
		// Minutes under 10 get a leading zero, e.g. 21:05 becomes "9:05 PM".
		return hour + ":" + ((String.valueOf(min).length()==1)?("0"+min):min) + ((am_pm==Calendar.AM)?" AM":" PM");
	}

	/**
	 * Finds the newest message of the most recent thread and raises a callout for it if it has not
	 * been handled yet.
	 */
	class notifyTask extends AsyncTask<Void, Void, Void> {
		String read = "", type = "", title = "", body = "", num = "";
		boolean show = false;
		Context context;
		
		public notifyTask(Context context){
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");

			Cursor c = context.getContentResolver().query(uri, null, null, null, " date DESC");
			String thread = "";
			// With date DESC, the first row is the most recently active thread.
			if (c.moveToNext() ) {
				thread = c.getString(c.getColumnIndex("_id"));
			}
			
			c.close();
			
			ContentResolver contentResolver = context.getContentResolver();
			final String[] projection = new String[] { "_id", "ct_t" };
			uri = Uri.parse("content://mms-sms/conversations/"+thread);
			c = contentResolver.query(uri, projection, null, null, null);
				
			if (c.moveToLast()) {
				if ("application/vnd.wap.multipart.related".equals(c.getString(c.getColumnIndex("ct_t")))||
						"application/vnd.wap.multipart.mixed".equals(c.getString(c.getColumnIndex("ct_t")))){
					Uri uriSMSURI = Uri.parse("content://mms");
					Cursor cur = context.getContentResolver().query(uriSMSURI, null, null, null, null);

					if (cur.moveToNext()) {
						if (!msgID.equals(cur.getString(cur.getColumnIndex("_id")))) {
							read = cur.getString(cur.getColumnIndex("read"));
							type = "mms";
							num = getMMSAddress(context, cur.getString(cur.getColumnIndex("_id")));
							title = getContactName(context,num);
							// An MMS callout shows a fixed placeholder instead of its parts.
							body = "<MMS>";
							// Updating the shared msgID also keeps conversationTask from adding
							// this message again.
							msgID = cur.getString(cur.getColumnIndex("_id"));
							show = true;
						}
					}
					
					cur.close();
				} else {
					Uri uriSMSURI = Uri.parse("content://sms");
					Cursor cur = context.getContentResolver().query(uriSMSURI, null, null, null, null);
	
					if (cur.moveToNext()) {
						if (!msgID.equals(cur.getString(cur.getColumnIndex("_id")))) {
							read = cur.getString(cur.getColumnIndex("read"));
							type = cur.getString(cur.getColumnIndex("type"));
							num = cur.getString(cur.getColumnIndex("address"));
							title = getContactName(context,num);
							body = cur.getString(cur.getColumnIndex("body"));
							msgID = cur.getString(cur.getColumnIndex("_id"));
							show = true;
						}
					}
					
					cur.close();
				}
			}
			
			c.close();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			//notifications
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			ArrayList<String> blacklist = d.loadArray("smsblacklist", "blacklist", context); 
			
			// A callout is raised only for a newly found, unread, incoming SMS (type "1") or MMS.
			// The smsCallout setting must be on (it is on by default), and the sender must not be
			// blacklisted.
			if (read.equals("0") && (type.equals("1") || type.equals("mms")) && prefs.getBoolean("smsCallout", true) && show &&
					!blacklist.contains(title + " <" + num + ">")) {
				String time = time();
				
				FriendPickerApplication.getApplication().addNotification(
						new NotificationsHolder(BitmapFactory.decodeResource(context.getResources(), R.drawable.sms), time, 
								title, body, null, "portalSMS", num, "com.galtanix.portal.SMS"));
				
				PortalService.getPortalService().showCallout(context, 0);
				PortalService.notifyUser();					
			}
		}
	  }
}
