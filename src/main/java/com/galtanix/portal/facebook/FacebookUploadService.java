/*
 * Uploads a set of photo files to Facebook in the background while a notification shows progress.
 * onStartCommand reads the post settings and photo paths from the intent, posts an indeterminate
 * notification, and starts an AsyncTask that decodes each path on a worker thread and hands each
 * bitmap to publishLargePhoto on the main thread. publishLargePhoto sends one three-request batch
 * per photo: a staging upload, an object pointing at the staged image, and a posted action
 * referencing both. Any failed request replaces the notification with an error and stops the
 * service, and the shared uploaded counter stops it after the last successful action.
 */
package com.galtanix.portal.facebook;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.galtanix.portal.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUploadService extends Service{
	
	//Notification variables
	public static final int NOTIFICATION_ID = 2;
	/**
	 * Every notification here uses NOTIFICATION_ID, so the error and finished notices replace the
	 * progress one.
	 */
	public NotificationManager myNotificationManager;

	private String chosenLocation = null;
	private ArrayList<String> chosenUsers = null;
	private String message = null;
	private String privacy = null;
	ArrayList<String> photos = null;
	/**
	 * Counts photos whose action request succeeded; compared with photos.size() to detect the last
	 * one.
	 */
	int uploaded = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onCreate();
		
		Context context = getApplicationContext();
		
		// message, chosenLocation and chosenUsers are optional and read only when their extra is
		// present; privacy and photos are read directly, and photos.size() is used at once, so
		// "photos" must be supplied.
		if(intent.hasExtra("message"))
			message = intent.getExtras().getString("message");
		if(intent.hasExtra("chosenLocation"))
			chosenLocation = intent.getExtras().getString("chosenLocation");
		if(intent.hasExtra("chosenUsers"))
			chosenUsers = intent.getExtras().getStringArrayList("chosenUsers");
		privacy = intent.getExtras().getString("privacy");
		photos = intent.getExtras().getStringArrayList("photos");
		
		//Show a notification that the upload is in progress.
		myNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent notifyPIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
		String p;
		// One photo gives "Uploading 1 photo to Facebook"; three give "Uploading 3 photo's to
		// Facebook".
		if(photos.size() == 1)
			p = " photo";
		else
			p = " photo's";
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("Portal")
				.setContentText("Uploading "+photos.size()+p+ " to Facebook")
				.setProgress(0, 0, true)
				.setContentIntent(notifyPIntent);
		myNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());


		// decoded away from the main thread, each published on it as it is ready
		new AsyncTask<Void, Bitmap, Void>() {
			protected Void doInBackground(Void... params) {
				for(String path : photos){
					Bitmap photo = decodeFile(new File(path));

					// publishProgress hands each bitmap to onProgressUpdate on the main thread, so
					// one photo's batch can be in flight while the next is still being decoded.
					publishProgress(photo);

				}
				return null;
			}

			protected void onProgressUpdate(Bitmap... photo) {
				publishLargePhoto(photo[0]);
			}
		}.execute();

		// START_REDELIVER_INTENT has the system restart the service with the same intent if its
		// process is killed before it stops itself.
		return START_REDELIVER_INTENT;

	}

	private void publishLargePhoto(Bitmap photo) {
		final Session session = Session.getActiveSession();
		try {

			RequestBatch requestBatch = new RequestBatch();

			// Request to upload the photo to staging.
			Bundle imageParams = new Bundle();
			imageParams.putParcelable("file", photo);
			
			Request.Callback imageCallback = new Request.Callback() {
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if(error != null){
						myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						PendingIntent notifyPIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(FacebookUploadService.this)
								.setSmallIcon(R.drawable.icon)
								.setContentTitle("Portal")
								.setContentText("Error:"+error.getErrorMessage())
								.setProgress(0, 0, false)
								.setAutoCancel(true)
								.setContentIntent(notifyPIntent);
						myNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
						stopSelf();
					}
				}
			};

			Request imageRequest = new Request(Session.getActiveSession(), "me/staging_resources", imageParams, HttpMethod.POST, imageCallback);
			// The entry name imageUpload is what the "{result=imageUpload:$.uri}" references below
			// resolve against, so both must change together.
			imageRequest.setBatchEntryName("imageUpload");
			requestBatch.add(imageRequest);

			// Request to create the object pointing to the staging URI.
			JSONObject photoObject = new JSONObject();
			// Graph API batch syntax that takes the uri field of the imageUpload result, so the
			// object points at the staged image within the same batch.
			photoObject.put("image", "{result=imageUpload:$.uri}");
			photoObject.put("title", "");
			
			Bundle objectParams = new Bundle();
			objectParams.putString("object", photoObject.toString());
			// The access token from the active session is also passed explicitly as a parameter of
			// this request.
			objectParams.putString("access_token", session.getAccessToken());
			
			Request.Callback objectCallback = new Request.Callback() {
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if(error != null){
						myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						PendingIntent notifyPIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(FacebookUploadService.this)
								.setSmallIcon(R.drawable.icon)
								.setContentTitle("Portal")
								.setContentText("Error:"+error.getErrorMessage())
								.setProgress(0, 0, false)
								.setAutoCancel(true)
								.setContentIntent(notifyPIntent);
						myNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
						stopSelf();
					}
				}
			};

			Request objectRequest = new Request(session, "me/objects/portalandroidapp:photo", objectParams, HttpMethod.POST, objectCallback);
			// objectCreate is the name the action's "{result=objectCreate:$.id}" reference looks
			// up.
			objectRequest.setBatchEntryName("objectCreate");
			requestBatch.add(objectRequest);

			// Request to publish the action referencing the object created just previously.
			Bundle actionParams = new Bundle();
			if(chosenUsers != null)
				actionParams.putString("tags", TextUtils.join(", ", chosenUsers));
			if(chosenLocation != null)
				actionParams.putString("place", chosenLocation);
			// An empty message is left out, the same as a missing one.
			if(message != null && message.length()>0)
				actionParams.putString("message", message);
			actionParams.putString("image:url", "{result=imageUpload:$.uri}");
			actionParams.putString("image:user_generated", "true");
			actionParams.putString("photo", "{result=objectCreate:$.id}");
			actionParams.putString("fb:explicitly_shared", "true");
			actionParams.putString("privacy", privacy);
			
			Request.Callback actionCallback = new Request.Callback() {
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if(error != null){
						myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						PendingIntent notifyPIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(FacebookUploadService.this)
								.setSmallIcon(R.drawable.icon)
								.setContentTitle("Portal")
								.setContentText("Error:"+error.getErrorMessage())
								.setProgress(0, 0, false)
								.setAutoCancel(true)
								.setContentIntent(notifyPIntent);
						myNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
						stopSelf();
					}
					else if(++uploaded == photos.size()){
						String p;
						if(photos.size() == 1)
							p = " photo";
						else
							p = " photo's";
						myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						PendingIntent notifyPIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(FacebookUploadService.this)
								.setSmallIcon(R.drawable.icon)
								.setContentTitle("Portal")
								.setContentText("Finished uploading "+photos.size()+p+ " to Facebook")
								.setProgress(0, 0, false)
								.setAutoCancel(true)
								.setContentIntent(notifyPIntent);
						myNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
						stopSelf();
					}
				}
			};

			Request actionRequest = new Request(Session.getActiveSession(), "me/portalandroidapp:posted", actionParams, HttpMethod.POST, actionCallback);
			requestBatch.add(actionRequest);

			// Runs the three requests as one batch off the calling thread; results arrive through
			// the callbacks above.
			requestBatch.executeAsync();

		} catch (JSONException e) { 
			myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent notifyPIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(FacebookUploadService.this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle("Portal")
					.setContentText(getString(R.string.error_uploading_please_try_again_))
					.setProgress(0, 0, false)
					.setAutoCancel(true)
					.setContentIntent(notifyPIntent);
			myNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			stopSelf();
		}
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes with a
	 * power-of-two sample size.
	 */
	private Bitmap decodeFile(File f){
		Bitmap b = null;
		int IMAGE_MAX_SIZE = 480;
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;           
			// Halves while both halves stay at least 480: 2000x1500 halves once to 1000x750 (scale
			// 2), then stops because 750/2 = 375 is under 480; an image with a side under 960
			// keeps scale 1.
			while (true) {
				if (width_tmp / 2 < IMAGE_MAX_SIZE || height_tmp / 2 < IMAGE_MAX_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			System.out.println("Width:" + width_tmp + " Height:" + height_tmp);

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} 
		catch (IOException e){}
		return b;
	}
}
