package com.galtanix.portal.facebook;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

// Shows a contact's photo, else a default picture
public class ImageManager {

	Context context;

	public ImageManager(Context context) {
		this.context = context;
	}

	public void displayImage(String uri, ImageView imageView, int defaultResId) {
		InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), Uri.parse(uri));
		if (photo == null)
			imageView.setImageResource(defaultResId);
		else {
			imageView.setImageBitmap(BitmapFactory.decodeStream(photo));
			try {
				photo.close();
			} catch (IOException e) {
			}
		}
	}
}
