/*
 * Lets the user tick phone contacts in a window placed below the chat head and the action bar,
 * then writes the ticked ones into the shared recipient string ComposeSMS.autoText as "Name
 * <number>, " entries. contactsTask reads every phone row off the UI thread and fills two lists of
 * shared Holder objects: originalHolderarray keeps every row, while holderarray is the list on
 * screen and is swapped for filtered copies as the search text changes. Ticks change the Holder
 * objects themselves, so the Done item and the Back key can read every choice from
 * originalHolderarray, even for rows hidden by the filter.
 */
package com.galtanix.portal.sms;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;

import java.util.ArrayList;
import java.util.List;

public class ContactPicker extends SherlockActivity {
	
	ListView cList;
	ArrayAdapter<Holder> aadapter;
	/**
	 * Rows currently shown; getView, getCount and both click listeners index into this list, so
	 * positions always refer to it.
	 */
	ArrayList<Holder> holderarray;
	/**
	 * Every loaded row, unfiltered; the filter searches it and the Done and Back handlers rebuild
	 * autoText from it.
	 */
	ArrayList<Holder> originalHolderarray;
	Context context;
	Def d = new Def();
	ComposeSMS csms = new ComposeSMS();
	
	/**
	 * Static handle to the running picker, set in onCreate so other code can reach this activity.
	 */
	public static SherlockActivity contactPicker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactPicker = this;
		context=this.getApplicationContext();
				
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		// The dim flag is set, but dimAmount is 0 below, so nothing behind the window is darkened.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Place the window below the chat head and the action bar, filling the rest of the screen
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0.0f;
		params.x = d.intToDP(context,0);
		final Intent intent = getIntent();
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		// Top edge is the chat head height from the intent (100 if the extra is missing) plus the
		// theme's action bar height; with a 48 px bar and no extra, y = 148 and the height becomes
		// screen height minus 148.
		params.y = intent.getIntExtra("chatHeadHeight",100)+actionBarHeight;
		params.height = d.screenHeight(context)-params.y;
		params.width = d.screenWidth(context);
		getWindow().setAttributes(params);
		getWindow().setLayout(d.screenWidth(context),d.screenHeight(context)-params.y);

		setContentView(R.layout.contactpicker);
		// The lists are created only if still null, so they exist before the adapter is built
		// around holderarray.
		if(holderarray == null) {
			holderarray = new ArrayList<Holder>();
		}
		if(originalHolderarray == null) {
			originalHolderarray = new ArrayList<Holder>();
		}
		InflateMe = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		cList = (ListView) findViewById(R.id.contactsList);
		
