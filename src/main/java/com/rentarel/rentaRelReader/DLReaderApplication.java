/*
 * Holds the process-wide state of the reader in static fields: a single-thread executor that runs
 * every RMSDK call in turn, thumbnail and fulfillment executors that are each built with a
 * reference to that RMSDK executor, the display metrics and the JNI handle. onCreate builds the
 * executors and metrics once per process. initializeRMSDK then queues JNI setup on the RMSDK
 * executor and waits for it, so RMSDK work submitted later runs after setup. Other methods turn
 * RMSDK error strings into localized text through reflective lookups of string resources, read and
 * write bookmark rows through the content resolver, prune rows whose locations no longer resolve
 * in a loaded RMBook, and pull license IDs out of a fulfilled book.
 */
package com.rentarel.rentaRelReader;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.peldevo.cloud.CloudService;
import com.rentarel.rentaRelReader.jni.RMBook;
import com.rentarel.rentaRelReader.jni.RMLicenseMetadata;
import com.rentarel.rentaRelReader.jni.RMLocation;
import com.rentarel.rentaRelReader.jni.RMLog;
import com.rentarel.rentaRelReader.jni.RMSDK_JNI;
import com.rentarel.provider.DLReaderDataCommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DLReaderApplication extends Application {
	public static final String SHARED_PREFERENCES_NAME = "viewerPreferences";
	public static final String THUMBNAIL_VERSION_NAME = "thumbnailVersion";
	public static final int THUMBNAIL_VERSION = 1;
	static final String EULA_VERSION = "eulaVersion";
	static final String PREF_ACCEPTED_PRIVACY_EULA = "privacyPolicy";
	static final String PREF_DATE_ACCEPTED_PRIVACY_EULA = "privacyAcceptDate";
	static final int NO_EULA_VERSION = 0;

	private static final String TAG = "DL Reader [DLReaderApplication]";
	/**
	 * Being non-null is the only sign that the RMSDK is set up. It is assigned only inside a task
	 * on the RMSDK executor.
	 */
	private static RMSDK_JNI m_jni;
	private static LinkedBlockingQueue<Runnable> queue;
	private static PausableExecutor executor;
	private static LinkedBlockingQueue<Runnable> thumbnailQueue;
	private static ThumbnailExecutor thumbnailExecutor;
	private static LinkedBlockingQueue<Runnable> fulfillmentQueue;
	private static FulfillmentExecutor fulfillmentExecutor;
	/**
	 * Read in onCreate and handed to the RMSDK_JNI constructor, so initializeRMSDK relies on
	 * onCreate having run first.
	 */
	private static DisplayMetrics dm = null;
	
	public RMBook currentBook;

	@Override
	public void onCreate() {
		// Create the executor to serialize RMSDK calls
		// - Only allow one RMSDK thread at a time
		if (queue == null) {
			// Each static is created only when absent, so a later onCreate in the same process
			// reuses the existing queues and threads.
			queue = new LinkedBlockingQueue<Runnable>();
		}
		if (executor == null) {
			// Exactly one thread in the pool, no keep-alive time for extra threads
			executor = new PausableExecutor(1, 1, 0, TimeUnit.NANOSECONDS, queue);
		}
		
		// Create thumbnail executor
		if (thumbnailQueue == null) {
			thumbnailQueue = new LinkedBlockingQueue<Runnable>();
		}
		if (thumbnailExecutor == null) {
			// Along with its own queue, this executor receives the RMSDK executor.
			thumbnailExecutor = new ThumbnailExecutor(1, 1, 0, TimeUnit.NANOSECONDS, thumbnailQueue, executor);
		}
		
		// Create fulfillment executor
		if (fulfillmentQueue == null) {
			fulfillmentQueue = new LinkedBlockingQueue<Runnable>();
		}
		if (fulfillmentExecutor == null) {
			fulfillmentExecutor = new FulfillmentExecutor(1, 1, 0, TimeUnit.NANOSECONDS, fulfillmentQueue, executor);
		}
		
		if (dm == null) {
			dm = getResources().getDisplayMetrics();
		}
	}
	
	private boolean isRMSDKInitialized() {
		return m_jni != null;
	}
	
	public void initializeRMSDK() {
		// Two callers can both pass this check before setup ends. The second null check inside the
		// task stops a second RMSDK_JNI from being built, because tasks on the single thread run
		// one after another.
		if (!isRMSDKInitialized()) {
			Future<?> initialized = submitRMSDKOperation(new Runnable() {

				@Override
				public void run() {
					if (m_jni == null) {
						m_jni = new RMSDK_JNI(getApplicationContext(), dm);
						m_jni.initRMSDK(getString(R.string.app_name), getString(R.string.clientVersion), getString(R.string.clientOS), Locale.getDefault().getLanguage());
					}
				}
			});
			// Blocks the caller until setup ends. Calling this from a task already on the RMSDK
			// thread would wait on a task queued behind itself. An interrupt or a failure is only
			// printed, and the method returns with m_jni possibly still null.
			try {
				// Wait for the initialization to finish
				initialized.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Submit an operation to be run by a single thread pool.
	 * @param r The operation to execute.
	 * @return Future representing pending reply for the serialized operation
	 */
	public static Future<?> submitRMSDKOperation(Runnable r) {
		// executor stays null until onCreate has run, so submitting earlier throws a
		// NullPointerException.
		return executor.submit(r);
	}

	/**
	 * Submit an operation to be run by a single thread pool.
	 * @param c The operation to execute.
	 * @return Future representing pending reply for the serialized operation
	 */
	public static <T> Future<T> submitRMSDKOperation(Callable<T> c) {
		return executor.submit(c);
	}
	
	/**
	 * Submit thumbnail task to queue
	 * @return Future representing pending reply for the serialized operation
	 */
	public static Future<?> submitThumbnailOperation(Runnable r) {
		return thumbnailExecutor.submit(r);
	}
	
	private static void pauseThumbnailExecution() {
		thumbnailExecutor.pause();
	}
	
	private static void resumeThumbnailExecution() {
		thumbnailExecutor.resume();
	}

	/**
	 * Submit fulfillment task to queue
	 * @return Future representing pending reply for the serialized operation
	 */
	public static Future<?> submitFulfillmentOperation(Runnable r) {
		return fulfillmentExecutor.submit(r);
	}
	
	private static void pauseFulfillmentExecution() {
		fulfillmentExecutor.pause();
	}
	
	private static void resumeFulfillmentExecution() {
		fulfillmentExecutor.resume();
	}
	
	/**
	 * Pause the thumbnail and fulfillment executors.
	 */
	public static void pauseNonVitalExecutors() {
		// Only these two executors are paused here, and RMSDK work keeps running.
		pauseThumbnailExecution();
		pauseFulfillmentExecution();
	}
	
	/**
	 * Resume the thumbnail and fulfillment executors.
	 */
	public static void resumeNonVitalExecutors() {
		resumeThumbnailExecution();
		resumeFulfillmentExecution();
	}
	
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online. With no active network
		// getActiveNetworkInfo returns null, and the result is false.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public boolean isAuthProviderSelectable()
	{
		return getResources().getBoolean( R.bool.allow_auth_provider_selection );
	}
	
	public boolean isReflowAllowed() {
		return getResources().getBoolean( R.bool.allow_reflow );
	}

	/**
	 * Format an error message using the error code (error token) and data.
	 * The input will be as follows:
	 *
	 * S_CODE DATA...
	 *
	 * where S is the severity and CODE is the error code/token/id
	 *
	 * @param errorMessage the input string to format
	 * @return formated error message
	 */
	public String formatErrorMessage(String errorMessage) {
		String errorToDisplay = null;
		char nextErrorsSeverity;
		char severity = ' ';
		// A null or empty message returns null. A message whose first word begins with 'M' also
		// returns null, so nothing is shown.
		if (!TextUtils.isEmpty(errorMessage)) {
			// Some errors in RMSDK are broken into multiple errors, titled *_ERROR. Roll them all into a single error 
			if (errorMessage.contains("STREAM_ERROR")) {
				// This replaces the whole message, including any data words, whenever STREAM_ERROR
				// appears anywhere in it.
				errorMessage = "E_STREAM_ERROR";
			}
			String[] words = errorMessage.split(" ");
			// split never returns null. An empty array comes only from a string of spaces: for
			// example, "  " splits to no words and yields the unparseable-error text.
			if (words == null || words.length == 0) {
				return findLocalizedErrorMessage("DL_UNPARSEABLE_ERROR");
			}
			String firstErrorMessage = words[0];
			if (!TextUtils.isEmpty(firstErrorMessage)) {
				// With a leading space the first word is empty and severity stays ' '. For " E_X",
				// message is "" and formatting it returns "".
				severity = firstErrorMessage.charAt(0);
			}
			if (severity == 'M') {
				errorToDisplay = null;
			} else {
				for (int i = 1; i < words.length; i++) {
					String word = words[i];
					if (!TextUtils.isEmpty(word)) {
						nextErrorsSeverity = word.charAt(0);
						// A data word is swapped for its localized text only if it has a severity
						// letter from M, W, E or F, an underscore at index 1 and more than three
						// characters. So "W_AB" is looked up as "AB", while "W_A" and "X_ABC" are
						// left as they are.
						if ((word.indexOf("_") == 1) && (nextErrorsSeverity == 'M' || nextErrorsSeverity == 'W' || nextErrorsSeverity == 'E' || nextErrorsSeverity == 'F') && (word.length() > 3)) {
							words[i] = findLocalizedErrorMessage(word.substring(2));
						}
					}
				}
				String message = firstErrorMessage;
				// The first word's letter and underscore are not checked here: substring(2) drops
				// any two characters. A first word of three characters or fewer is used as the
				// format string itself.
				if (firstErrorMessage.length() > 3) {
					message = findLocalizedErrorMessage(firstErrorMessage.substring(2));
				}
				// Only words 1 to 8 become arguments, and any words after them are dropped.
				// Example: "E_FOO bar W_BAZ" formats the FOO resource with "bar" and the localized
				// BAZ text; each remaining argument is null, and a %s bound to one prints "null".
				errorToDisplay = String.format(message, 
						words.length > 1 ? words[1] : null,
								words.length > 2 ? words[2] : null,
										words.length > 3 ? words[3] : null,
												words.length > 4 ? words[4] : null,
														words.length > 5 ? words[5] : null,
																words.length > 6 ? words[6] : null,
																		words.length > 7 ? words[7] : null,
																				words.length > 8 ? words[8] : null);
			}
		}
		return errorToDisplay;
	}

	private String findLocalizedErrorMessage(String identifier) {
		Field field = null;
		int fieldID = 0;
		try {
			Class<R.string> res = R.string.class;
			// The identifier must match a field name in R.string exactly, because getField looks
			// up the public field by that name.
			field = res.getField(identifier);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		}
		String localizedMsg = null;
		if (field != null) {
			try {
				fieldID = field.getInt(null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			localizedMsg = getString(fieldID);
		} else {
			// There is an error code that doesn't have a localized message. At the very least, log it. 
			RMLog.d("DL Reader", "Error code needs a localized message: " + identifier);
			// Codes with no matching resource fall back to the general error text, so the method
			// still returns a message.
			localizedMsg = getString(R.string.general_error);
		}
		return localizedMsg;
	}

	/** Given a collection of RMSDK error strings, finds the most 'severe' error to report */
	public String getMostSevereError(Collection<String> errors) {
		String result = null;
		int maxSeverity = 0;
		for (String error : errors) {
			if (error.length() >= 3) {
				// use position in this string as severity
				int errorType = "MWEF".indexOf(error.charAt(0));
				if (errorType >= 0) {
					// Because the comparison is >=, a later error of equal rank replaces an
					// earlier one. For "E_A", "W_B", "E_C" the result is "E_C". An empty
					// collection, or entries shorter than three characters, returns null.
					if ((result == null) || (errorType >= maxSeverity)) {
						result = error;
						maxSeverity = errorType;
					}
				}
			}
		}
		return result;
	}

	public int updateDatabaseRecord(Uri uri, ContentValues values,
			String where, String[] selectionArgs) throws NullPointerException {
		int nRecordsUpdated = 0;
		ContentResolver cr = getContentResolver();
		// Returns the row count the provider reports.
		nRecordsUpdated = cr.update(uri, values, where, selectionArgs);
		return nRecordsUpdated;
	}

	/**
	 * Get an existing highlight record
	 * 
	 * @return ContentValue object containing the fields of the corresponding Bookmarks record, or empty if none exists with these identifying fields
	 */
	public ContentValues getHighlightRecord(String bookID, String startLocation, String endLocation) {
		Uri bookmarkURL = DLReaderDataCommon.Bookmarks.CONTENT_URI;
		String[] projection = {"content", "note", "date_last_modified", "page_number"};

		String where = String.format("(%s=?) AND (%s=?) AND (%s=?) AND (%s=?)", "book_id", "bookmark_type", "start_location", "end_location");							
		String[] selectionArgs = {bookID, "highlight", startLocation, endLocation};

		Cursor highlightRecordCursor = getContentResolver().query(bookmarkURL, projection, where, selectionArgs, null);
		ContentValues highlightRecordValues = new ContentValues();
		// If no row matches, or more than one does, the returned ContentValues stays empty. Only
		// the four projected columns are copied.
		if (highlightRecordCursor.getCount() == 1) { // There should be at most one matching record
			highlightRecordCursor.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(highlightRecordCursor, highlightRecordValues);
		}
		highlightRecordCursor.close();
		return highlightRecordValues;
	}

	public boolean updateBookmarkRecord(String bookID, String bookmarkType,
			String content, String noteText,
			String origStartLocation, String origEndLocation,
			String newStartLocation, String newEndLocation) {
		boolean result = false;
		Uri bookmarkURL = DLReaderDataCommon.Bookmarks.CONTENT_URI;

		String where = null;
		String[] selectionArgs = null;
		// Bookmarks are matched by start location alone, and highlights by both start and end. Any
		// other type leaves where and selectionArgs null, so the provider receives no filter.
		if (bookmarkType.equals("bookmark")) {
			where = String.format("(%s=?) AND (%s=?) AND (%s=?)", "book_id", "bookmark_type", "start_location");							
			selectionArgs = new String[] {bookID, bookmarkType, origStartLocation};
		} else if (bookmarkType.equals("highlight")) {
			where = String.format("(%s=?) AND (%s=?) AND (%s=?) AND (%s=?)", "book_id", "bookmark_type", "start_location", "end_location");							
			selectionArgs = new String[] {bookID, bookmarkType, origStartLocation, origEndLocation};
		}
		Long now = Long.valueOf(System.currentTimeMillis());
		ContentValues values = new ContentValues();
		// The timestamp is always written, so values is never empty.
		values.put("date_last_modified", now);
		if (content != null) {
			values.put("content", content);
		}
		// equals is called on newStartLocation, so it must be non-null. A null newEndLocation
		// leaves end_location as it was.
		if (!newStartLocation.equals(origStartLocation)) {
			values.put("start_location", newStartLocation);
		}
		if (newEndLocation != null && !newEndLocation.equals(origEndLocation)) {
			values.put("end_location", newEndLocation);
		}
		if (noteText != null) {
			values.put("note", noteText);
		}

		int nUpdates = getContentResolver().update(bookmarkURL, values, where, selectionArgs);
		if (nUpdates > 0) {
			result = true;
			// Java assertions are off unless enabled, so the method also returns true when more
			// than one row is updated.
			assert nUpdates == 1;
		}
		return result;		
	}

	public boolean updateBookmarkRecord(String bookID, String bookmarkType,
			String content, String noteText,
			String startLocation, String endLocation) {		
		// Passing the same locations as old and new means only the timestamp, content and note can
		// change.
		return updateBookmarkRecord(bookID, bookmarkType, content, noteText, startLocation, endLocation, startLocation, endLocation);
	}

	public int pruneInvalidBookmarks(String bookId, RMBook rmBook) {
		int nPruned = 0;
		RMLocation location = null;
		Uri bookmarksUri = DLReaderDataCommon.Bookmarks.CONTENT_URI;

		String[] projections = {"start_location", "end_location", "bookmark_type"};
		String selection = String.format("(%s=?)", "book_id");
		String[] selectionArgs = {String.valueOf(bookId)};
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(bookmarksUri, projections, selection, selectionArgs, null);
		} catch (Exception e) {
			Log.e(TAG, "Error querying bookmarks for book ID: " + bookId, e);
			// If the query fails, nothing is pruned and 0 is returned.
			return nPruned;
		}
		while(cursor.moveToNext()) {
			String startLocation = cursor.getString(cursor.getColumnIndex("start_location"));
			String endLocation = cursor.getString(cursor.getColumnIndex("end_location"));
			String bookmarkType = cursor.getString(cursor.getColumnIndex("bookmark_type"));

			boolean bStartLocationIsValid = false;
			if(!TextUtils.isEmpty(startLocation)) {
				location = null;
				try {
					// A location counts as valid only if the RMBook resolves it to a non-null
					// RMLocation. A null result or any exception leaves it invalid, and each
					// location that resolves is released in finally.
					location = rmBook.getLocationFromBookmark(startLocation);
					if (location != null) {
						bStartLocationIsValid = true;
					} 
				} catch (Exception e) {
					// the location stays invalid
				} finally {
					if(location != null) {
						location.release();
					}
				}
			}
			boolean bEndLocationIsValid = false;
			if(!TextUtils.isEmpty(endLocation)) {
				location = null;
				try {
					location = rmBook.getLocationFromBookmark(endLocation);
					if (location != null) {
						bEndLocationIsValid = true;
					}
				} catch (Exception e) {
					// the location stays invalid
				} finally {
					if(location != null) {
						location.release();
					}
				}
			}

			boolean bIsValid = false;
			String rmBookDeleteWhere = null;
			String[] rmBookDeleteWhereArgs = null;

			// A bookmark needs only a valid start, while a highlight needs both ends valid.
			if (bookmarkType.equals("bookmark")) {
				if (bStartLocationIsValid) {
					bIsValid = true;
				} else {
					// The delete matches on book and location only, not on type, so it removes
					// every row of this book with that start location.
					rmBookDeleteWhere = String.format("(%s=?) AND (%s=?)", "book_id", "start_location");
					rmBookDeleteWhereArgs = new String[]{bookId, startLocation};
				}
			} else if (bookmarkType.equals("highlight")) {
				if (bStartLocationIsValid && bEndLocationIsValid) {
					bIsValid = true;
				} else {
					rmBookDeleteWhere = String.format("(%s=?) AND (%s=?) AND (%s=?)", "book_id", "start_location", "end_location");
					rmBookDeleteWhereArgs = new String[]{bookId, startLocation,endLocation};
				}
			}
			if (!bIsValid) {
				// Adds the number of rows the provider reports as deleted, which can be more than
				// one per cursor row.
				nPruned += getContentResolver().delete(bookmarksUri, rmBookDeleteWhere, rmBookDeleteWhereArgs);
			}
		}
		if(cursor != null) {
			cursor.close();
		}

		if(nPruned > 0) {
			RMLog.i(TAG, String.format("Removed %d invalid bookmark(s)", nPruned));
		}
		return nPruned;
	}

	public static boolean downloadFileFromStream(String path, InputStream is) {
		boolean bSuccess = false;
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(path);

			int read = 0;
			byte[] bytes = new byte[1024];

			// Copies in 1 KB chunks until read returns -1. The result is true only when the whole
			// stream was written, though a partial file may stay on disk after a failure.
			while ((read = is.read(bytes, 0, bytes.length)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			bSuccess = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  finally {
			// Only the output stream is closed here, and the caller still owns the input stream.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bSuccess;
	}

	/**
	 * Return true if there is a /mnt directory in the file system.
	 */
	public boolean fileSysHasMnt() {
		File f = new File("/mnt");
		return f.exists();
	}
	
	public static String getBookFilenameFromPath(String filepath) throws IllegalArgumentException {
		// Returns the text after the last '/': "a/b.epub" gives "b.epub" and "dir/" gives "". Any
		// path containing a slash is accepted, and only a path with no slash throws.
		int idx = filepath.lastIndexOf('/');
		if (idx > -1) {
			return filepath.substring(idx + 1);
		}
		throw new IllegalArgumentException("filepath should be formatted as an absolute path.");
	}

	public static String getBookPathFromFilename(String filename) {
		StorageUtil storageUtil = new StorageUtil();
		String path = storageUtil.getDigitalEditionsFolder().getAbsolutePath();
		return path + "/" + filename;
	}
	
	public static ContentValues gatherFulfillmentInfo(String urlInfo, float dpi) {
		ContentValues cv = new ContentValues();
		RMBook book = new RMBook(urlInfo, dpi);
		book.load();
		// If the book fails to load, the returned ContentValues stays empty and the book is not
		// closed.
		if (book.isLoaded()) {
				//get Metadata
				RMLicenseMetadata[] licenses = book.getMetadataForLicenses();
				// The four IDs are filled in only for a book with exactly one license. Any other
				// count logs a warning and returns empty values.
				if (licenses.length == 1) {
					RMLicenseMetadata theMetaData = licenses[0];
					// get the distributor, resource and user IDs
					String distributorID = theMetaData.getDistributorID();
					String resourceID = theMetaData.getResourceID();
					String userIdWithPrefix = theMetaData.getUserID();		
					// The prefix is stripped from the user ID before it is used for the cloud
					// UUID, and the stripped form is what gets stored.
					String stripped = CloudService.removePrefix(userIdWithPrefix, CloudService.PREFIX_URN_UUID);
					
					// and compute cloud UUID
					String cloudUUID = CloudService.calculateFulfilledBookUUID(distributorID, resourceID, stripped);
					
					// then assign to the return value
					cv.put("distributor_id", distributorID);
					cv.put("resource_id", resourceID);
					cv.put("cloud_user_id", stripped);		
					cv.put("cloud_uuid", cloudUUID);
				} else {
					Log.w(TAG, "Unexpected number of licenses for book at " + urlInfo);
				}
				book.close();
		} else {
			Log.w(TAG, "Unable to load fulfillment data for book at " + urlInfo);
		}
		return cv;
	}
}
