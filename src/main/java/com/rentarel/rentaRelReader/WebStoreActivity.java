/*
 * Hosts the web store in a WebView and downloads book files (.acsm, .epub, .pdf) that it links to
 * into the Digital Editions folder, then opens the saved file in the library. A launch or new
 * intent supplies the URL. An external link is first typed by a background connection
 * (getExtension) and then downloaded directly; any other URL is loaded in the WebView. Each
 * finished page is typed the same way, and a book type starts a DownloadFileTask. LoadURLTask and
 * DownloadFileTask share one ProgressDialog field, and error text passes through lastErrorMessage
 * into a one- or two-button managed alert.
 */
package com.rentarel.rentaRelReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.rentarel.rentaRelReader.jni.RMBook;
import com.rentarel.rentaRelReader.jni.RMLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.UUID;

public class WebStoreActivity extends Activity {

	/**
	 * Log tag for the RMLog messages written by the task classes.
	 */
	private static final String TAG = "DL Reader [WebStoreActivity]";
	
	/**
	 * URL taken from the intent, or the store start page string; the tasks started in onCreate and
	 * onNewIntent read it when they start.
	 */
	private String store_link;
	private WebView mWebView;
    private WebStoreActivityClient mWebClient;
    private WebStoreActivityChromeClient mChromeClient;
    private LinearLayout container;
    /**
     * Shared by LoadURLTask and DownloadFileTask: each creates it when null and sets it back to
     * null after dismissing it, so a task started later builds a fresh dialog.
     */
    public ProgressDialog progressBar;
    /**
     * Text shown by both alert ids; onPrepareDialog copies it in again each time a cached dialog
     * is shown.
     */
    public String lastErrorMessage = null;
    private StorageUtil storage;
    
    /**
     * Dialog ids for showDialog and removeDialog; showErrorBox picks TWO_BUTTON_ALERT, which adds
     * a Refresh button, only for the no-network message.
     */
    public static final int ONE_BUTTON_ALERT = 0; 
    public static final int TWO_BUTTON_ALERT = 1; 

    public static final String STORE_URL = "store_url";
    public static final String IS_EXTERNAL = "is_external";
    public static final String READ_BOOK = "read_book";
    
    DLReaderApplication dlreader;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, as window features must be; it enables the title
        // progress bar that WebStoreActivityChromeClient drives through setProgress.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webstore);
        
        dlreader = (DLReaderApplication) getApplication();
        
        container = (LinearLayout) findViewById(R.id.container);
        // Built in code and added to the container so that onDestroy can detach it from the layout
        // before destroying it.
        mWebView = new WebView(this);
        container.addView(mWebView);
        
        storage = new StorageUtil();
        
