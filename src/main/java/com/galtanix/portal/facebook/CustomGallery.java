/*
 * Holds one item's sdcardPath and its isSeleted selection flag, false by default.
 */
package com.galtanix.portal.facebook;

public class CustomGallery {
	public String sdcardPath;
	public boolean isSeleted = false;
}
