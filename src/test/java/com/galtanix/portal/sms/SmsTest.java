package com.galtanix.portal.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.galtanix.portal.PortalService;
import com.galtanix.portal.PortalTest;
import com.galtanix.portal.R;
import com.galtanix.portal.utilities.GalleryView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsTest extends PortalTest {

	void contacts() {
		insert("content://com.android.contacts/contacts", "display_name", "Ada");
		insert("content://com.android.contacts/data/phones", "contact_id", 1, "data1", "5551234567", "data2", 2);
		insert("content://com.android.contacts/contacts", "display_name", "Bob");
		insert("content://com.android.contacts/data/phones", "contact_id", 2, "data1", "5559876543", "data2", 3);
	}

	void message(String box, String address, long date, String body, int read, int locked) {
		insert("content://sms/" + box, "address", address, "date", date, "body", body, "read", read, "locked", locked);
	}

	int count(String selection) {
		Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	ArrayList<String> conversation() {
		idle();
		ArrayList<String> bodies = new ArrayList<String>();
		for (int i = 0; i < SMSActivity.aadapter.getCount(); i++)
			bodies.add(SMSActivity.aadapter.getItem(i).body);
		return bodies;
	}

	SMSActivity messages() {
		startPortal();
		SMSActivity sms = Robolectric.buildActivity(SMSActivity.class, new Intent(context, SMSActivity.class)).setup().get();
		idle();
		return sms;
	}

	@Test
	public void theNewestConversationShowsReadAndTakesRepliesAndIncomingMessages() {
		contacts();
		message("inbox", "5559876543", 500, "From Bob", 0, 0);
		message("inbox", "5551234567", 1000, "Hi", 0, 0);
		message("sent", "5551234567", 2000, "Hello Ada", 1, 0);
		message("inbox", "5551234567", 3000, "How are you?", 0, 0);
		SMSActivity sms = messages();
		assertEquals("Ada", sms.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Hi", "Hello Ada", "How are you?"), conversation());
		assertEquals(1, count("read = 0"));
		assertTrue(SMSContentObserver.SMSShow);

		SMSActivity.smset.setText("Fine, thanks");
		sms.findViewById(R.id.smsSend).performClick();
		assertEquals("5551234567", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("Fine, thanks", conversation().get(3));

		// a message that arrives shows as it came, without the user's signature
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("smsSignature", "Sam").commit();
		message("inbox", "5551234567", System.currentTimeMillis() + 1000, "Great", 0, 0);
		assertEquals("Great", conversation().get(4));
		assertEquals(1, count("read = 0"));
		// the thread list that each change reloads keeps each thread's contact
		ThreadList threads = (ThreadList) SMSActivity.slideMenu.getContent();
		threads.onItemLongClick(threads, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		assertEquals("content://com.android.contacts/contacts/1", nextActivity().getDataString());

		// a long press forwards a message
		ListView messages = (ListView) sms.findViewById(R.id.conversation);
		messages.getOnItemLongClickListener().onItemLongClick(messages, null, 0, 0);
		ComposeSMS forward = Robolectric.buildActivity(ComposeSMS.class, nextActivity()).setup().get();
		assertEquals("Hi", ((EditText) forward.findViewById(R.id.smsEditText)).getText().toString());
	}

	@Test
	public void theThreadListPagesBlacklistsAndDeletes() throws Exception {
		contacts();
		for (int i = 0; i < 14; i++)
			message("inbox", "55500000" + (10 + i), 100 + i, "Message " + i, 1, 0);
		message("inbox", "5559876543", 900, "Locked", 1, 1);
		message("inbox", "5559876543", 901, "Unlocked", 1, 0);
		message("inbox", "5551234567", 1000, "Newest", 1, 0);
		messages();
		idle();
		assertEquals(12, ThreadList.holderarray.size());
		assertEquals("Ada", ThreadList.holderarray.get(0).name);
		java.lang.reflect.Field scroll = AbsListView.class.getDeclaredField("mOnScrollListener");
		scroll.setAccessible(true);
		AbsListView.OnScrollListener more = (AbsListView.OnScrollListener) scroll.get(SMSActivity.slideMenu.getContent());
		more.onScroll(null, 5, 7, 12);
		more.onScrollStateChanged((AbsListView) SMSActivity.slideMenu.getContent(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
		assertEquals(16, ThreadList.holderarray.size());

		// a tap opens that conversation
		ThreadList threads = (ThreadList) SMSActivity.slideMenu.getContent();
		threads.onItemClick(threads, null, 2, 0);
		assertEquals(ThreadList.holderarray.get(2).threadID, SMSActivity.threadID);
		assertEquals(Arrays.asList("Message 13"), conversation());

		threads.onItemLongClick(threads, null, 1, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Locked"), bodies("5559876543"));

		threads.onItemLongClick(threads, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Ada <5551234567>"), new com.galtanix.portal.Def().loadArray("smsblacklist", "blacklist", context));
		for (ThreadList.Holder thread : ThreadList.holderarray)
			assertFalse(thread.name.equals("Ada"));

		message("inbox", "5559876543", 950, "Again", 1, 1);
		messages();
		threads = (ThreadList) SMSActivity.slideMenu.getContent();
		assertEquals("Bob", ThreadList.holderarray.get(0).name);
		threads.onItemLongClick(threads, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) delete.findViewById(R.id.deleteLock)).setChecked(true);
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, bodies("5559876543").size());
	}

	ArrayList<String> bodies(String address) {
		ArrayList<String> bodies = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), new String[] { "body" }, "address = ?", new String[] { address }, "date");
		while (c.moveToNext())
			bodies.add(c.getString(0));
		c.close();
		return bodies;
	}

	@Test
	public void composeSendsToEachValidRecipientPickedOrTyped() {
		contacts();
		message("inbox", "5550001111", 100, "Hello from a stranger", 1, 0);
		startPortal();
		ActivityController<SMSActivity> sms = Robolectric.buildActivity(SMSActivity.class, new Intent(context, SMSActivity.class)).setup();
		PortalService.removeViews = false;
		sms.pause();
		ComposeSMS compose = Robolectric.buildActivity(ComposeSMS.class, new Intent(context, ComposeSMS.class)).setup().get();
		compose.findViewById(R.id.selectRecipient).performClick();
		ContactPicker picker = Robolectric.buildActivity(ContactPicker.class, nextActivity()).setup().get();
		idle();
		assertEquals(2, picker.holderarray.size());
		// a tick that a search hides still counts when the picker is left, with Back or with Done
		picker.rowListen.onItemClick(null, null, 0, 0);
		search(picker, "bo", 1);
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Ada <5551234567>, ", ComposeSMS.autoText);
		compose.findViewById(R.id.selectRecipient).performClick();
		picker = Robolectric.buildActivity(ContactPicker.class, nextActivity()).setup().get();
		idle();
		search(picker, "bo", 1);
		assertEquals("Bob", picker.holderarray.get(0).name);
		// a tick made under a search stays when the search is cleared
		picker.rowListen.onItemClick(null, null, 0, 0);
		search(picker, "", 2);
		assertTrue(picker.holderarray.get(1).checked);
		search(picker, "ad", 1);
		picker.onMenuItemSelected(0, new RoboMenuItem(com.actionbarsherlock.view.Menu.FIRST));
		assertEquals("Ada <5551234567>,  Bob <5559876543>, ", ComposeSMS.autoText);

		ComposeSMS.autoTextView.setText(ComposeSMS.autoText);
		((EditText) compose.findViewById(R.id.smsEditText)).setText("Party at eight");
		assertTrue(compose.findViewById(R.id.sendButton).isEnabled());
		// the signature goes out with the text; the sent box keeps the text as typed
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("smsSignature", "Sam").commit();
		compose.findViewById(R.id.sendButton).performClick();
		idle();
		assertEquals(Arrays.asList("Party at eight\nSam"), shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
		assertEquals(Arrays.asList("Party at eight"), bodies("5551234567"));
		assertEquals(Arrays.asList("Party at eight"), bodies("5559876543"));
		assertEquals(SMSActivity.threadOf(context, SMSActivity.address), SMSActivity.threadID);
		// the reload after sending keeps each thread's contact: Ada is contact 1
		for (ThreadList.Holder thread : ThreadList.holderarray)
			if (thread.name.equals("Ada"))
				assertEquals("1", thread.contactID);

		// back on the Messages screen, the list shows every thread and its contact details open Ada's
		sms.resume();
		idle();
		ThreadList threads = (ThreadList) SMSActivity.slideMenu.getContent();
		assertEquals(3, threads.getAdapter().getCount());
		int ada = 0;
		while (!ThreadList.holderarray.get(ada).name.equals("Ada"))
			ada++;
		threads.onItemLongClick(threads, null, ada, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		assertEquals("content://com.android.contacts/contacts/1", nextActivity().getDataString());

		// a share from another app: the text is ready and the chat head shows above
		PortalService.getPortalService().autoHide(true);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
		compose = Robolectric.buildActivity(ComposeSMS.class, share.setClass(context, ComposeSMS.class)).setup().get();
		assertEquals(View.VISIBLE, PortalService.chatHead.getVisibility());
		assertEquals("Look at this", ((EditText) compose.findViewById(R.id.smsEditText)).getText().toString());
		ComposeSMS.autoTextView.setText("Bad <123>, ");
		((EditText) compose.findViewById(R.id.smsEditText)).setText("Hi");
		assertFalse(compose.findViewById(R.id.sendButton).isEnabled());

		// a contact's name with a digit and a number typed with its country code; a long text in parts that each fit one SMS;
		// a thread whose address is gone does not stop the thread list's reload
		SQLiteDatabase phone = SQLiteDatabase.openDatabase(context.getDatabasePath("TelephonyProvider.db").getPath(), null, 0);
		phone.execSQL("INSERT INTO threads (recipient_ids) VALUES ('99')");
		phone.execSQL("INSERT INTO sms (thread_id, date, type, body) VALUES (last_insert_rowid(), 50, 1, 'Lost')");
		phone.close();
		ComposeSMS.autoTextView.setText("Agent 7 <5551234567>, +44 20 7946 0958");
		String text = new String(new char[160]).replace('\0', 'a');
		((EditText) compose.findViewById(R.id.smsEditText)).setText(text);
		compose.findViewById(R.id.sendButton).performClick();
		idle();
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+442079460958", sent.getDestinationAddress());
		assertEquals(Arrays.asList(text.substring(0, 153), text.substring(153) + "\nSam"), sent.getParts());
		assertEquals(Arrays.asList("Party at eight", text), bodies("5551234567"));
	}

	static void search(ContactPicker picker, String text, int rows) {
		((EditText) picker.findViewById(R.id.search)).setText(text);
		for (int i = 0; i < 50 && picker.holderarray.size() != rows; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			idle();
		}
	}

	@Test
	public void aChosenPictureShowsOnTheReplyAndIsHandedToTheMessagingApp() throws Exception {
		contacts();
		message("inbox", "5551234567", 1000, "Send me a photo", 1, 0);
		File picture = new File(context.getCacheDir(), "beach.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		insert("content://media/external/images/media", "_data", picture.getPath(), "date_added", 1, "width", 600, "height", 600);
		File camera = new File(context.getCacheDir(), "camera.png");
		out = new FileOutputStream(camera);
		Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		insert("content://media/external/images/media", "_data", camera.getPath(), "date_added", 2, "width", 2000, "height", 1500);
		SMSActivity sms = messages();

		sms.findViewById(R.id.attach).performClick();
		idle();
		GalleryView gallery = (GalleryView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		// a camera's photo is held at half its size
		assertEquals(1000, ((Bitmap) gallery.getAdapter().getItem(1)).getWidth());
		gallery.onItemClick(gallery, null, 0, 0);
		int shown = SMSActivity.smset.getCompoundDrawables()[2].getBounds().height();
		assertTrue(shown > 0 && shown < SMSActivity.smset.getHeight());

		SMSActivity.smset.setText("Here it is");
		sms.findViewById(R.id.smsSend).performClick();
		Intent sent = nextActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("5551234567", sent.getStringExtra("address"));
		assertEquals("Here it is", sent.getStringExtra("sms_body"));
		assertEquals(600, BitmapFactory.decodeFile(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getWidth());
	}
}
