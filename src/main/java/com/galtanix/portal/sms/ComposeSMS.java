/*
 * Activity for writing an SMS to one or more recipients, shown in a window sized to sit below an
 * offset taken from the "chatHeadHeight" extra plus the action bar height. The recipient field
 * autocompletes from contacts, and its text is mirrored into the static autoText so it can be
 * restored in onCreate and onResume. Text watchers on both fields call setSendEnabled, which
 * enables sending only for a non-blank body and recipients that all pass isPhoneValid. Sending
 * hands each number to SMSActivity.sendSMS, then rebuilds ThreadList's conversation list in
 * updateThreadsTask and finishes. PortalService.removeViews is set true on resume and false before
 * the activity's own exits.
 */
package com.galtanix.portal.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;
import com.revmob.ads.link.RevMobLink;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComposeSMS extends SherlockActivity{
	
	public static SherlockActivity composeSMS;
	
	public static AutoCompleteTextView autoTextView;
	/**
	 * Shared recipient text: updated on every edit, written back into the field in onCreate and
	 * onResume, and reset to "" after a send or on Back.
	 */
	public static String autoText;
	EditText smset;
	Context context;
	ImageButton send;
	ThreadList tl;
	Def d = new Def();
	private RevMobLink rml;
	
	/**
	 * Created directly rather than started; only its sendSMS and setUp are called here.
	 */
	SMSActivity smsa = new SMSActivity();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		composeSMS = this;
		context = getApplicationContext();
		tl = new ThreadList(context);
		
		//Title settings
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.0f;
        params.x = d.intToDP(context, 0);
        Intent intent = getIntent();
        
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // resolveAttribute returns false when the theme has no action bar size, and the height
        // then stays 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
           
        // For example, an extra of 120 and a 56 px action bar give y = 176; on a 1280 px screen
        // the window is then 1104 px tall.
        params.y = intent.getIntExtra("chatHeadHeight", 100) + actionBarHeight;
        params.height = d.screenHeight(context) - params.y;
        params.width = d.screenWidth(context);
		getWindow().setAttributes(params);
        getWindow().setLayout(d.screenWidth(context), d.screenHeight(context) - params.y);
		
		setContentView(R.layout.composesms);	
				
		PortalService.loadChatViewfromSearch();
		
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.compose);

		// The Up arrow is shown only while SMSActivity.threadID is set.
		if (SMSActivity.threadID != null)
			ab.setDisplayHomeAsUpEnabled(true);		
		
		ImageButton contactPicker = (ImageButton)findViewById(R.id.selectRecipient);
		contactPicker.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// Cleared before leaving for the picker, as at the other deliberate exits;
				// onResume sets it back to true.
				PortalService.removeViews = false;
				Intent i = new Intent(ComposeSMS.this, ContactPicker.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("chatHeadHeight", getIntent().getIntExtra("chatHeadHeight", 100));
				startActivity(i);
			}
		});
		
		autoTextView = (AutoCompleteTextView) findViewById(R.id.recipients);
		
		// Only phone rows with both a display name and a number are offered, ordered by
		// "sort_key".
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL AND " + 
				ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL", 
				null, "sort_key");
		
		ContactsAutoComplete adapter = new ContactsAutoComplete(this, c);
		
		autoTextView.setAdapter(adapter);
		
		if (autoText == null)
			autoText = "";
		
		autoTextView.setText(autoText);
		// Puts the caret after the restored text.
		Selection.setSelection(autoTextView.getText(), autoTextView.length());
		
		autoTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				autoText = autoTextView.getText().toString();
			}
		});
		
		final TextView smsLength = (TextView) findViewById(R.id.smsLength);
		smset = (EditText) findViewById(R.id.smsEditText);
		send = (ImageButton) findViewById(R.id.sendButton);
		send.setEnabled(false);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// recipientNumbers already reduces the field to digits, "+" and commas. For
				// example, "Ann <555-1234567>, 5551112222" becomes "5551234567,5551112222", which
				// splits into two numbers.
				String address = recipientNumbers();

				if (address.contains(",")) {
					String[] split = address.replaceAll(" ", "").replaceAll("-", "").replaceAll("<", "").replaceAll(">", "").split(",");

					// Invalid parts are skipped silently, while the other parts are still sent.
					for (int i=0; i < split.length; i++) {
						//exclude invalid numbers from sending
						if (isPhoneValid(split[i])) {
							smsa.sendSMS(context, split[i], smset.getText().toString());
						}
					}
				}
				else
					smsa.sendSMS(context, address.replaceAll(" ", "").replaceAll("-", "").replaceAll("<", "").replaceAll(">", ""), smset.getText().toString());

				// After sending, the field text is cleared, SMSActivity is set up again and the
				// list is refreshed off the UI thread before the window closes.
				autoText = "";
				
				smsa.setUp();

				updateThreadsTask uTT = new updateThreadsTask(context, tl);
				uTT.execute();
				
				PortalService.removeViews = false;
				ComposeSMS.this.finish();
			}
		});

		// The body is prefilled from a shared plain-text intent or from a "forwardsms" extra.
		if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null
				&& intent.getType().startsWith("text/")) {
		    smset.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
		} else if (intent.hasExtra("forwardsms")) {
			smset.setText(intent.getStringExtra("forwardsms"));
		}
		
		autoTextView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setSendEnabled();
			}

			public void afterTextChanged(Editable s) {}
		});

		smset.addTextChangedListener(new TextWatcher(){
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setSendEnabled();
				
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				// The counter appears only while the "smsCount" preference is on, which it is by
				// default.
				if (sp.getBoolean("smsCount", true)) {
					Thread smsCountThread = new Thread() {
						int lng, i;
						
						public void run() {
							super.run();
							try {
								i=1;
								lng = smset.length();

								// Counts 160-character parts: i is the number of parts and lng the
								// length of the last one. For example, 350 characters go 350 → 190
								// (i=2) → 30 (i=3), which shows "30/160 (3)". Exactly 160
								// characters stays "160/160".
								while(lng > 160) {
									lng = lng - 160;
									i++;
								}
							} finally {
								runOnUiThread(new Runnable() {
									public void run() {
										// The counter is shown only once the body wraps past one
										// line. The text is set only if the view is then shown.
										smsLength.setVisibility((smset.getLineCount() > 1) ? View.VISIBLE : View.GONE);
										smsLength.setText(smsLength.isShown() ? lng + "/160" + ((i == 1) ? "" : " (" + i + ")") : "");
									}
								});
							}
						}
					};
					// Calling run() rather than start() runs the count on the current thread.
					// Because text watchers fire on the UI thread, runOnUiThread then applies the
					// update straight away.
					smsCountThread.run();
				}
			}

			public void afterTextChanged(Editable arg0) {}
		});

	}
	
	/**
	 * Enables sending only when the body and the recipient field are both non-blank and every
	 * number is valid. In the loop, each valid part sets true, and the first invalid part sets
	 * false and stops the loop. A trailing comma is harmless because split drops trailing empty
	 * strings, but a leading comma leaves an empty first part, which disables the button.
	 */
	private void setSendEnabled() {
		if (smset.getText().toString().trim().length() > 0) {
    		if (autoTextView.getText().toString().trim().length() > 0) {
    			String address = recipientNumbers();

    			if (address.contains(",")) {
    				String[] split = address.replaceAll(" ", "").replaceAll("-", "").replaceAll("<", "").replaceAll(">", "").split(",");

    				for (int i=0; i < split.length; i++) {
    					//only if all numbers are valid, enable the sending button
    					if (isPhoneValid(split[i])) {
    						send.setEnabled(true);
    					} else {
    	    				send.setEnabled(false);
    	    				break;
    					}
    				}
    			}
    			else
    				if (isPhoneValid(address.replaceAll(" ", "").replaceAll("-", "").replaceAll("<", "").replaceAll(">", ""))) {
		    			send.setEnabled(true);
		    		}
		    		else {
		    			send.setEnabled(false);
		    		}
    		}
    		else {
    			send.setEnabled(false);
    		}
    	}
		else {
			send.setEnabled(false);
		}
	}
	
	// The recipients as numbers: the one inside "<...>" where a name goes with it, keeping digits, "+" and commas
	private String recipientNumbers() {
		// The first replace keeps only the text inside "<...>" for each "name <number>" entry. The
		// second removes everything except digits, "+" and commas.
		return autoTextView.getText().toString().replaceAll("[^,<>]*<([^>]*)>", "$1").replaceAll("[^\\d,+]", "");
	}

	private boolean isPhoneValid(String phoneNo) {
		//validate phone numbers of format "0-9-+"
		String expression = "^[0-9-+]{7,15}$";
		// Accepts 7 to 15 characters of digits, "-" or "+". For example, "+441234567890" passes
		// and "12345" fails. The case flag has no effect on this pattern.
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(phoneNo);
		if (matcher.matches()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.compose_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The link for the more-apps item is rebuilt each time the menu is prepared, and
		// onOptionsItemSelected opens it.
		MenuItem moreApps = menu.findItem(R.id.moreApps);
		rml = Def.revMobLink(this, moreApps);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up behaves like the other deliberate exits: it clears the flag and closes the window.
		case android.R.id.home:
			PortalService.removeViews = false;
			finish();
			break;
		case R.id.moreApps:
			rml.open();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always clears the saved recipients and consumes the key. The removeViews flag is
		// cleared only when a thread is open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (SMSActivity.threadID != null) {
				autoText = "";
				PortalService.removeViews = false;
				finish();
			} else {
				autoText = "";
				finish();
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set on every resume. The recipient field is then refilled from the shared text, which
		// may have changed while another activity was in front.
		PortalService.removeViews = true;
		
		if (autoTextView != null && autoText != null) {
			autoTextView.setText(autoText);
			Selection.setSelection(autoTextView.getText(), autoTextView.length());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Called on every pause, including when the picker is opened.
		PortalService.removeViews();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        // Repeats the sizing from onCreate so the window follows the new screen dimensions after a
        // rotation.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.0f;
        params.x = d.intToDP(context, 0);
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
           
        params.y = getIntent().getIntExtra("chatHeadHeight", 100) + actionBarHeight;
        params.height = d.screenHeight(context) - params.y;
        params.width = d.screenWidth(context);
		getWindow().setAttributes(params);
        getWindow().setLayout(d.screenWidth(context), d.screenHeight(context) - params.y);
	}

	//reloads the conversation list into ThreadList's arrayAdapter
	class updateThreadsTask extends AsyncTask<Void, Void, Void> {
		Context ctx;
		ThreadList tl;
		ArrayList<ThreadList.Holder> tmparray = new ArrayList<ThreadList.Holder>();
		
		public updateThreadsTask(Context ctx, ThreadList tl) {
			this.ctx = ctx;
			this.tl = tl;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
			ContentResolver cr = ctx.getContentResolver();
			Cursor c = cr.query(uri, null, null, null, " date DESC");
			// An empty cursor adds nothing, so the adapter ends up cleared.
			if (c.moveToNext()) {	
				// Loaded once per run. Entries are matched as "name <address>".
				ArrayList<String> blacklist = d.loadArray("smsblacklist", "blacklist", ctx);
				
				do {
					try {		
						String cid = "";
						// Recipient addresses are ";"-separated. Each one is mapped to a contact
						// id, the ids are joined with ", ", and the trailing ", " is removed.
						String[] rids = c.getString(c.getColumnIndexOrThrow("recipient_address")).split(";");
		
						for (int i=0;i<rids.length;i++) {
							cid = cid + Def.getContactId(context, rids[i]) + ", ";
						}
		
						if (cid.length() > 2)
							cid = cid.substring(0, cid.length() - 2);
		
						// In a do-while, continue jumps to the moveToNext condition, so the row is
						// dropped.
						if (blacklist.contains(c.getString( c.getColumnIndexOrThrow( "name")) + " <" + c.getString( c.getColumnIndexOrThrow( "recipient_address")) + ">"))
							continue;
		
						String snippet;
		
						// A null or empty snippet is shown as "<MMS>".
						if (c.getString( c.getColumnIndexOrThrow( "snippet")) == null ||
								c.getString( c.getColumnIndexOrThrow( "snippet")).length() == 0) {
							snippet = "<MMS>";
						} else {
							snippet = c.getString( c.getColumnIndexOrThrow( "snippet"));
						}
						
						tmparray.add(tl.new Holder(	c.getString( c.getColumnIndexOrThrow("_id")),
								cid,
								c.getString( c.getColumnIndexOrThrow("read")),
								ThreadList.nameOf(c).replaceAll(";",", "),
								c.getString(c.getColumnIndexOrThrow("recipient_address")).replaceAll(";",", "),
								snippet));
		
					} catch (IllegalArgumentException e) {
						try {
							try {
								String cid = "";
								String name = "";
								String address = "";
		
								// This path is used when getColumnIndexOrThrow throws because a
								// column such as "recipient_address" is missing. The
								// space-separated recipient ids are then resolved one by one
								// through the canonical-address table.
								String[] rids = c.getString(c.getColumnIndexOrThrow("recipient_ids")).split(" ");
								for (int i=0;i<rids.length;i++) {

									Cursor cur = context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-address/" + rids[i]), null, null, null, null);

									if (cur.moveToNext()) {
										address = address + cur.getString( cur.getColumnIndexOrThrow("address")) + ", ";
		
										String addressH = cur.getString( cur.getColumnIndexOrThrow("address"));
										String cnid = Def.getContactId(context, addressH);
										cid = cid + cnid + ", ";
		
										String nameH = Def.getContactName(context, cnid);
										// Falls back to the raw address when the contact name is
										// empty.
										name = name + (nameH.equals("") ? addressH : nameH) + ", ";
									}
		
									cur.close();
								}
		
								// The trailing ", " is removed from each joined list.
								if (cid.length() > 2)
									cid = cid.substring(0, cid.length() - 2);
		
								if (name.length() >= 2)
									name = name.substring(0, name.length() - 2);
								if (address.length() >= 2)
									address = address.substring(0, address.length() - 2);
		
								if (blacklist.contains(name + " <" + address + ">"))
									continue;
		
								String s;
		
								if (c.getString( c.getColumnIndexOrThrow( "snippet")) == null ||
										c.getString( c.getColumnIndexOrThrow( "snippet")).length() == 0) {
									s = "<MMS>";
								} else {
									s = c.getString( c.getColumnIndexOrThrow( "snippet"));
								}
		
								tmparray.add(tl.new Holder(	c.getString( c.getColumnIndexOrThrow("_id")),
										cid,
										c.getString( c.getColumnIndexOrThrow("read")),
										name,
										address,
										s));
							} catch (IllegalArgumentException e2) { }
						} catch (IllegalStateException e3) { }
					} catch (IllegalStateException e2) { }
					
				} while (c.moveToNext());
			}
			c.close();

			return null;
		}
			
		protected void onPostExecute(Void v) {
			// The shared adapter is cleared and refilled in one step, then told to redraw.
			ThreadList.arrayAdapter.clear();
			ThreadList.arrayAdapter.addAll(tmparray);
			ThreadList.arrayAdapter.notifyDataSetChanged();
		}
	}
}