        if (mWebView != null)
        {
	        WebSettings webSettings = mWebView.getSettings(); 
	        webSettings.setBuiltInZoomControls(true); 
	        webSettings.setJavaScriptEnabled(true);

	        mWebView.getSettings().setAppCacheEnabled(true);
	        mWebView.getSettings().setAppCachePath(
	            getApplicationContext().getDir("appcache", Context.MODE_PRIVATE).getAbsolutePath());
	        // 1024*1024*4 = 4194304 bytes.
	        mWebView.getSettings().setAppCacheMaxSize(1024*1024*4); // 4mb
	      
	        mWebClient = new WebStoreActivityClient();
	        mWebView.setWebViewClient(mWebClient);
	        
	        mChromeClient = new WebStoreActivityChromeClient();
	        mWebView.setWebChromeClient(mChromeClient);
	        
            // On recreation the WebView's saved history is restored, and no URL from the intent is
            // loaded.
            if (savedInstanceState != null)
            {
                mWebView.restoreState(savedInstanceState);
            } 
            else
            {
            	Intent launchIntent = getIntent();
            	// Replaces the launch intent, so later getIntent() calls no longer see the
            	// STORE_URL and IS_EXTERNAL extras.
            	setIntent(new Intent());
            	boolean isExternal = false;
            	
            	if (launchIntent != null)
            	{
                	// A missing STORE_URL, like a missing intent, falls back to the start page;
                	// IS_EXTERNAL is read only when a URL was given.
                	String urlToLoad = launchIntent.getStringExtra(STORE_URL);
                	if (urlToLoad != null)
                	{
                		store_link = urlToLoad;
                		isExternal = launchIntent.getBooleanExtra(IS_EXTERNAL, false);
                	}
                	else
                	{
                    	store_link = getString(R.string.webstore_link);
                	}
            	}
            	else
            	{
                	store_link = getString(R.string.webstore_link);
            	}
            	
        		// Default alert text, which showErrorBox overwrites before each alert.
        		lastErrorMessage = getString(R.string.general_error);

        		if (isExternal)
        		{
					// externally opened link: download the book directly once its type is known
					new ExtensionTask() {
						@Override
						protected void onPostExecute(String extension) {
							// Only the three book types are downloaded; a null extension (failed
							// connection or unknown type) does nothing, and the link is not loaded
							// in the WebView either.
							if (extension != null && 
									(	extension.toLowerCase().endsWith(".acsm") || 
										extension.toLowerCase().endsWith(".epub") || 
										extension.toLowerCase().endsWith(".pdf") 
									)
								)
							{
						        if (storage.isWritable())
						        {
							    	DownloadFileTask downloadFile = new DownloadFileTask();
							    	downloadFile.execute(new String[] { store_link, extension });
						        }
						        else
								{
				            		showErrorBox(getString(R.string.STORAGE_NOT_WRITABLE));				
								}
							}
						}
					}.execute(new String[] { store_link });
        		}
        		else
        		{
		            // When offline, the two-button alert appears, and its Refresh button retries
		            // the load.
		            if (dlreader.isOnline()) {
		            	new LoadURLTask().execute(new String[] { store_link });
		            } else {
	            		showErrorBox(getString(R.string.no_network_access));
		            }
        		}
        	}
        }
    }
    
	public void onNewIntent (Intent intent)
	{
		// A new intent without STORE_URL changes nothing, and the current page stays.
		setIntent(new Intent());
		
		String urlToLoad = intent.getStringExtra(STORE_URL);
		boolean isExternal = intent.getBooleanExtra(IS_EXTERNAL, false);
		if (urlToLoad != null)
		{
			store_link = urlToLoad;
			
    		// Same branch as in onCreate: external links are typed and downloaded, and others load
    		// in the WebView when online.
    		if (isExternal)
    		{
				// externally opened link: download the book directly once its type is known
				new ExtensionTask() {
					@Override
					protected void onPostExecute(String extension) {
						if (extension != null && 
								(	extension.toLowerCase().endsWith(".acsm") || 
									extension.toLowerCase().endsWith(".epub") || 
									extension.toLowerCase().endsWith(".pdf") 
								)
							)
						{
					        if (storage.isWritable())
					        {
						    	DownloadFileTask downloadFile = new DownloadFileTask();
						    	downloadFile.execute(new String[] { store_link, extension });
					        }
					        else
							{
			            		showErrorBox(getString(R.string.STORAGE_NOT_WRITABLE));				
							}
						}
					}
				}.execute(new String[] { store_link });
    		}
    		else
    		{
		        if (dlreader.isOnline()) {
		        	new LoadURLTask().execute(new String[] { store_link });
		        } else {
            		showErrorBox(getString(R.string.no_network_access));
		        }
    		}
		}
	}
	
    public void onDestroy() 
    {
        // dismiss progressDialog before releasing it ...
        if (progressBar != null)
        {
        	progressBar.dismiss();
        	progressBar = null;
        }

        // WebView Related stuff
        container.removeAllViews();
        
        if (mWebView != null)
        {
        	// Clears the cache including disk files, then destroys the view; the field is nulled
        	// so that the null checks in the menu, Back and state-saving code skip it.
        	mWebView.clearCache(true);
        	mWebView.destroyDrawingCache();
        	mWebView.destroy();
        	mWebView = null;
        }
        
        super.onDestroy();
    }
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.web, menu);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Refresh loads the start page through LoadURLTask if no page is loaded yet, and otherwise
		// reloads the current one; Library opens LibraryActivity and finishes this activity.
		switch (item.getItemId()) {

			case R.id.web_refresh: {
		    	if (mWebView != null)
		    	{
		    		if (mWebView.getUrl() == null)
		    		{
		    			new LoadURLTask().execute(new String[] { getString(R.string.webstore_link) });
		    		}
		    		else
		    		{
		    			mWebView.reload();
		    		}
		    	}
		    	break;	
			}

			case R.id.web_library: {
                Intent intent = new Intent(dlreader, LibraryActivity.class);
                startActivity(intent);
                finish();
				break;
			}
			
			default:
				// Any other item goes to the default Activity handling.
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

    @Override
    protected void onSaveInstanceState (Bundle saveState)
    {
    	super.onSaveInstanceState(saveState);
    	if (mWebView != null)
    	{
	        // WebView history is stored in the same bundle, and onCreate restores it with
	        // restoreState.
	        mWebView.saveState(saveState);
    	}
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back steps through the WebView history first; only when there is no earlier page does
        // the default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
        	mWebView.goBack();
        } else {
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    	    
    /**
     * Called by showDialog once per id, and the dialog stays cached until removeDialog; the
     * message set here only holds for the first showing.
     */
    protected Dialog onCreateDialog(int id) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	builder.setTitle(getString(R.string.general_error));
    	builder.setMessage(lastErrorMessage);
    	
    	switch (id)
    	{
    		// The default label shares this branch, so any unknown id gets the OK-only alert.
    		case ONE_BUTTON_ALERT:
    		default:
    		{
    	    	// Back cannot close it; only OK dismisses it.
    	    	builder.setCancelable(false);
    	    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int id) {
    			        dialog.dismiss();
    			   }
    	    	});
    	    	break;
    		}
    		case TWO_BUTTON_ALERT:
    		{
    	    	builder.setPositiveButton(getString(R.string.refresh), new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int id) {
                    	// As the menu's Refresh: with no URL yet the store start page is loaded.
                    	if (mWebView.getUrl() == null)
                    		new LoadURLTask().execute(new String[] { getString(R.string.webstore_link) });
                    	else
                    		mWebView.reload();
    			   }   
    	    	});
    	    	builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    		    	public void onClick(DialogInterface dialog, int id) {
    			    	dialog.dismiss();
    		    	}
    	    	});
    	    	break;
    		}
    	}
    	
    	return builder.create();
    }
    
    /**
     * Runs before every showing of a cached dialog, so a reused alert displays the current
     * lastErrorMessage and not the one it was built with.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
    	AlertDialog alertDialog = (AlertDialog)dialog;
    	alertDialog.setMessage(lastErrorMessage);
    }

    
    /**
     * Compares message text with the no-network string to choose the alert with Refresh; the other
     * id's cached dialog is removed, so its next showDialog builds it again.
     */
    private void showErrorBox(String errorMessage)
    {
    	lastErrorMessage = errorMessage; 
    	if (errorMessage.equals(getString(R.string.no_network_access)))
    	{
    		removeDialog(ONE_BUTTON_ALERT);
    		showDialog(TWO_BUTTON_ALERT);
    	}
    	else
    	{
    		removeDialog(TWO_BUTTON_ALERT);
    		showDialog(ONE_BUTTON_ALERT);
    	}
    }

  
    /**
     * Returns null when pUrl is not a valid URL. It opens a network connection, so in this code it
     * is called only from ExtensionTask.doInBackground.
     */
    public static String getExtension(String pUrl)
    {
    	String extension = null;
		URL theUrl = null;
		try {
			theUrl = new URL(pUrl);
			extension = getExtension(theUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
			
    	return extension;
    }
    
    /**
     * Returns ".acsm", ".epub", ".pdf" or null. The Content-Type is compared by exact string
     * equality with the RMBook MIME types, so a value with extra parameters falls through to the
     * path check.
     */
    public static String getExtension(URL url)
    {
    	String extension = null;
    	
		// there is no guarantee of proper type extension at end of a file,
		// so best to read it from connection Content-Type field
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			
			// A non-200 response, an empty body or an unknown length (-1) gives null without
			// looking at the type.
			if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_OK && conn.getContentLength() > 0)
			{
				String aMimeType = conn.getHeaderField("Content-Type");
				if (aMimeType == null)
				{
					aMimeType = conn.getContentType();
				}
				if (aMimeType != null)
				{
					if (aMimeType.equals(RMBook.RMMimeTypes.ACSM.toString()) ||
						aMimeType.equals(RMBook.RMMimeTypes.ACSMNOXML.toString()))
					{
						extension = ".acsm";
					}
					else if (aMimeType.equals(RMBook.RMMimeTypes.EPUB.toString()))
					{
						extension = ".epub";
					}
					else if (aMimeType.equals(RMBook.RMMimeTypes.PDF.toString()))
					{
						extension = ".pdf";
					}
				}
				
				if (extension == null)
				{
			        // Suffix check on the connection URL's path, case-sensitive: "/shop/book.epub"
			        // gives ".epub", but "/shop/BOOK.EPUB" gives null.
			        String path = (conn.getURL()).getPath();
			        if (path.endsWith(".acsm"))
			        {
						extension = ".acsm";
			        }
			        else if (path.endsWith(".epub"))
			        {
						extension = ".epub";
					}
			        else if (path.endsWith(".pdf"))
			        {
						extension = ".pdf";
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			// Runs after success and after an IOException alike, releasing the connection in both
			// cases.
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return extension;
    }
    

    /**
     * Asks for a link's type off the UI thread, as getExtension opens a connection to it; a
     * subclass takes the extension in onPostExecute, on the UI thread.
     */
    private abstract class ExtensionTask extends AsyncTask<String, Integer, String>
    {
		@Override
		protected String doInBackground(String... args) {
			// args[0] is the URL string; the blocking connection in getExtension runs here, on the
			// background thread.
			return WebStoreActivity.getExtension(args[0]);
		}
    }

    /**
     * Shows the progress dialog, then loads the URL; doInBackground only passes the string
     * through, so the load happens on the UI thread.
     */
    public class LoadURLTask extends AsyncTask<String, Integer, String>
    {
    	@Override
    	protected void onPreExecute()
    	{
    		// Show The ProgressBar
			if (progressBar == null)
			{
				progressBar = new ProgressDialog(WebStoreActivity.this);
				// Created without message or style. A DownloadFileTask that starts while this
				// dialog is still set reuses it as it is.
				progressBar.setIndeterminate(false);
			}
			progressBar.show();
    	}
    		
		protected String doInBackground(String... args) {    		    		
			// The WebView is used on the UI thread only, so onPostExecute loads the URL.
			return args[0];
    	}

		protected void onPostExecute(String urlToLoad) {
    		// A null or empty URL skips the load, but the dialog is still dismissed.
    		if (!TextUtils.isEmpty(urlToLoad))
    		{
    			mWebView.loadUrl(urlToLoad);
    		}
			// Update the UI
			if (progressBar != null)
	        {
                try
                {
                	// dismiss throws IllegalArgumentException when the dialog's window is no
                	// longer attached; that case is only logged, and the field is cleared either
                	// way.
                	progressBar.dismiss();
                }
                catch(final IllegalArgumentException e) {
                    RMLog.d(TAG, "onPostExecute leaked a ProgressDialog");
                } 
                finally
                {
                	progressBar = null;
                }
	        }
		}
    }
    
    // shows page loading progress in the window's progress bar
    private class WebStoreActivityChromeClient extends WebChromeClient   
    {
	public void onProgressChanged(WebView view, int progress) { 
	    // The WebView reports 0 to 100, while setProgress takes 0 to 10000: 50 becomes 5000, half
	    // the bar.
	    setProgress(progress * 100);
	}
    }    
    
    // starts a book download when a finished page points to a book file
    private class WebStoreActivityClient extends WebViewClient 
    {
		@Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
		{
            // The SSL error is only logged; cancel() stops that load instead of proceeding with
            // it.
            String url = view.getUrl();
            if(url != null)
            {
                RMLog.d("[DLReader WebStore]", "onReceivedSslError called for " + url);
            }

            handler.cancel();
        }
		
        public void onPageFinished(WebView view, final String pUrl) 
        {
        	RMLog.d("[DLReader WebStore]", "onPageFinished called for " + view.getUrl().toString());
        	// Every finished page is checked once its type is known: a book URL starts a download,
        	// and an unknown type while offline shows the no-network dialog.
        	new ExtensionTask() {
        		@Override
        		protected void onPostExecute(String extension) {
        			checkForFileToDownload(pUrl, extension);
        		}
        	}.execute(new String[] { pUrl });
   			// Runs right after the type check is started, without waiting for it.
   			mWebView.freeMemory();
        }

		private boolean checkForFileToDownload(String pUrl, String extension)
		{
			boolean weHandled = false;
			URL theUrl = null;
			try {
				// A malformed pUrl leaves theUrl null, and the method returns false without
				// showing any dialog.
				theUrl = new URL(pUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (theUrl != null)
			{
				if (extension != null)
				{
			        if (extension.toLowerCase().endsWith(".acsm") ||
			        		extension.toLowerCase().endsWith(".epub") ||
			        		extension.toLowerCase().endsWith(".pdf")	)
			        {
			        	// True for a book type even when storage is not writable or a download
			        	// already exists.
			        	weHandled = true;
			        	if (storage.isWritable())
				        {
			        		// Only the first book found starts a download; while this field holds
			        		// a task, later book pages start nothing.
			        		if (WebStoreActivity.this.downloadFile == null)
			        		{
			        			WebStoreActivity.this.downloadFile = new DownloadFileTask();
			        			WebStoreActivity.this.downloadFile.execute(new String[] { theUrl.toString(), extension });
			        		}
				        }
				        else
						{
							showErrorBox(getString(R.string.STORAGE_NOT_WRITABLE));				
						}
			        }
				}
				else
	    		{
	    			weHandled = false;
			        // An unknown type while offline is taken as a failed page and shows the alert
			        // with Refresh; when online, nothing happens.
			        if (!dlreader.isOnline()) {
	            		showErrorBox(getString(R.string.no_network_access));
	    		    }
	    		}
	
			}
	        return weHandled;
		}
		
	
    } // end WebStoreActivityClient

    /**
     * Set only by checkForFileToDownload; downloads started from onCreate or onNewIntent use a
     * local task and leave it untouched.
     */
    DownloadFileTask downloadFile;
    
    /**
     * args[0] is the URL and args[1] the extension including its dot; doInBackground returns the
     * saved path or null, and onPostExecute opens the file in LibraryActivity or shows
     * STREAM_ERROR.
     */
    public class DownloadFileTask extends AsyncTask<String, Integer, String> {
    	
    	@Override
    	protected void onPreExecute()
    	{
    		// Show The ProgressBar
			if (progressBar == null)
			{
				progressBar = new ProgressDialog(WebStoreActivity.this);
				progressBar.setMessage(getString(R.string.downloading));
				progressBar.setIndeterminate(false);
				// The range 0 to 100 matches the percentages that doInBackground publishes.
				progressBar.setMax(100);
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setCancelable(false);
			}
			progressBar.show();
    	}
    	
    	@Override
    	public void onProgressUpdate(Integer... progress) {
			// The shared field can be nulled while this task runs, for example by
			// LoadURLTask.onPostExecute; a new dialog is then built so that progress stays
			// visible.
			if (progressBar == null)
			{
				progressBar = new ProgressDialog(WebStoreActivity.this);
				progressBar.setMessage(getString(R.string.downloading));
				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setCancelable(false);
				progressBar.show();
			}
			if (progressBar != null)
			{
				progressBar.setProgress(progress[0]);
			}
    	}
    	
		@Override
		protected String doInBackground(String... args) {
			String fileNewName = null;
			
			InputStream input = null;
			HttpURLConnection conn = null;
			try {
	            // A failure here returns null, so after this storage alert onPostExecute also
	            // reports STREAM_ERROR.
	            if (!storage.isWritable())
	            {
	        		showErrorBox(getString(R.string.STORAGE_NOT_WRITABLE));				
					return null;
	            }
	            
				URL url = new URL(args[0]);
				String extension = args[1];
				
				conn = (HttpURLConnection) url.openConnection();
				
				// keep the last path segment of the url as file name if it has the
				// expected extension and no such file exists yet, otherwise use a random name
				String urlLastPathName = url.getPath();

               	// Decodes percent escapes and keeps everything after the last slash:
               	// "/books/My%20Book.epub" becomes "My Book.epub".
               	urlLastPathName = URLDecoder.decode(urlLastPathName,  "US-ASCII");
               	int slash = urlLastPathName.lastIndexOf("/");
               	
               	urlLastPathName = urlLastPathName.substring( slash + 1);
				
				File potentialFile = new File(storage.getDigitalEditionsFolder() + "/" + urlLastPathName);
				// The URL's name is kept only if it is non-empty, new in the folder and ends with
				// the detected extension; otherwise a random UUID plus the extension is used, so
				// an existing file is not reused by name.
				if ((urlLastPathName.length() > 0) &&
					( !potentialFile.exists()) &&
					urlLastPathName.endsWith(extension))
				{
					fileNewName = storage.getDigitalEditionsFolder() + "/" + urlLastPathName;
				}
				else
				{
					fileNewName = storage.getDigitalEditionsFolder() + "/" + UUID.randomUUID().toString() + extension;
				}
				RMLog.d(TAG, "downloading book from url=" + url.toString() + ", file="+fileNewName);
				// -1 when the server sends no length.
				int fileLength = conn.getContentLength();
				input = conn.getInputStream();
				float totalBytesRead = 0;
				int bytesRead = 0;
				FileOutputStream output = new FileOutputStream(fileNewName);
				byte data[] = new byte[1024];
				// Copies in 1024-byte chunks and publishes progress after each chunk.
				while ((bytesRead = input.read(data, 0, data.length)) != -1) {
					output.write(data, 0, bytesRead);
					
					totalBytesRead += bytesRead;
					// Float division gives a percentage: 512 of 2048 bytes gives 0.25*100 = 25.
					int progress = (int) ((totalBytesRead / fileLength) * 100.0);
					publishProgress(progress);
				}
				output.flush();
				output.close();
				RMLog.d(TAG, "downloadBook complete");
			
			} catch (MalformedURLException e) {
				e.printStackTrace();
				fileNewName = null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				fileNewName = null;
			} catch (IOException e) {
				e.printStackTrace();
				fileNewName = null;
			}
			finally
			{
				if (input != null)
				{
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null)
				{
					conn.disconnect();
				}
			}

			return fileNewName;
    	}

		@Override
		protected void onPostExecute(String result) {
			
			// Dismissed first, before the library is opened or the error shown.
			if (progressBar != null)
	        {
                try
                {
                	progressBar.dismiss();
                }
                catch(final IllegalArgumentException e) {
                    RMLog.d(TAG, "onPostExecute leaked a ProgressDialog");
                } 
                finally
                {
                	progressBar = null;
                }
	        }
			
			if (result != null)
			{
                File newFile = new File(result);
                
                // A returned path that does not exist leads to neither navigation nor an error.
                if (newFile.exists())
                {
	                // hand the downloaded book over to the library view
	                Intent intent = new Intent(dlreader, LibraryActivity.class);
        			// ACTION_VIEW with the file Uri as data hands the book to LibraryActivity, and
        			// finish() closes the store behind it.
        			intent.setAction(android.content.Intent.ACTION_VIEW);
        			Uri book = Uri.fromFile(newFile);
        			
	        		intent.setData(book);
	                startActivity(intent);
	                finish();
                }
			}
			else
			{
				showErrorBox(getString(R.string.STREAM_ERROR));
			}
    	}

	}	
    
}
