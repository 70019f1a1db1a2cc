package com.galtanix.portal.sms;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;
import com.galtanix.portal.facebook.FriendPickerApplication;
import com.galtanix.portal.utilities.GalleryView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

// The portal's Messages: the conversation of threadID, with the thread list sliding over it
public class SMSActivity extends SherlockActivity {

	public static SherlockActivity smsActivity;
	public static String threadID;
	public static String name = "";
	public static String address = "";
	public static int offset = 0;
	public static EditText smset;
	public static SlidingDrawer slideMenu;
	public static ArrayAdapter<Holder> aadapter;
	Def d = new Def();

	public class Holder {
		public String id, type, subject, body, locked, sent, read;
		public Bitmap photo;
		public Long date;

		public Holder(String id, Bitmap photo, Long date, String type, String subject, String body, String locked, String sent, String read) {
			this.id = id;
			this.photo = photo;
			this.date = date;
			this.type = type;
			this.subject = subject;
			this.body = body;
			this.locked = locked;
			this.sent = sent;
			this.read = read;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		smsActivity = this;
		d.placeScreen(this);
		setContentView(R.layout.smsactivity);
		smset = (EditText) findViewById(R.id.smsReply);
		slideMenu = (SlidingDrawer) findViewById(R.id.slideMenu);
		aadapter = new ArrayAdapter<Holder>(this, R.layout.messagerow, R.id.messageBody, new ArrayList<Holder>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Holder message = getItem(position);
				((TextView) row.findViewById(R.id.messageBody)).setText(message.body);
				((TextView) row.findViewById(R.id.messageDate)).setText(DateFormat.format("MMM d, h:mm a", message.date));
				((ImageView) row.findViewById(R.id.messagePhoto)).setImageBitmap("1".equals(message.sent) ? message.photo : null);
				return row;
			}
		};
		ListView conversation = (ListView) findViewById(R.id.conversation);
		conversation.setAdapter(aadapter);
		// a long press forwards the message
		conversation.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				compose(aadapter.getItem(position).body);
				return true;
			}
		});

		findViewById(R.id.smsSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Drawable picture = smset.getCompoundDrawables()[2];
				if (picture != null) {
					if (!sendPicture(((BitmapDrawable) picture).getBitmap()))
						return;
				} else if (smset.getText().toString().trim().length() > 0) {
					sendSMS(SMSActivity.this, address, smset.getText().toString());
				}
				smset.setText("");
				smset.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		});
		findViewById(R.id.attach).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GalleryView gallery = new GalleryView(SMSActivity.this);
				final AlertDialog dialog = new AlertDialog.Builder(SMSActivity.this).setView(gallery).show();
				gallery.setOnGridViewEventListener(new GalleryView.OnGridViewEventListener() {
					public void onGridViewEventListener(Bitmap bitmap) {
						// shown at the reply field's height, handed on whole
						BitmapDrawable picture = new BitmapDrawable(getResources(), bitmap);
						int height = smset.getHeight() - smset.getPaddingTop() - smset.getPaddingBottom();
						picture.setBounds(0, 0, bitmap.getWidth() * height / bitmap.getHeight(), height);
						smset.setCompoundDrawables(null, null, picture, null);
						dialog.dismiss();
					}
				});
			}
		});
	}

	// This app sends only SMS: a picture goes to the phone's messaging app with the address and text; false where it can't be saved
	boolean sendPicture(Bitmap bitmap) {
		File file = new File(getExternalCacheDir(), "picture.png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			return false;
		}
		PortalService.removeViews = false;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/png");
		send.putExtra("address", address);
		send.putExtra("sms_body", smset.getText().toString());
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(send);
		return true;
	}

	public void sendSMS(Context context, String number, String text) {
		// the signature goes out with the text; the sent box keeps the text as typed
		String signature = PreferenceManager.getDefaultSharedPreferences(context).getString("smsSignature", "");
		String message = signature.equals("") ? text : text + "\n" + signature;
		// parts that each fit one SMS: of 153 characters in the GSM alphabet, else of 67, when one SMS can't hold it
		int[] length = SmsMessage.calculateLength(message, false);
		int size = (length[0] == 1) ? 160 : (length[3] == SmsMessage.ENCODING_7BIT) ? 153 : 67;
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < message.length(); i += size)
			parts.add(message.substring(i, Math.min(message.length(), i + size)));
		SmsManager.getDefault().sendMultipartTextMessage(number, null, parts, null, null);
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("body", text);
		values.put("date", System.currentTimeMillis());
		values.put("read", 1);
		context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
	}

	// Points threadID, name and address at the conversation last written to
	public void setUp() {
		Context context = FriendPickerApplication.getApplication();
		Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date DESC");
		if (c.moveToFirst()) {
			threadID = c.getString(c.getColumnIndex("thread_id"));
			address = c.getString(c.getColumnIndex("address"));
			name = Def.getContactName(context, Def.getContactId(context, address));
			offset = 0;
		}
		c.close();
	}

	public static String threadOf(Context context, String number) {
		Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), new String[] { "thread_id" }, "address = ?", new String[] { number }, null);
		String thread = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return thread;
	}

	public String getMMSType(String id) {
		Cursor c = FriendPickerApplication.getApplication().getContentResolver().query(Uri.parse("content://mms/"), new String[] { "msg_box" }, "_id = " + id, null, null);
		String type = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return type;
	}

	public String getMmsText(String partId) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			InputStream in = FriendPickerApplication.getApplication().getContentResolver().openInputStream(Uri.parse("content://mms/part/" + partId));
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
				text.write(buffer, 0, n);
			in.close();
		} catch (IOException e) {
		}
		return text.toString();
	}

	public int chatHeadHeight() {
		return PortalService.chatHeadHeight();
	}

	// Loads threadID's messages from offset on, marking them read
	public class conversationTask extends AsyncTask<Void, Void, Void> {
		Context context;
		ArrayList<Holder> tmparray = new ArrayList<Holder>();

		public conversationTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Def.getContactId(context, address));
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact);
			Bitmap photo = (in == null) ? null : BitmapFactory.decodeStream(in);
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), null, "thread_id = " + threadID, null, "date ASC");
			if (c.moveToPosition(offset - 1) || offset == 0) {
				while (c.moveToNext()) {
					tmparray.add(new Holder(c.getString(c.getColumnIndex("_id")), photo, c.getLong(c.getColumnIndex("date")), "sms",
							c.getString(c.getColumnIndex("subject")), c.getString(c.getColumnIndex("body")), c.getString(c.getColumnIndex("locked")),
							c.getString(c.getColumnIndex("type")), c.getString(c.getColumnIndex("read"))));
				}
			}
			c.close();
			ContentValues read = new ContentValues();
			read.put("read", 1);
			context.getContentResolver().update(Uri.parse("content://sms"), read, "thread_id = " + threadID + " AND read = 0", null);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			if (offset == 0)
				aadapter.clear();
			aadapter.addAll(tmparray);
			offset += tmparray.size();
			smsActivity.getSupportActionBar().setTitle(name.equals("") ? address : name);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.compose).setIcon(R.drawable.content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			compose(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void compose(String forwardsms) {
		PortalService.removeViews = false;
		Intent i = new Intent(this, ComposeSMS.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("chatHeadHeight", chatHeadHeight());
		if (forwardsms != null)
			i.putExtra("forwardsms", forwardsms);
		startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PortalService.removeViews = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		PortalService.removeViews = true;
		SMSContentObserver.SMSShow = true;
		// ComposeSMS's own ThreadList took over the list's statics: the list shows them, its actions start from here
		ThreadList.context = this;
		((ListView) slideMenu.getContent()).setAdapter(ThreadList.arrayAdapter);
		if (threadID == null) {
			// None chosen: the newest conversation
			setUp();
		}
		if (threadID == null) {
			compose(null);
			return;
		}
		offset = 0;
		new conversationTask(this).execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		SMSContentObserver.SMSShow = false;
		PortalService.removeViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		d.placeScreen(this);
	}
}
