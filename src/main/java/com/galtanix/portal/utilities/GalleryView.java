/*
 * Shows images from the device's external MediaStore in a three-column grid, filled in the
 * background when the view is built. Each constructor calls init, which binds an adapter to
 * holderarray and starts getImagesTask. That task decodes images larger than 480 pixels on both
 * sides, downsampled, off the UI thread. It then copies them into holderarray and refreshes the
 * adapter. Tapping a cell passes that Bitmap to the listener set with setOnGridViewEventListener,
 * which must be set before any click.
 */
package com.galtanix.portal.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galtanix.portal.Def;
import com.galtanix.portal.R;
import com.galtanix.portal.sms.SMSActivity;

import java.util.ArrayList;

public class GalleryView extends GridView implements AdapterView.OnItemClickListener {

	public interface OnGridViewEventListener {
	        public void onGridViewEventListener(Bitmap bitmap);
	}
	private OnGridViewEventListener mEventListener;
	
	SMSActivity smsa = new SMSActivity();
	Def def = new Def();
	LayoutInflater InflateMe;
	Context context;
	/**
	 * The adapter holds this same list, so it must be changed in place with clear and addAll, not
	 * reassigned.
	 */
	ArrayList<Bitmap> holderarray;
	ArrayAdapter<Bitmap> arrayAdapter;
	
	public GalleryView(Context context) {
		super(context);
		init(context);
	}
	
	public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
	
	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		this.setNumColumns(3);
		this.setFastScrollEnabled(true);
		holderarray = new ArrayList<Bitmap>();
		InflateMe = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout and text id passed here do not affect the cells, because getView below
		// inflates gallery_item itself.
		arrayAdapter = new MyCustomAdapter(InflateMe,context,R.layout.threadrow,R.id.title,holderarray);
		setAdapter(arrayAdapter);
		setOnItemClickListener(this);
		
		// Runs for every new instance, so each GalleryView queries and decodes the images again.
		getImagesTask images = new getImagesTask();
	    images.execute();
	}
	
	
	 public class MyCustomAdapter extends ArrayAdapter<Bitmap> {
	            
          LayoutInflater inflater2;
	                
          ArrayList<Bitmap> array;

	         public MyCustomAdapter(LayoutInflater inflater,Context context, int resource, int textViewResourceId, ArrayList<Bitmap> litem) {
	                
	         	super(context, resource, textViewResourceId, litem);
	         	
	         	inflater2 = inflater;
	         	
	         	array = litem;
	         }

	         
	         @Override
	         public View getView(int position, View convertView, ViewGroup parent) {
	                
	             ViewHolder holder;
	             // New views are inflated only when there is no recycled one; the ViewHolder kept
	             // in the tag avoids another findViewById.
	             if(convertView==null){
	            	 
	                 convertView = inflater2.inflate(R.layout.gallery_item, null);
	                 
	                 holder = new ViewHolder();
	                 
	                 holder.item = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);
	                 
	                  convertView.setTag(holder);
	                     
	            } else {
	            	 
	            	 	holder = (ViewHolder) convertView.getTag();
	                 
	            	 } 
	               
	               Bitmap bm = holderarray.get(position);
	               holder.item.setImageBitmap(bm);
	              	             	 
	             return convertView;
	         }
	}
	    
	    
	 static class ViewHolder{
	                    
	      ImageView item;
	 }
	    
	 /**
	  * Rows are sorted by DATE_ADDED ascending, so the oldest images come first. Any exception is
	  * printed and the bitmaps decoded so far are returned; a null cursor ends in the catch
	  * through close, giving an empty list.
	  */
	 public static ArrayList<Bitmap> getCameraImages(Context context) {
		 
		 ArrayList<Bitmap> galleryList = new ArrayList<Bitmap>();
		 try {
			 final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED , MediaStore.Images.Media.HEIGHT , MediaStore.Images.Media.WIDTH};
			 final Cursor imagecursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_ADDED);

			  
			 BitmapFactory.Options o;
			 
			 //Load images from the cursor
			 if (imagecursor != null && imagecursor.getCount() > 0) {
				 while (imagecursor.moveToNext()) {
					 final int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
					 String path = imagecursor.getString(dataColumnIndex);

					 //Check height and width of photo to exclude icons
					 o = new BitmapFactory.Options();
					 // A bounds-only decode fills outWidth and outHeight without allocating
					 // pixels.
					 o.inJustDecodeBounds = true;
					 BitmapFactory.decodeFile(path, o);
					 
					 //Decode photos at a power of two scale, keeping both sides at least 480
					 if (o.outWidth > 480 && o.outHeight > 480) {
						 o.inJustDecodeBounds = false;
						 o.inSampleSize = 1;
						 // Doubles the sample size while both halved sides stay at least 480; for
						 // 4000x3000, 2000x1500 gives 2, 1000x750 gives 4, then 500x375 fails, so
						 // it decodes at about 1000x750.
						 while (o.outWidth / (o.inSampleSize * 2) >= 480 && o.outHeight / (o.inSampleSize * 2) >= 480)
							 o.inSampleSize *= 2;
						 galleryList.add(BitmapFactory.decodeFile(path, o));
					 }
				 }
			 }
			 imagecursor.close();
		 }

		 catch (Exception e) {
			 e.printStackTrace();
			 System.out.println(e.toString());
		 }

		 return galleryList;
	}
	
	 class getImagesTask extends AsyncTask<Void, Void, Void> {

			ArrayList<Bitmap> tmparray = new ArrayList<Bitmap>();
			
			protected Void doInBackground(Void... params) {
				tmparray = getCameraImages(context);
				return null;
			}

			/**
			 * Runs on the UI thread, where the list backing the adapter is changed and the adapter
			 * is notified.
			 */
			protected void onPostExecute(Void result) {
				
				holderarray.clear();
				holderarray.addAll(tmparray);
				arrayAdapter.notifyDataSetChanged();
			}
		}


	 @Override
		public void onItemClick (AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Throws NullPointerException if no listener was set.
			mEventListener.onGridViewEventListener(holderarray.get(position));
		}
	 
	 public void setOnGridViewEventListener(OnGridViewEventListener eventListener) {
	        mEventListener = eventListener;
	    }
}
