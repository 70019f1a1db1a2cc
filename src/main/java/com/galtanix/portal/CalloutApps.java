package com.galtanix.portal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.galtanix.portal.utilities.DatabaseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CalloutApps extends SherlockActivity {

    public static SherlockActivity calloutActivity;
    static ListView cList;
    static ArrayAdapter<Holder> aadapter;
    Context context;
    Def def = new Def();
    static LayoutInflater InflateMe;
    DatabaseHandler db;
    static ArrayList<Holder> holderarray;
    Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        calloutActivity = this;

        intent = getIntent();
        context = getApplicationContext();
        db = new DatabaseHandler(context);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.0f;
        params.x = def.intToDP(context, 0);
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        params.y = intent.getIntExtra("chatHeadHeight", 100) + actionBarHeight; // CHAT HEAD HEIGHT
        params.height = def.screenHeight(context) - params.y; // MAKE SURE ACTIVITY FITS
        params.width = def.screenWidth(context); // SCREEN WIDTH
        getWindow().setAttributes(params);
        getWindow().setLayout(def.screenWidth(context), def.screenHeight(context) - params.y);

        setContentView(R.layout.callout_apps);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        holderarray = new ArrayList<Holder>();

        InflateMe = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        cList = (ListView) findViewById(R.id.appList);
        aadapter = new MyCustomAdapter(InflateMe, this, R.layout.approw, R.id.appName, holderarray);
        cList.setAdapter(aadapter);
        cList.setOnItemClickListener(rowListen);

        packageTask pt = new packageTask();
        pt.execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuItem item = menu.add(0, 0, 0, "All");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(1, 1, 1, "None");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        boolean res = true;

        switch (item.getItemId()) {

            case 0:
                // Check all
                for (int i = 0; i < holderarray.size(); i++) {
                    holderarray.set(i, new Holder(true, holderarray.get(i).icon, holderarray.get(i).appname, holderarray.get(i).pname));
                }
                db.updateAllCalloutApps(1);
                aadapter.notifyDataSetChanged();
                break;

            case 1:
                // Check none
                for (int i = 0; i < holderarray.size(); i++) {
                    holderarray.set(i, new Holder(false, holderarray.get(i).icon, holderarray.get(i).appname, holderarray.get(i).pname));
                }
                db.updateAllCalloutApps(0);
                aadapter.notifyDataSetChanged();
                break;

            case android.R.id.home:
                PortalService.removeViews = false;
                finish();
                break;

            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                PortalService.removeViews = false;
                finish();
                result = true;
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;

        }

        return result;

    }

    View.OnClickListener checkChange = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int pos = Integer.valueOf(v.getTag().toString());

            holderarray.set(pos, new Holder(!holderarray.get(pos).checked, holderarray.get(pos).icon, holderarray.get(pos).appname,
                    holderarray.get(pos).pname));

            db.updateCalloutApp(holderarray.get(pos).pname, (!holderarray.get(pos).checked) ? 0 : 1);

            aadapter.notifyDataSetChanged();

        }
    };

    AdapterView.OnItemClickListener rowListen = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            holderarray.set(position, new Holder(!holderarray.get(position).checked, holderarray.get(position).icon, holderarray.get(position).appname,
                    holderarray.get(position).pname));

            db.updateCalloutApp(holderarray.get(position).pname, (!holderarray.get(position).checked) ? 0 : 1);

            aadapter.notifyDataSetChanged();

        }
    };

    class packageTask extends AsyncTask<Context, Integer, String> {

        TextView title;
        ProgressBar pb;
        ArrayList<Holder> tmparray = new ArrayList<Holder>();

        @Override
        protected void onPreExecute() {
            pb = (ProgressBar) findViewById(R.id.callout_app_progressBar);
            title = (TextView) findViewById(R.id.calloutAppsLoadingTitle);
        }

        @Override
        protected void onProgressUpdate(Integer... stuff) {
            super.onProgressUpdate(stuff);
            pb.setProgress(stuff[0] + 1);

        }

        @Override
        protected String doInBackground(Context... arg0) {

            List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
            pb.setMax(packs.size());
            for (int i = 0; i < packs.size(); i++) {
                PackageInfo p = packs.get(i);
                if (!p.packageName.equals(context.getPackageName()) && !p.packageName.equals("android") && !p.packageName.equals("com.android.providers.downloads")) {
                    tmparray.add(new Holder((db.calloutSelected(p.packageName) == 0) ? false : true, p.applicationInfo.loadIcon(getPackageManager()),
                            p.applicationInfo.loadLabel(getPackageManager()).toString(), p.packageName));
                }
                publishProgress(i);
            }

            db.updateCallouts(tmparray);

            class IgnoreCaseComparator implements Comparator<Holder> {
                @Override
                public int compare(Holder lhs, Holder rhs) {
                    return lhs.appname.compareToIgnoreCase(rhs.appname);
                }
            }

            IgnoreCaseComparator icc = new IgnoreCaseComparator();
            Collections.sort(tmparray, icc);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            holderarray.addAll(tmparray);

            pb.setVisibility(ProgressBar.GONE);
            title.setVisibility(TextView.GONE);
            aadapter.notifyDataSetChanged();

        }

    }

    public class Holder {
        public boolean checked;
        public Drawable icon;
        public String appname = "";
        public String pname = "";
        public Holder(boolean c, Drawable i, String a, String p) {
            checked = c;
            icon = i;
            appname = a;
            pname = p;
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

            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater2.inflate(R.layout.approw, null);
                holder = new ViewHolder();
                holder.checked = (CheckBox) convertView.findViewById(R.id.appCheckBox);
                holder.icon = (ImageView) convertView.findViewById(R.id.appIcon);
                holder.title = (TextView) convertView.findViewById(R.id.appName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.checked.setOnClickListener(checkChange);
            holder.checked.setChecked(holderarray.get(position).checked);
            holder.checked.setTag(position);

            holder.icon.setImageDrawable(holderarray.get(position).icon);

            holder.title.setText(holderarray.get(position).appname);

            return convertView;

        }

    }

    static class ViewHolder {
        CheckBox checked;
        ImageView icon;
        TextView title;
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

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.0f;
        params.x = def.intToDP(context, 0);
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        params.y = getIntent().getIntExtra("chatHeadHeight", 100) + actionBarHeight; // CHAT HEAD HEIGHT
        params.height = def.screenHeight(context) - params.y; // MAKE SURE ACTIVITY FITS
        params.width = def.screenWidth(context); // SCREEN WIDTH
        getWindow().setAttributes(params);
        getWindow().setLayout(def.screenWidth(context), def.screenHeight(context) - params.y);

    }

}
