package com.galtanix.portal.sms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;
import com.galtanix.portal.facebook.ImageManager;

import java.util.ArrayList;

public class ThreadList extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	ImageManager im;
	SMSActivity smsa = new SMSActivity();
	Def d = new Def();
	static ArrayList<Holder> holderarray;
	static ArrayAdapter<Holder> arrayAdapter;
	static LayoutInflater InflateMe;
	static Context context;
	/**
	 * Number of conversation rows already consumed. Each getThreadsTask skips this many rows, then
	 * reads the next page.
	 */
	private int offset = 0;

	public ThreadList(Context context) {
		super(context);
		init(context);
	}

	public ThreadList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ThreadList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// These fields are static, so every new ThreadList replaces the list, adapter and context
		// that all instances share. The last one built owns them.
		ThreadList.context = context;
		im = new ImageManager(context);
		holderarray = new ArrayList<Holder>();
		InflateMe = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		arrayAdapter = new MyCustomAdapter(InflateMe, context, R.layout.threadrow, R.id.title, holderarray);
		this.setAdapter(arrayAdapter);
		this.setDivider(getResources().getDrawable(R.drawable.list_divider_holo_dark));
		this.setOnItemClickListener(this);
		this.setOnItemLongClickListener(this);

		getThreadsTask gtT = new getThreadsTask();
		gtT.execute();

		// Loads the next page of threads when the list is scrolled near its end
		setOnScrollListener(new OnScrollListener() {
			int visibleItem, totalItems;

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				visibleItem = firstVisibleItem + visibleItemCount;
				totalItems = totalItemCount;
			}

			getThreadsTask gtt;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads only when a scroll state change happens within 5 rows of the end. For
				// example, with 24 rows loaded and rows up to 20 visible, visibleItem is 20, which
				// is more than 19.
				if (view.getAdapter() != null && visibleItem > (totalItems - 5)) {
					// Only one page loads at a time, so two tasks never skip from the same offset
					// and append the same rows twice.
					if (gtt == null || gtt.getStatus() != AsyncTask.Status.RUNNING) {
						gtt = new getThreadsTask();
						gtt.execute();
					}
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		viewMessage(holderarray.get(position).threadID, holderarray.get(position).name, holderarray.get(position).address, true);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		final CharSequence[] groupItems = { context.getResources().getString(R.string.view), context.getResources().getString(R.string.delete),
				context.getResources().getString(R.string.call), context.getResources().getString(R.string.contact_details) };
		final CharSequence[] items = { context.getResources().getString(R.string.view), context.getResources().getString(R.string.delete),
				context.getResources().getString(R.string.call), context.getResources().getString(R.string.contact_details),
				context.getResources().getString(R.string.blacklist) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.msg_options));
		// Group threads have an address with commas and get only the first four options, so
		// blacklist (item 4) is offered only for single recipients.
		builder.setItems(((holderarray.get(position).address.contains(",")) ? groupItems : items), new DialogInterface.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					viewMessage(holderarray.get(position).threadID, holderarray.get(position).name, holderarray.get(position).address, true);
				} else if (item == 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					LayoutInflater inflater = LayoutInflater.from(context);
					final View details = inflater.inflate(R.layout.deletethread, null);
					builder.setView(details).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// compose is true when the thread being deleted is the one SMSActivity
							// has open.
							deleteThreadTask tmpT = new deleteThreadTask(context, position, details, holderarray.get(position).threadID
									.equals(SMSActivity.threadID));
							tmpT.execute();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
				} else if (item == 2) {
					if (holderarray.get(position).address.contains(",")) {
						// Addresses and names were both joined with ", " when loaded. The index of
						// the tapped name picks the number, so both lists must stay in recipient
						// order.
						final String[] num = holderarray.get(position).address.split(", ");
						final String[] names = holderarray.get(position).name.split(", ");
						new AlertDialog.Builder(context).setTitle("Dial").setItems(names, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:" + num[which]));
								callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(callIntent);
							}
						}).show();
					} else {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + holderarray.get(position).address));
						callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(callIntent);
					}
				} else if (item == 3) {
					if (holderarray.get(position).contactID.contains(",")) {
						final String[] cid = holderarray.get(position).contactID.split(", ");
						final String[] names = holderarray.get(position).name.split(", ");
						new AlertDialog.Builder(context).setTitle("View Contact").setItems(names, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cid[which]);
								intent.setData(uri);
								context.startActivity(intent);
								PortalService.removeViews();
							}
						}).show();
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, holderarray.get(position).contactID);
						intent.setData(uri);
						context.startActivity(intent);
						PortalService.removeViews();
					}
				} else if (item == 4) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// The trailing space is dropped only from the title. The stored entry keeps
					// the name as it is.
					builder.setTitle("Blacklist " + (holderarray.get(position).name.endsWith(" ") ? 
							holderarray.get(position).name.substring(0, holderarray.get(position).name.length() - 1) : holderarray.get(position).name)
							+ "?").setMessage(context.getResources().getString(R.string.unblacklist))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									ArrayList<String> blacklist = d.loadArray("smsblacklist", "blacklist", context);
									// The entry has the form "name <address>", and loading
									// compares against that exact string.
									blacklist.add(holderarray.get(position).name + " <" + holderarray.get(position).address + ">");
									d.saveArray("smsblacklist", "blacklist", blacklist, context);
									// If the blacklisted thread is the open one, the newest
									// remaining thread opens instead, or the compose screen opens
									// when none are left.
									if(holderarray.get(position).address.equals(SMSActivity.address)){
										// Capture the first visible row and its pixel offset
										// before removing. They are restored after notify so the
										// list does not jump.
										int index = getFirstVisiblePosition();
										View v = getChildAt(0);
										int top = (v == null) ? 0 : v.getTop();
										holderarray.remove(position);
										arrayAdapter.notifyDataSetChanged();
										setSelectionFromTop(index, top);
										if(!holderarray.isEmpty()){
										viewMessage(holderarray.get(0).threadID, holderarray.get(0).name, holderarray.get(0).address, false);
										}else{
											PortalService.removeViews = false;
											Intent i = new Intent(context, ComposeSMS.class);
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											i.putExtra("chatHeadHeight", smsa.chatHeadHeight());
											context.startActivity(i);
										}
									}else{
										int index = getFirstVisiblePosition();
										View v = getChildAt(0);
										int top = (v == null) ? 0 : v.getTop();
										holderarray.remove(position);
										arrayAdapter.notifyDataSetChanged();
										setSelectionFromTop(index, top);
									}
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).show();
				}
			}
		}).show();
		return true;
	}

	static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView snippet;
		View unread;
	}

	/**
	 * One row per conversation. Multi-recipient contact ids, names and addresses are joined with
	 * ", ".
	 */
	public class Holder {
		public String threadID;
		public String contactID;
		public String unread;
		public String name;
		public String address;
		public String snippet;

		public Holder(String threadID, String contactID, String unread, String name, String address, String snippet) {
			this.threadID = threadID;
			this.contactID = contactID;
			this.unread = unread;
			this.name = name;
			this.address = address;
			this.snippet = snippet;
		}
	}

	public class MyCustomAdapter extends ArrayAdapter<Holder> {
		LayoutInflater inflater2;

		ArrayList<Holder> array;

		public MyCustomAdapter(LayoutInflater inflater, Context context, int resource, int textViewResourceId, ArrayList<Holder> litem) {

			super(context, resource, textViewResourceId, litem);
			inflater2 = inflater;
			array = litem;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
			if (convertView == null) {
				convertView = inflater2.inflate(R.layout.threadrow, null);
				// Creates a ViewHolder and store references to the child views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.unread = convertView.findViewById(R.id.unread);
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.snippet = (TextView) convertView.findViewById(R.id.snippet);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (!holderarray.isEmpty()) {
				// A read value of "1" means read, which hides the unread marker. Any other value
				// shows it.
				holder.unread.setVisibility((holderarray.get(position).unread.equals("1") ? View.INVISIBLE : View.VISIBLE));
				// A contact id containing commas means several recipients, which have no single
				// photo.
				if (!holderarray.get(position).contactID.contains(",")) {
					Uri my_contact_Uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, holderarray.get(position).contactID);
					im.displayImage(my_contact_Uri.toString(), holder.avatar, R.drawable.ic_contact_picture);
				} else {
					holder.avatar.setImageResource(R.drawable.ic_contact_group);
				}
				// A thread with no resolved name shows its address instead.
				if (holderarray.get(position).name.equals("")) {
					holder.name.setText(holderarray.get(position).address);
				} else {
					holder.name.setText(holderarray.get(position).name);
				}
				holder.snippet.setText(holderarray.get(position).snippet);
			}
			return convertView;
		}
	}

	// A thread's name column, else its recipients' addresses where the provider has no name for it
	static String nameOf(Cursor c) {
		return c.getString(c.getColumnIndexOrThrow(c.isNull(c.getColumnIndexOrThrow("name")) ? "recipient_address" : "name"));
	}

	/**
	 * Reads one page of up to 12 conversations off the UI thread and appends them to the list when
	 * done.
	 */
	class getThreadsTask extends AsyncTask<Void, Void, Void> {
		ArrayList<Holder> tmparray = new ArrayList<Holder>();
		boolean getMore = true;

		protected Void doInBackground(Void... params) {
			Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
			// Newest first. Paging by offset depends on this order staying the same between pages.
			Cursor c = context.getContentResolver().query(uri, null, null, null, " date DESC");
			if (c.moveToFirst()) {
				int i = 0;
				// Skip rows already shown. For example, an offset of 24 makes the third page start
				// at the 25th newest thread. If the cursor ends first, nothing is added.
				for (i = 0; i < offset; i++) {
					if (!c.moveToNext()) {
						getMore = false;
						break;
					}
				}
				if (getMore) {
					ArrayList<String> blacklist = d.loadArray("smsblacklist", "blacklist", context);
					// Blacklisted or failing rows still use up one of the 12 slots, so a page can
					// add fewer than 12.
					for (int in = 0; in < 12; in++) {
						try {
							String cid = "";
							// Uses the recipient_address and name columns. Where the provider
							// lacks them, IllegalArgumentException sends this row to the
							// recipient_ids lookup below.
							String[] rids = c.getString(c.getColumnIndexOrThrow("recipient_address")).split(";");
							for (i = 0; i < rids.length; i++) {
								cid += Def.getContactId(context, rids[i]) + ", ";
							}
							// Drop the trailing separator. For example, "12, 34, " becomes "12,
							// 34".
							if (cid.length() >= 2)
								cid = cid.substring(0, cid.length() - 2);
							// Rows with a null or empty snippet are shown with "<MMS>" as their
							// snippet.
							if (!blacklist.contains(c.getString(c.getColumnIndexOrThrow("name")) + " <"
									+ c.getString(c.getColumnIndexOrThrow("recipient_address")) + ">"))
								if (c.getString(c.getColumnIndexOrThrow("snippet")) != null && c.getString(c.getColumnIndexOrThrow("snippet")).length() != 0)
									tmparray.add(new Holder(c.getString(c.getColumnIndexOrThrow("_id")), cid, c.getString(c
											.getColumnIndexOrThrow("read")), nameOf(c).replaceAll(";", ", "), c
											.getString(c.getColumnIndexOrThrow("recipient_address")).replaceAll(";", ", "), c.getString(c
											.getColumnIndexOrThrow("snippet"))));
								else
									tmparray.add(new Holder(c.getString(c.getColumnIndexOrThrow("_id")), cid, c.getString(c
											.getColumnIndexOrThrow("read")), nameOf(c).replaceAll(";", ", "), c
											.getString(c.getColumnIndexOrThrow("recipient_address")).replaceAll(";", ", "), "<MMS>"));
						} catch (IllegalArgumentException iae) {
							try {
								try {
									String name = "";
									String cid = "";
									String address = "";
									// recipient_ids are space-separated. Each one is resolved
									// through canonical-address into an address, contact id and
									// name, using the address when the contact has no name.
									String[] rids = c.getString(c.getColumnIndexOrThrow("recipient_ids")).split(" ");
									for (i = 0; i < rids.length; i++) {
										Cursor cur = context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-address/" + rids[i]),
												null, null, null, null);
										// An id with no canonical-address row adds nothing to any
										// of the three lists.
										if (cur.moveToNext()) {
											address += cur.getString(cur.getColumnIndexOrThrow("address")) + ", ";
											String addressH = cur.getString(cur.getColumnIndexOrThrow("address"));
											String cidH = Def.getContactId(context, addressH);
											cid += cidH + ", ";
											String nameH = Def.getContactName(context, cidH);
											name += (!nameH.equals("") ? nameH : addressH) + ", ";
										}
										cur.close();
									}
									if (cid.length() >= 2)
										cid = cid.substring(0, cid.length() - 2);
									if (name.length() >= 2)
										name = name.substring(0, name.length() - 2);
									if (address.length() >= 2)
										address = address.substring(0, address.length() - 2);
									if (!blacklist.contains(name + " <" + address + ">")) {
										String s;
										if (c.getString(c.getColumnIndexOrThrow("snippet")) != null && c.getString(c.getColumnIndexOrThrow("snippet")).length() != 0) {
											s = c.getString(c.getColumnIndexOrThrow("snippet"));
										} else {
											s = "<MMS>";
										}
										tmparray.add(new Holder(c.getString(c.getColumnIndexOrThrow("_id")), cid, c.getString(c
												.getColumnIndexOrThrow("read")), name, address, s));
									}
								} catch (IllegalArgumentException e) {
									/* Bad thread! */
								}
							} catch (IllegalStateException ise) {
								/* Bad thread! */
							}
						} catch (IllegalStateException ise) {
							/* Bad thread! */
						}
						// Advance after every row, including rows that threw, so one bad thread
						// cannot stop the page. Stop at the end of the cursor.
						if (!c.moveToNext())
							break;
					}
				}
			}
			c.close();
			// The offset moves by 12 even when fewer rows were added, so page boundaries stay at
			// multiples of 12 cursor rows.
			offset += 12;
			return null;
		}

		protected void onPostExecute(Void result) {
			// Runs on the UI thread. The adapter wraps holderarray itself, so appending and
			// notifying shows the new rows.
			holderarray.addAll(holderarray.size(), tmparray);
			arrayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Deletes every SMS and MMS in one thread, then removes its row and decides what to show next.
	 */
	class deleteThreadTask extends AsyncTask<Void, Void, Void> {
		Context context;

		int position;

		View details;

		boolean compose;

		public deleteThreadTask(Context context, int position, View details, boolean compose) {
			this.context = context;
			this.position = position;
			this.details = details;
			this.compose = compose;
		}

		protected Void doInBackground(Void... params) {
			// When the deleteLock box is checked, locked messages are deleted too. Otherwise only
			// rows with locked=0 are deleted.
			CheckBox cb = (CheckBox) details.findViewById(R.id.deleteLock);
			if (cb.isChecked()) {
				context.getContentResolver().delete(Uri.parse("content://sms/"), "thread_id=" + holderarray.get(position).threadID, null);
				context.getContentResolver().delete(Uri.parse("content://mms/"), "thread_id=" + holderarray.get(position).threadID, null);
			} else {
				context.getContentResolver().delete(Uri.parse("content://sms/"), "thread_id=" + holderarray.get(position).threadID + " and locked=0", null);
				context.getContentResolver().delete(Uri.parse("content://mms/"), "thread_id=" + holderarray.get(position).threadID + " and locked=0", null);
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			int index = getFirstVisiblePosition();
			View v = getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			// Read the address before removal, because removing shifts later rows into this
			// position.
			final String address = holderarray.get(position).address;
			holderarray.remove(position);
			arrayAdapter.notifyDataSetChanged();
			setSelectionFromTop(index, top);
			// With the open thread deleted and no threads left, the compose screen opens.
			// Otherwise, if the deleted thread was the open one, the top thread opens.
			if (compose && holderarray.isEmpty()) {
				PortalService.removeViews = false;
				Intent i = new Intent(context, ComposeSMS.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("chatHeadHeight", smsa.chatHeadHeight());
				context.startActivity(i);
			}else if(SMSActivity.address.equals(address))
				viewMessage(holderarray.get(0).threadID, holderarray.get(0).name, holderarray.get(0).address, false);
		}
	}

	/**
	 * Points SMSActivity's static state at this thread and resets its offset to 0, so the
	 * conversation loads from its first page. toggle is true for taps in the list and false after
	 * a removal.
	 */
	private void viewMessage(String threadID, String name, String address, boolean toggle) {
		SMSActivity.threadID = threadID;
		SMSActivity.name = name;
		SMSActivity.address = address;
		SMSActivity.offset = 0;
		SMSActivity.smset.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		SMSActivity.conversationTask conT = smsa.new conversationTask(context);
		conT.execute();
		if(toggle)
			SMSActivity.slideMenu.toggle();
	}
}