		// The adapter is given holderarray, but its getView and getCount read the activity's
		// holderarray field, which publishResults later replaces.
		aadapter = new MyCustomAdapter(InflateMe,this,R.layout.contactrow,R.id.title,holderarray);
		cList.setAdapter(aadapter);
		cList.setOnItemClickListener(rowListen);
		cList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		
		// Loads contacts in the background; rows appear when onPostExecute fills the lists and
		// notifies the adapter.
		contactsTask ct = new contactsTask();
		ct.execute();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		EditText search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke refilters against the full list, so deleting characters brings
				// rows back.
				aadapter.getFilter().filter(s.toString());
			}
			
		});
		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cancel gets item id 0 and Done gets Menu.FIRST, matching the cases in
        // onOptionsItemSelected.
        menu.add(Menu.NONE, 0, 0, "Cancel").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.FIRST,Menu.FIRST,1,"Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
	    case Menu.FIRST:
	        // For each loaded contact, a ticked one not yet in autoText is appended and an
	        // unticked one found there is removed. Example: empty autoText and Ann 555 ticked
	        // gives " Ann <555>, ", and the leading space is stripped after the loop to give "Ann
	        // <555>, ".
	        for(int x=0;x<originalHolderarray.size();x++) {
	        	if(originalHolderarray.get(x).checked) {
	        		// A ticked contact is skipped when its number already appears anywhere in
	        		// autoText, so it is never added twice.
	        		if(ComposeSMS.autoText.contains(originalHolderarray.get(x).number) == false) {
	        			// Spaces are ignored when checking for a trailing comma; if one is there,
	        			// or the text is empty, the entry is joined with a space, otherwise a
	        			// comma is added first.
	        			if(ComposeSMS.autoText.isEmpty() || ComposeSMS.autoText.replaceAll(" ", "").endsWith(",")) {
	        				ComposeSMS.autoText = ComposeSMS.autoText + " " + originalHolderarray.get(x).name + " <" + originalHolderarray.get(x).number + ">, ";
	        			} else {
	        				ComposeSMS.autoText = ComposeSMS.autoText + ", " + originalHolderarray.get(x).name + " <" + originalHolderarray.get(x).number + ">, ";
	        			}
	        		}
	        	} else {
	        		// Removal matches "Name <number>," with the comma, so an entry is removed only
	        		// if it was written in this format.
	        		if(ComposeSMS.autoText.contains(originalHolderarray.get(x).name + " <" + originalHolderarray.get(x).number + ">,") == true) {
	        			ComposeSMS.autoText = ComposeSMS.autoText.replace(originalHolderarray.get(x).name + " <" + originalHolderarray.get(x).number + ">,", "");
	        		}
				}
	        	// Drops the space left before a comma when entries are joined or removed.
	        	ComposeSMS.autoText = ComposeSMS.autoText.replaceAll(" ,", ",");
	        }
	        if(ComposeSMS.autoText.startsWith(" ") == true) {
	        	ComposeSMS.autoText = ComposeSMS.autoText.substring(1);
	        }
	    	// Cleared before finish so that onPause calls removeViews with the flag false.
	    	PortalService.removeViews = false;
	    	finish();
	        return true;
	        
	    case android.R.id.home:
	    	PortalService.removeViews = false;
	    	finish();
	    	return true;
	    	
	    case 0:
	    	PortalService.removeViews = false;
	    	finish();
	    	return true;

	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 // Back writes the ticks into autoText the same way as Done only when
			 // SMSActivity.threadID is set; otherwise the picker closes and autoText is left
			 // unchanged.
			 if(SMSActivity.threadID != null) {
				for(int x=0;x<originalHolderarray.size();x++) {
		        	if(originalHolderarray.get(x).checked) {
		        		if(ComposeSMS.autoText.contains(originalHolderarray.get(x).number) == false) {
		        			if(ComposeSMS.autoText.isEmpty() || ComposeSMS.autoText.replaceAll(" ", "").endsWith(",")) {
		        				ComposeSMS.autoText = ComposeSMS.autoText + " " + originalHolderarray.get(x).name + " <" + originalHolderarray.get(x).number + ">, ";
		        			} else {
		        				ComposeSMS.autoText = ComposeSMS.autoText + ", " + originalHolderarray.get(x).name + " <" + originalHolderarray.get(x).number + ">, ";
		        			}
		        		}
		        	} else {
		        		if(ComposeSMS.autoText.contains(originalHolderarray.get(x).name + " <" + originalHolderarray.get(x).number + ">,") == true) {
		        			ComposeSMS.autoText = ComposeSMS.autoText.replace(originalHolderarray.get(x).name + " <" + originalHolderarray.get(x).number + ">,", "");
		        		}
					}
		        	ComposeSMS.autoText = ComposeSMS.autoText.replaceAll(" ,", ",");
		        }
		        if(ComposeSMS.autoText.startsWith(" ") == true) {
		        	ComposeSMS.autoText = ComposeSMS.autoText.substring(1);
		        }
	    		PortalService.removeViews = false;
		    	finish();
		    } else {
		    	finish();
		    }
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds all rows in tmparray on the worker thread and adds them to the lists only in
	 * onPostExecute on the UI thread, so the adapter's lists are never changed off that thread.
	 */
	class contactsTask extends AsyncTask<Void,Void,Void> {
		String name = "";
		String type = "";
		String number = "";
		ArrayList<Holder> tmparray = new ArrayList<Holder>();

		@Override
		protected Void doInBackground(Void... params) {

			// Only phone rows with both a display name and a number are returned, sorted by the
			// primary sort key.
			Cursor contacts = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL", null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
		
			while (contacts.moveToNext()) {
				name = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				type = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				number = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				
				// A row starts ticked when autoText already holds exactly "name <number>", so
				// reopening the picker shows earlier choices.
				tmparray.add(new Holder(ComposeSMS.autoText.contains(name + " <" + number + ">"),name,type,number));
			}
			contacts.close();
			return null;
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Both lists get the same Holder objects, so ticks made in a filtered view also show
			// up in originalHolderarray.
			holderarray.addAll(tmparray);
			originalHolderarray.addAll(tmparray);
			aadapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onResume() {
	    	super.onResume();
	    	
	    	// Set on every resume; onPause then calls PortalService.removeViews, and each way of
	    	// leaving through the menu sets the flag to false first.
	    	PortalService.removeViews = true;
    	}

	@Override
    public void onPause() {
	    	super.onPause();
	    	PortalService.removeViews();
    	}
	
	LayoutInflater InflateMe;
	
	public class MyCustomAdapter extends ArrayAdapter<Holder> implements Filterable {

		ArrayList<Holder> array;
		LayoutInflater inflater2;
		
		public MyCustomAdapter(LayoutInflater inflater, Context context, int resource,
				int textViewResourceId, ArrayList<Holder> litem) {
			super(context, resource, textViewResourceId, litem);
			inflater2 = inflater;
			array = litem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater2.inflate(R.layout.contactrow, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
				holder.name = (TextView) convertView.findViewById(R.id.recipient_name);	
				holder.type = (TextView) convertView.findViewById(R.id.recipient_type);
				holder.number = (TextView) convertView.findViewById(R.id.recipient_number);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			System.out.println(holderarray.size() + " : " + position);
			holder.checkBox.setOnClickListener( checkChange );
			// The row position is stored on the checkbox so that checkChange can find the Holder
			// it belongs to.
			holder.checkBox.setChecked(holderarray.get(position).checked);
			holder.checkBox.setTag(position);
			holder.name.setText(holderarray.get(position).name); 
			// The type string is read as an index into types, and any value past the end shows the
			// last label; for example "2" shows "Mobile" and "12" shows "Other".
			if(Integer.valueOf(holderarray.get(position).type) > types.length-1) {
				holder.type.setText(types[types.length-1]);
			} else {
				holder.type.setText(types[Integer.valueOf(holderarray.get(position).type)]);
			}
			holder.number.setText(holderarray.get(position).number);  

			return convertView;

		}

		/**
		 * Created on first use and reused after that, so every search runs through the same
		 * filter.
		 */
		HolderFilter holderFilter;
		
		@Override
		public Filter getFilter() {
			if (holderFilter == null) {
				holderFilter = new HolderFilter();
			}
			return holderFilter;
		}

		private class HolderFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				

				FilterResults results = new FilterResults();
				// An empty or null query returns the whole original list.
				if (constraint == null || constraint.length() == 0) {
					results.values = originalHolderarray;
					results.count = originalHolderarray.size();
				} else {
					List<Holder> nHolderList = new ArrayList<Holder>();
					for(Holder h : originalHolderarray) {
						// The name prefix is matched ignoring case and the number prefix exactly;
						// for example "an" matches "Ann" and "55" matches "555-1234".
						if(h.name.toUpperCase().startsWith(constraint.toString().toUpperCase()) || h.number.startsWith(constraint.toString())) {
							nHolderList.add(h);
						}
					}
					results.values = nHolderList;
					results.count = nHolderList.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The result is copied into a new list, so the filter never holds
				// originalHolderarray itself as the list on screen.
				holderarray = new ArrayList<Holder>((ArrayList<Holder>) results.values);
				notifyDataSetChanged();
			}

		}


		@Override
		public int getCount() {
			// Counts holderarray rather than the list given to the constructor, so the row count
			// follows the latest filter.
			return holderarray.size();
		}
	}

	/**
	 * One phone row: type keeps the raw Phone.TYPE value as a string, and checked is the tick
	 * state that all views share.
	 */
	public class Holder {
		public boolean checked;
		public String name;
		public String type;
		public String number;
		
		public Holder(boolean check, String n, String t, String p) {
			checked = check;
			name = n;
			type = t;
			number = p;
		}
	}

	/**
	 * Caches a row's child views in its tag, so reused rows skip findViewById.
	 */
	static class ViewHolder {
		 CheckBox checkBox;
		 TextView name;
		 TextView type;
		 TextView number;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Repeats the window placement from onCreate, so the window fills the new screen size
        // under the chat head after rotation.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1.0f;
		params.dimAmount = 0.0f;
		params.x = d.intToDP(context,0);
		final Intent intent = getIntent();
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		params.y = intent.getIntExtra("chatHeadHeight",100)+actionBarHeight;
		params.height = d.screenHeight(context)-params.y;
		params.width = d.screenWidth(context);
		getWindow().setAttributes(params);
		getWindow().setLayout(d.screenWidth(context),d.screenHeight(context)-params.y);
    }
	
	View.OnClickListener checkChange = new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  // Toggles the Holder at the position stored in the tag by getView, then redraws the
			  // list.
			  int toCheck = Integer.valueOf(v.getTag().toString());
			  boolean set = !holderarray.get(toCheck).checked;
			  holderarray.get(toCheck).checked = set;
			  aadapter.notifyDataSetChanged();
		  }
	};
	
	AdapterView.OnItemClickListener rowListen = new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  // A tap anywhere on the row toggles the same state as the checkbox does.
			  boolean set = !holderarray.get(position).checked;
			  holderarray.get(position).checked = set;
			  aadapter.notifyDataSetChanged();
		  }
	};
	
	/**
	 * Labels in order of the contact type code, so the code can be used directly as an index.
	 */
	String[] types = {"Custom","Home","Mobile","Work","Work Fax","Home Fax","Pager","Other"}; 
}
