/*
 * Builds URIs for folders on external storage from its root: "Digital Editions", a hidden
 * ".adobe-digital-editions" beside it, and "thumbnails" inside Digital Editions. The constructor
 * reads the mount state and root once, so isWritable reports whether the media was mounted at
 * construction. The make methods create only a missing last level, so Digital Editions must exist
 * before thumbnails can be made.
 */
package com.rentarel.rentaRelReader;

import android.os.Environment;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class StorageUtil {
	
	private File digitalEditionsDirectory = null;
	private File thumbnailsDirectory = null;
	
	private boolean sdcardIsWritable = false;
	
	private URI sdcard;
	private URI digitalEditions;
	private URI adobeDigitalEditions;
	private URI thumbnails;
	
	public StorageUtil() {
		
		updateExternalStorageState();
		
		try {
			// The space is written as %20 because this is a URI string; appending assumes the root
			// URI ends with a slash.
			digitalEditions = new URI(sdcard.toString() + "Digital%20Editions/");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		try {
			adobeDigitalEditions = new URI(sdcard.toString() + ".adobe-digital-editions/");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		try {
			thumbnails = new URI(digitalEditions.toString() + "thumbnails/");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isWritable() {
		return sdcardIsWritable;
	}
	
	private void updateExternalStorageState() {
	    String state = Environment.getExternalStorageState();
	    sdcard = Environment.getExternalStorageDirectory().toURI();
	    
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        sdcardIsWritable = true;
	    } else {
	        // Any other state: the media is not writable
	    	sdcardIsWritable = false;
	    }
	}
	
	/**
	 * Each call makes the folder if it is missing and returns a freshly built File.
	 */
	public File getDigitalEditionsFolder() {
		makeDigitalEditionsFolder();
		
		return digitalEditionsDirectory;
	}
	
	public File getThumbnailsFolder() {
		makeThumbnailsFolder();
		
		return thumbnailsDirectory;
	}
	
	public boolean makeDigitalEditionsFolder() {
		
		boolean createdDirectory = false;
		
		digitalEditionsDirectory = new File(digitalEditions);
		
		// Returns true only when the folder was created by this call; false when it already
		// existed or creation failed.
		if(!digitalEditionsDirectory.exists()) {
			createdDirectory = makeDirectory(digitalEditions); 
		}
		
		return createdDirectory;
	}
	
	public boolean makeAdobeDigitalEditionsFolder() {
		
		boolean createdDirectory = false;
		
		File adobeDigitalEditionsDirectory = new File(adobeDigitalEditions);
		
		if(!adobeDigitalEditionsDirectory.exists()) {
			createdDirectory = makeDirectory(adobeDigitalEditions);
		}
		
		return createdDirectory;
	}
	
	public boolean makeThumbnailsFolder() {
		
		boolean createdDirectory = false;
		
		thumbnailsDirectory = new File(thumbnails);
		
		if(!thumbnailsDirectory.exists()) {
			createdDirectory = makeDirectory(thumbnails);
		}
		
		return createdDirectory;
	}
	
	private boolean makeDirectory(URI directoryName) {
		
		boolean createdDirectory = false;
		
		File directory = new File(directoryName);
		if(!directory.exists()) {
			// mkdir creates no parents, so it fails when the parent folder is absent.
			createdDirectory = directory.mkdir();
		}
		
		return createdDirectory;
	}
}
