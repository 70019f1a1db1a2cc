package com.galtanix.portal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;

// Which installed apps the portal shows: the unchecked ones are saved as hidden
public class Apps extends SherlockActivity {

	public static SherlockActivity appsActivity;
	Def d = new Def();
	Context context;
	ArrayList<ResolveInfo> apps;
	ArrayList<String> hidden;
	ArrayAdapter<ResolveInfo> adapter;

	// The launchable apps but this one, sorted by name
	public static ArrayList<ResolveInfo> launchableApps(Context context) {
		final PackageManager pm = context.getPackageManager();
		ArrayList<ResolveInfo> apps = new ArrayList<ResolveInfo>();
		for (ResolveInfo app : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
			if (!app.activityInfo.packageName.equals(context.getPackageName()))
				apps.add(app);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
		return apps;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appsActivity = this;
		context = getApplicationContext();
		d.placeScreen(this);
		setContentView(R.layout.callout_apps);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.callout_app_progressBar).setVisibility(View.GONE);
		findViewById(R.id.calloutAppsLoadingTitle).setVisibility(View.GONE);

		apps = launchableApps(context);
		hidden = d.loadArray("hiddenApps", "hidden", context);
		adapter = new ArrayAdapter<ResolveInfo>(this, R.layout.approw, R.id.appName, apps) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				ResolveInfo app = apps.get(position);
				((ImageView) row.findViewById(R.id.appIcon)).setImageDrawable(app.loadIcon(getPackageManager()));
				((TextView) row.findViewById(R.id.appName)).setText(app.loadLabel(getPackageManager()));
				CheckBox check = (CheckBox) row.findViewById(R.id.appCheckBox);
				check.setChecked(!hidden.contains(app.activityInfo.packageName));
				check.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toggle(position);
					}
				});
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.appList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(position);
			}
		});
	}

	void toggle(int position) {
		String pname = apps.get(position).activityInfo.packageName;
		if (!hidden.remove(pname))
			hidden.add(pname);
		save();
	}

	void save() {
		d.saveArray("hiddenApps", "hidden", hidden, context);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		d.placeScreen(this);
	}
}
