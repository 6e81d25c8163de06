/*
 * Shows a full-screen splash layout, then after a 2000 ms delay runs one setup pass and moves on
 * to LibraryActivity. The pass makes the storage folders through StorageUtil and copies the sample
 * books and the user guide out of the app's assets. Each copy happens once, tracked by flags in
 * the "viewerPreferences" file. On later starts, the stored guide's MD5 is compared with the
 * bundled asset, and the guide is recopied when they differ. If external storage is not writable,
 * nothing is posted and an alert shows the error instead. onPause removes the pending pass, and
 * onStart posts it again with a fresh delay.
 */
package com.rentarel.rentaRelReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.rentarel.rentaRelReader.jni.RMLog;
import com.rentarel.provider.DLReaderDataCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class SplashActivity extends Activity {
	
	/**
	 * Tag passed to every log call in this class.
	 */
	private static final String TAG = "DL Reader [SplashActivity]";
	
	/**
	 * Application object, cast from getApplicationContext(); its initializeRMSDK() runs just
	 * before the library screen is launched.
	 */
	DLReaderApplication dlreader;
	
    /** Duration of wait **/
    private final static int SPLASH_DISPLAY_TIME = 2000;
    
    /* Buffer size for copying sample books on SDCards. */
    private final static int COPY_BUFFER_SIZE = 4096;
    
    /** The handler to call the actual intent */
    private Handler messageHandler;
    
    /** The runnable that calls the actual activity */
    private Runnable initialize;
    
    /**
     * Preference key whose true value stops the sample books being copied again.
     */
    private static final String SAMPLE_BOOKS_COPIED = "sampleBooksCopied";
    
    /* Name for set preference which describes copying of user guide to external storage. */
    private static final String USER_GUIDE_COPIED = "userGuideCopied";
    
    /**
     * Dialog id passed to showDialog; onCreateDialog ignores the id and builds the same alert for
     * any value.
     */
    private static final int ONE_BUTTON_ALERT = 1;
    
    /**
     * Text of the alert; kept across recreation through the saved instance state.
     */
    private String errorMessage;
	
	/** Called when splash screen is created */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        dlreader = (DLReaderApplication) getApplicationContext();
        
        // Window features must be requested before setContentView, so this order matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.splashscreen);
        
        // Created on the UI thread, so the delayed runnable also runs on the main thread.
        messageHandler = new Handler();
    }
    
    /** Called when the activity becomes visible */
    @Override
    public void onStart() {
        super.onStart();
        
        final SharedPreferences viewerPreferences = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
        // One editor serves both copy steps and is committed after each of them.
        final SharedPreferences.Editor viewerPreferencesEditor = viewerPreferences.edit();
        // StorageUtil reads the mount state when constructed, so each onStart checks the current
        // state.
        final StorageUtil storage = new StorageUtil();
        
        if ( storage.isWritable() ) {
	        initialize = new Runnable() {
	        	public void run() {
	        		
	        		Resources res = getResources();
	        		
	        		// Asset names are appended straight onto this path in copyBooksFromAPK, so the
	        		// string must end with a path separator.
	        		String destPath = res.getString(R.string.sample_books_dest_path);
	        		
	        		/* Create epub collection directory if it doesn't exist. */
	                if (storage.makeDigitalEditionsFolder()) {
	                	RMLog.d(TAG, "Created Digital Editions Folder");
	                }
	                
	                /* Create hidden .adobe-digital-editions folder */
	                if (storage.makeAdobeDigitalEditionsFolder()) {
	                	RMLog.d(TAG, "Created .adobe-digital-editions Folder");
	                }
	                
	                /* Create thumbnails directory if it doesn't exist */
	                if (storage.makeThumbnailsFolder()) {
	                	RMLog.d(TAG, "Created Digital Editions/thumbnails Folder");
	                }
	                
	        		/* Copy sample books on SDCard if haven't already done so. */
	        		if(!viewerPreferences.getBoolean(SAMPLE_BOOKS_COPIED, false)) {
	        			RMLog.d(TAG, "--------------------------> !!COPYING SAMPLE BOOKS!! <------------------------------------");
	        			
	        			String srcPath = res.getString(R.string.sample_books_source_path);
	        			
	        			// Marked done only once every book is copied, so a failed copy is tried again.
	        			if (copyBooksFromAPK(srcPath, destPath)) {
	        				viewerPreferencesEditor.putBoolean(SAMPLE_BOOKS_COPIED, true);
	        			}
	                    // Commits even when copying failed; the flag then stays false and the copy
	                    // is tried again on the next start.
	                    viewerPreferencesEditor.commit();
	                    
	                    RMLog.d(TAG, "---------------------------> !!DONE COPYING BOOKS!! <-------------------------------------");
	        		}
	        		
	        
	        		// The guide folder is listed before the flag check because the update check
	        		// below needs the guide's file name.
	        		String srcPath = res.getString(R.string.user_guide_source_path);
	        		AssetManager assetManager = getAssets();
	        		String [] userGuide = null;
	        		
	        		try {
	        			// A listing failure leaves userGuide null, which skips the update check.
	        			userGuide = assetManager.list(srcPath);
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	        		       		
	        		if(!viewerPreferences.getBoolean(USER_GUIDE_COPIED, false)) {
	        			RMLog.d(TAG, "--------------------------> !!COPYING USER GUIDE!! <------------------------------------");
	        			        			
	        			if (copyBooksFromAPK(srcPath, destPath)) {
	        				viewerPreferencesEditor.putBoolean(USER_GUIDE_COPIED, true);
	        			}
	                    viewerPreferencesEditor.commit();
	                    
	                    RMLog.d(TAG, "---------------------------> !!DONE COPYING USER GUIDE!! <-------------------------------------");
	        		} else if( userGuide != null && userGuide.length == 1 ) { // there should only be one user guide
	        			
	        			// Runs only when the guide was already copied and its asset folder holds
	        			// exactly one file; looks up the library row stored under that file name.
	        			String [] projection = new String [] {
		        				"_id",
		        				"file_name"
		        		};
		        		
		        		// Yields "(file_name=?)", with the guide's asset name bound as the single
		        		// argument.
		        		String selection = 
		        				String.format( "(%s=?)", "file_name" );
		        		
		        		String [] selectionArgs = { userGuide[0] };
		        		
		        		Cursor cursor =  getContentResolver().query( DLReaderDataCommon.Books.CONTENT_URI, 
		        													 projection, 
		        													 selection, 
		        													 selectionArgs, 
		        													 null);
		        		
		        		// Zero or several matching rows skip the update entirely.
		        		if( cursor.getCount() == 1 ) {
		        			
		        			cursor.moveToFirst();
	        				
		        			String filepath;
							try {
								// Resolves the stored file name to the book's path on storage.
								filepath = DLReaderApplication.getBookPathFromFilename(
				        				   cursor.getString(cursor.getColumnIndex("file_name")));
			        			
			        			File currentUserGuide = new File( filepath );
			        			
			        			InputStream currentUserGuideStream = new FileInputStream( currentUserGuide);
			        			
			        			// Reads the stored copy to its end and hashes it; the checksum of
			        			// the bundled asset is then taken the same way.
			        			String currentUserGuideChecksum = getMD5Checksum(currentUserGuideStream);
			        			
			        			currentUserGuideStream.close();
	        			
			        			InputStream newUserGuideStream = assetManager.open( srcPath + "/" +  userGuide[0]);
			        			
			        			String newUserGuideChecksum = getMD5Checksum(newUserGuideStream);
			        			
			        			newUserGuideStream.close();
		        			
			        			// Compares 32-character hex strings; equal strings leave both the
			        			// file and the row untouched.
			        			if( !currentUserGuideChecksum.equals(newUserGuideChecksum) ) {
			        				/* New user guide exists so overwrite existing asset */
			        				RMLog.d(TAG, "---------------------------> !!UPDATING USER GUIDE!! <-------------------------------------");
			        				
			        				/* Overwrite existing user guide */
			        				copyBooksFromAPK( srcPath, destPath );
			        				
			        				// After recopying, the row's date_last_read is set to the
			        				// current time.
			        				ContentValues values = new ContentValues();
			        				
			        				values.put( "date_last_read", System.currentTimeMillis() ); // updates date last read to current time
			        				
			        				// Addresses the single row by appending its _id to the Books
			        				// URI, e.g. id 7 gives the content URI ending in "/7".
			        				Uri userGuideUri = ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, 
			        							                                      cursor.getInt(cursor.getColumnIndex("_id")));
			        				
			        				try {
				        				// An IllegalArgumentException from the provider is only
				        				// logged; launching continues.
				        				getContentResolver().update(userGuideUri, values, null, null);
			        				} catch ( IllegalArgumentException e ) { 
			        					RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
			        					cursor.close();
			        			}
			        				RMLog.d(TAG, "---------------------------> !!DONE UPDATING USER GUIDE!! <-------------------------------------");
			        			}
		        			} catch ( Exception e) {
		        				// Any failure while comparing, such as a missing file or a read
		        				// error, is printed and the guide is left as is; the launch still
		        				// goes ahead.
		        				e.printStackTrace();
		        				cursor.close();
		        			}
	        			}
		        		cursor.close();
					}

	        		/* Initialize RMSDK */
	        		dlreader.initializeRMSDK();
	                
	                /* Launch next actvitiy. */
	                Intent intent = new Intent(SplashActivity.this,
	                        LibraryActivity.class);
	                // finish() right after starting the library removes the splash screen from the
	                // back stack.
	                startActivity(intent);

	                /* Close splash activity. */
	                finish();
	        	}
	        };
	
	        /** Call runnable after initial delay */
	        messageHandler.postDelayed(initialize, SPLASH_DISPLAY_TIME);
        } else {
        	// Only the alert is shown here; no setup is posted and no activity is launched.
        	showErrorBox( getString(R.string.ext_storage_not_writable) );
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Leaving during the delay cancels the pass, so it never runs while the activity is
    	// paused.
    	messageHandler.removeCallbacks(initialize);
    }
    
    @Override
    public void onSaveInstanceState( Bundle saveBundle ) {
    	// Saves the message so a recreated activity's dialog shows the same text.
    	saveBundle.putString("lastErrorMessage", errorMessage);
    	
    	super.onSaveInstanceState(saveBundle);
    }
    
    @Override
    public void onRestoreInstanceState( Bundle savedBundle) {
    	super.onRestoreInstanceState(savedBundle);
    	
    	errorMessage = savedBundle.getString("lastErrorMessage");
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	// Falls back to the general error text, which is also used as the title.
    	if (errorMessage == null) {
    		errorMessage = getString(R.string.general_error); 
    	}
    	
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	builder.setTitle(getString(R.string.general_error));
    	builder.setMessage(errorMessage);
    	// Not cancelable, so only the OK button closes the alert.
    	builder.setCancelable(false);
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	
    	return builder.create();
    }
    
    /**
     * Runs on every showDialog, including reuse of the cached dialog, so the current message
     * replaces the one set at creation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	((AlertDialog) dialog).setMessage(errorMessage);
    }
    
    private void showErrorBox( String error ) {
    	errorMessage = error;
    	showDialog( ONE_BUTTON_ALERT );
    }
    
    /**
     * Copies every asset under srcPath, not only the one that changed. A failure on one file is
     * logged and the loop continues with the next. Returns whether every file was copied.
     */
    private boolean copyBooksFromAPK(String srcPath, String destPath)
    {
    	// Starts true, so an empty asset folder counts as fully copied.
    	boolean copied = true;
    	AssetManager assetManager = getAssets();
    	String [] epubs = null;
        
    	try {
			epubs = assetManager.list(srcPath);
		} catch (IOException e) {
			Log.e(TAG, "Could not find any books: " + e.getLocalizedMessage());
		}

		// A listing failure returns false, so the caller leaves its preference flag unset.
		if (epubs == null) {
			return false;
		}

		for( String epub : epubs )
		{
			RMLog.d(TAG, "Found book: " + epub);
			try {
			InputStream in = assetManager.open( srcPath + "/" + epub );
			// Opening an existing destination file truncates it, so a file with the same name is
			// overwritten.
			OutputStream out = new FileOutputStream( destPath + epub );
				copyFile(in, out);
	            in.close();
	            out.flush();
	            out.close();
			} catch ( Exception e ) {
				Log.e(TAG, "Problem copying books: " + e.getLocalizedMessage());
				copied = false;
			}
		}
		return copied;
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 4096-byte chunks, writing only the count read, since the last chunk may be
        // shorter.
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }
    
    /**
     * Feeds the whole stream to MD5 in 1024-byte reads until read returns -1; zero-length reads
     * add nothing.
     */
    private byte[] createChecksum(InputStream in) throws Exception
    {
       byte[] buffer = new byte[1024];
       MessageDigest complete = MessageDigest.getInstance("MD5");
       
       int numRead;
       do {
           numRead = in.read(buffer);
           if (numRead > 0) {
               complete.update(buffer, 0, numRead);
           }
       } while (numRead != -1);
       
       return complete.digest();
    }

    /**
     * Hex-encodes the 16-byte digest into 32 lowercase characters. Each byte is masked to 0–255
     * and 0x100 is added, so there are always three hex digits, then the leading 1 is dropped;
     * e.g. 0x0A gives 266, then "10a", then "0a". The stream is read to its end, and the caller
     * closes it.
     */
    public String getMD5Checksum(InputStream in) throws Exception
    {
    	String result = "";
    	byte[] b = createChecksum(in);
        
        for (int i=0; i < b.length; i++) {
            result += Integer.toString( (b[i] & 0xff) + 0x100, 16).substring(1);
        }
        
        return result;
    }
}
