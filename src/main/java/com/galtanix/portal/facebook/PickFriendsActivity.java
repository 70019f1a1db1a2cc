package com.galtanix.portal.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.FacebookException;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;

// The SDK's friend picker; Done hands the selection to FriendPickerApplication
public class PickFriendsActivity extends SherlockFragmentActivity {

	public static SherlockFragmentActivity pickFriends;
	Def d = new Def();
	FriendPickerFragment friendPicker;

	public static void populateParameters(Intent intent, String userId, boolean multiSelect, boolean showTitleBar) {
		intent.putExtra(FriendPickerFragment.USER_ID_BUNDLE_KEY, userId);
		intent.putExtra(FriendPickerFragment.MULTI_SELECT_BUNDLE_KEY, multiSelect);
		intent.putExtra(FriendPickerFragment.SHOW_TITLE_BAR_BUNDLE_KEY, showTitleBar);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pickFriends = this;
		d.placeScreen(this);
		setContentView(R.layout.picker);
		friendPicker = new FriendPickerFragment(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().add(R.id.pickerFragment, friendPicker).commit();
		friendPicker.setOnErrorListener(new PickerFragment.OnErrorListener() {
			public void onError(PickerFragment<?> fragment, FacebookException error) {
				Toast.makeText(PickFriendsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
		friendPicker.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			public void onDoneButtonClicked(PickerFragment<?> fragment) {
				((FriendPickerApplication) getApplication()).setSelectedUsers(friendPicker.getSelection());
				setResult(RESULT_OK);
				PortalService.removeViews = false;
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		friendPicker.loadData(false);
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
	}

	@Override
	public void onPause() {
		super.onPause();
		PortalService.removeViews();
	}
}
