package com.galtanix.portal.facebook;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.FacebookException;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.PlacePickerFragment;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;

// The SDK's place picker around the last known location; a chosen place goes to FriendPickerApplication
public class PickLocationActivity extends SherlockFragmentActivity {

	public static SherlockFragmentActivity pickLocation;
	Def d = new Def();
	PlacePickerFragment placePicker;
	Location location;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pickLocation = this;
		d.placeScreen(this);
		setContentView(R.layout.picker);
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true))
			if (location == null)
				location = lm.getLastKnownLocation(provider);
		if (location == null) {
			Toast.makeText(this, R.string.no_location, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			PortalService.removeViews = false;
			finish();
			return;
		}
		placePicker = new PlacePickerFragment(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().add(R.id.pickerFragment, placePicker).commit();
		placePicker.setLocation(location);
		placePicker.setOnErrorListener(new PickerFragment.OnErrorListener() {
			public void onError(PickerFragment<?> fragment, FacebookException error) {
				Toast.makeText(PickLocationActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
		placePicker.setOnSelectionChangedListener(new PickerFragment.OnSelectionChangedListener() {
			public void onSelectionChanged(PickerFragment<?> fragment) {
				if (placePicker.getSelection() != null) {
					((FriendPickerApplication) getApplication()).setSelectedPlace(placePicker.getSelection());
					setResult(RESULT_OK);
					PortalService.removeViews = false;
					finish();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (placePicker != null)
			placePicker.loadData(false);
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
