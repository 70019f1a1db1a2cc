/*
 * Stores string preferences in the default SharedPreferences as Base64 text and decodes them when
 * read. Default values are encoded first, so both stored and default values go through the same
 * decode step.
 */
package com.galtanix.portal.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class EncryptedPrefs {
	
	public static void setEncryptedPref(Context context, String key, String value)
	{
		
		value = toBase64fromString(value);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key,value);		
		editor.commit();
	}
	
	public static String getEncryptedPref(Context context, String key, String defvalue)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String result = null;
		try {
			// If the charset is rejected, the exception is printed and null is returned.
			result = fromBase64toString( prefs.getString(key, toBase64fromString(defvalue)) );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		return result;
	}
	
	
	public static String toBase64fromString(String s)
	{
		// Encodes with the platform default charset and decodes as UTF-8; a null string throws at
		// getBytes.
		return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
	}
	
	public static String fromBase64toString(String s) throws UnsupportedEncodingException
	{
		byte[] data = Base64.decode(s, Base64.DEFAULT);
		String text = new String(data, "UTF-8");
		return text;
	}

}
