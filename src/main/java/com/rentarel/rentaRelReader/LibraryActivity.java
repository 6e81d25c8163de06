package com.rentarel.rentaRelReader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.peldevo.cloud.AccessToken;
import com.peldevo.cloud.AccessTokenOperation;
import com.peldevo.cloud.AccessTokenRequest;
import com.peldevo.cloud.BookMetadata;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.ContentType;
import com.peldevo.cloud.DownloadMediaOperation;
import com.peldevo.cloud.DownloadThumbnailOperation;
import com.peldevo.cloud.FulfilledBook;
import com.peldevo.cloud.ListBooksOperation;
import com.peldevo.cloud.RequestTokenOperation;
import com.peldevo.cloud.RestrictedCloudOperation;
import com.peldevo.cloud.UploadBookOperation;
import com.peldevo.cloud.UploadMediaOperation;
import com.rentarel.rentaRelReader.jni.RMActivationRecord;
import com.rentarel.rentaRelReader.jni.RMBook;
import com.rentarel.rentaRelReader.jni.RMLog;
import com.rentarel.rentaRelReader.jni.RMSurface;
import com.rentarel.provider.DLReaderDataCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.curiouscreature.android.shelves.view.ShelvesView;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LibraryActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>,
		PrivacyFragment.onPrivacyPolicyFragmentDismissedListener {
	/**
	 * Loader for all books shown in the list and bookshelf views.
	 */
	protected final static int VIEW_CURSOR_LOADER = 0;

	/**
	 * Loader for cloud-only books (cloud status 1) that have no thumbnail yet.
	 */
	protected final static int THUMBNAIL_CURSOR_LOADER = 1;

	/**
	 * Loader for fulfilled books with a cloud UUID whose media has not been
	 * uploaded to the cloud store.
	 */
	protected final static int MEDIA_CURSOR_LOADER = 2;

	/**
	 * Loader for local DRM-protected PDF and EPUB books that do not have a
	 * cloud UUID yet.
	 */
	protected final static int CLOUD_CANDIDATE_CURSOR_LOADER = 3;

	/**
	 * Projection used when querying only the SQLite database for available
	 * books.
	 */
	private final static String[] PROJECTION = new String[] {
			"_id",
			"dc_title",
			"dc_creator",
			"thumbnail_url",
			"file_name",
			"fulfillment_status",
			"fulfillment_error",
			"cloud_status",
			"cloud_download_status" };

	/** The default view that will be used when the book list is first loaded */
	private static final String PREF_VIEW_BOOKSHELF = "libraryBookshelf";
	/** Alternative view that can be used when the book lsit is loaded */
	private static final String PREF_VIEW_LIST = "libraryList";
	/** shared preference key for saving the library view preference */
	private static final String PREF_VIEW = "libraryView";
	/** shared preference key for the sort order */
	private static final String PREF_SORT_ORDER = "sortOrder";
	/** shared preference key for the sort direction */
	private static final String PREF_SORT_DIR = "sortAscDesc";
	/** shared preference value for descending sort order */
	private static final String PREF_SORT_DIR_DESC = "DESC";
	/** shared preference value for ascending sort order */
	private static final String PREF_SORT_DIR_ASC = "ASC";

	/** Tag of the "About" dialog fragment */
	private static final String ABOUT_FRAGMENT = "fragment_about";
	/** Tag of the privacy policy dialog fragment */
	private static final String PRIVACY_FRAGMENT = "fragment_privacy";

	/**
	 * Share of white pixels above which a rendered page is not cropped.
	 */
	private static final double THUMBNAIL_CLIP_THRESHOLD = 0.75;

	/**
	 * Static, so it is shared by every instance. It is set in onCreate, and in processIntent if it
	 * is still null.
	 */
	public static SharedPreferences viewerPreferences = null;
	public static SharedPreferences.Editor viewerPreferencesEditor = null;

	/**
	 * Default value of the privacy policy acceptance preference.
	 */
	public static final boolean PRIVACY_POLICY_DECLINED = false;

	private static final String TAG = "DL Reader [LibraryActivity]";

	/**
	 * Constant for requestMetadata dialog.
	 */
	public static final int METADATA_DIALOG = 3;
	/**
	 * Constant for general error dialog.
	 */
	public static final int ONE_BUTTON_ALERT = 0;
	/**
	 * Constant for activation dialog.
	 */
	public static final int TWO_BUTTON_ALERT = 1;
	/**
	 * Constant for dialog to enter a book password.
	 */
	public static final int PASSWORD_ALERT = 2;
	/**
	 * Constant for dialog noting an incorrect password.
	 */
	public static final int INCORRECT_PASSWORD_ALERT = 4;

	/**
	 * Constant for the dialog prompting the user to join accounts.
	 */
	public static final int ACCOUNT_JOIN_ALERT = 5;

	/**
	 * Constant for the join accounts success dialog.
	 */
	public static final int ACCOUNT_JOIN_SUCCESS = 6;

	/**
	 * Identifier for Delete menu item.
	 */
	public static final int MENU_ITEM_DELETE = Menu.FIRST + 0;
	/**
	 * Identifier for Download menu item.
	 */
	public static final int MENU_ITEM_DOWNLOAD = Menu.FIRST + 1;
	/**
	 * Identifier for Properties menu item.
	 */
	public static final int MENU_ITEM_PROPERTIES = Menu.FIRST + 2;

	/**
	 * Error message saved across life cycle callbacks, so it can be set before
	 * showing a dialog.
	 */
	public String lastErrorMessage = null;
	/**
	 * Metadata of the book whose properties are shown.
	 */
	public ContentValues lastRequestedMetadata = null;
	/**
	 * The maximum size of a thumbnail that will be downloaded.
	 */
	public static final int A_MEGABYTE = 1049000;
	/**
	 * Bundle key for the last error message.
	 */
	public static final String LAST_ERROR_MESSAGE = "last_error_message";
	/**
	 * Bundle key for the last requested metadata.
	 */
	public static final String LAST_REQUESTED_METADATA = "last_requested_metadata";

	/**
	 * Set when opening a book fails with a not-activated error. joinAccounts() reads it and clears
	 * it.
	 */
	private JoinAccountsInfo lastJoinAccountsInfo = null;

	/**
	 * RMBook loaded in the library to read the metadata of a newly found book.
	 */
	RMBook rmBook = null;
	/**
	 * Id of the selected book.
	 */
	Uri currentBookURI = null;

	/**
	 * Metrics of display, including screen resolution.
	 */
	DisplayMetrics metrics;

	private SimpleCursorAdapter mListAdapter;

	private SimpleCursorAdapter mShelvesAdapter;

	private String mSortOrder;

	/** Displays processing information to user when downloading books */
	private ProgressDialog progress = null;

	private HashMap<String, Boolean> mThumbnailsInProcess;

	DLReaderApplication dlreader;
	private CloudContentAdapter cloudContentAdapter;
	private CloudServiceReceiver cloudServiceReceiver = new CloudServiceReceiver();
	/**
	 * This instance carries the sync cooldown. Instances created on the spot and posted elsewhere
	 * start without one.
	 */
	private InitCloudSyncRunnable initCloudSyncRunnable;
	private Handler cloudServiceHandler;
	/**
	 * Delay in milliseconds before a scheduled cloud sync is started.
	 */
	private static int CLOUD_SYNC_DELAY_MS = 2000;

	/**
	 * Minimum time (in milliseconds) that must elapse between cloud sync
	 * attempts.
	 */
	private static int CLOUD_SYNC_COOLDOWN_MS = 60000;

	/** Cached version of the original intent that launched the activity */
	private Intent pendingIntent = null;

	/**
	 * Called when the activity is first created. Restores saved error message
	 * if a state was saved in a previous instance. Sets view for
	 * title/navigation bar, attempts to fulfill any ACSM files found, and loads
	 * any eBooks found in the default presentation files directory.
	 *
	 * @param savedInstanceState
	 *            Non-null if restoring a previously saved instance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(LAST_ERROR_MESSAGE)) {
				lastErrorMessage = savedInstanceState.getString(LAST_ERROR_MESSAGE);
			} else {
				lastErrorMessage = getString(R.string.general_error);
			}
			if (savedInstanceState.containsKey(LAST_REQUESTED_METADATA)) {
				lastRequestedMetadata = savedInstanceState.getParcelable(LAST_REQUESTED_METADATA);
			} else {
				lastRequestedMetadata = new ContentValues();
			}
		}

		// requestWindowFeature must be called before setContentView.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.library);

		// Create a "toggle list view button" for dl viewer custom title bar.
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.library_titlebar);
			ImageButton viewToggleButton = (ImageButton) findViewById(R.id.view_toggle_button);
			viewToggleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleView();
				}
			});
		} else {
			RMLog.w(TAG, "Library title bar is not customizable!");
		}
		dlreader = (DLReaderApplication) getApplication();
		dlreader.initializeRMSDK();

		// Make sure the activation records are up to date.
		Runnable updateUserList = new Runnable() {
			public void run() {
				DRMProcessorClient.getInstance().updateActivationRecords();
			}
		};
		Future<?> updateUserListFuture = DLReaderApplication.submitRMSDKOperation(updateUserList);
		// Wait for the activation records to be updated.
		try {
			// onCreate waits on the UI thread for the activation records, so everything below sees
			// the updated activation state.
			updateUserListFuture.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		// Get shared preferences for viewer.
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		viewerPreferences = getSharedPreferences("viewerPreferences",
				Context.MODE_PRIVATE);
		viewerPreferencesEditor = viewerPreferences.edit();

		// Find if thumbnails need updating and/or cleaning.
		int currentVersion = 1;
		// A missing thumbnailVersion reads as 0, so a first run also goes through
		// disposeThumbnails. Raising currentVersion discards all PNG thumbnails on the next start.
		if (viewerPreferences.getInt("thumbnailVersion", 0) != currentVersion) {
			RMLog.d(TAG, "-------------> NEED TO UPDATE THUMBNAILS <----------------");
			disposeThumbnails();
			viewerPreferencesEditor.putInt("thumbnailVersion", currentVersion);
			viewerPreferencesEditor.commit();
		}

		mThumbnailsInProcess = new HashMap<String, Boolean>(100);

		// Create two possible library views: list and bookshelf.
		ListView listView = (ListView) findViewById(R.id.library_list);
		ShelvesView shelvesView = (ShelvesView) findViewById(R.id.library_bookshelf);

		// Add a context menu to both library views.
		listView.setOnCreateContextMenuListener(this);
		shelvesView.setOnCreateContextMenuListener(this);

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Uri bookURI = ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, id);
				selectBook(bookURI);
			}
		};
		// Set up click listener for both list and bookshelf (grid) views.
		listView.setOnItemClickListener(itemClickListener);
		shelvesView.setOnItemClickListener(itemClickListener);

		// Scanning is skipped while a fulfillment runs.
		if (!DRMProcessorClient.getInstance().isFulfilling()) {
			scanDocumentDirectory();
		}

		// Create the view adapter for the ListView.
		String[] from = new String[] { "dc_title",
				"dc_creator",
				"thumbnail_url",
				"cloud_status",
				"cloud_status",
				"cloud_download_status",
				"cloud_download_status",
				"cloud_download_status",
				"cloud_download_status",
				"fulfillment_status",
				"fulfillment_status" };
		// from and to pair up by index, so a column appears once for each view it feeds, and each
		// stub reads the same column as its view. The binders also read other columns by name, and
		// all of them must be in PROJECTION.
		int[] to = new int[] { R.id.library_book_title, R.id.library_book_author,
				R.id.library_thumbnail, R.id.library_cloud_available_stub,
				R.id.library_cloud_available,
				R.id.library_cloud_download_progress_stub,
				R.id.library_cloud_download_progress,
				R.id.library_cloud_download_error_stub,
				R.id.library_cloud_download_error,
				R.id.library_fulfillment_progress_stub,
				R.id.library_fulfillment_progress };
		mListAdapter = new SimpleCursorAdapter(this, R.layout.librarylistview,
				null, from, to, 0);
		mListAdapter.setViewBinder(new ListViewBinder());
		listView.setAdapter(mListAdapter);

		// Create the view adapter for GridView (bookshelf).
		String[] fromShelves = new String[] { "thumbnail_url",
				"fulfillment_status",
				"fulfillment_status",
				"cloud_status",
				"cloud_status",
				"fulfillment_status",
				"fulfillment_status",
				"cloud_download_status",
				"cloud_download_status",
				"cloud_download_status",
				"cloud_download_status" };
		int[] toShelves = new int[] { R.id.library_thumbnail,
				R.id.library_needs_fulfillment_stub,
				R.id.library_needs_fulfillment,
				R.id.library_cloud_available_stub,
				R.id.library_cloud_available,
				R.id.library_fulfillment_progress_stub,
				R.id.library_fulfillment_progress,
				R.id.library_cloud_download_progress_stub,
				R.id.library_cloud_download_progress,
				R.id.library_cloud_download_error_stub,
				R.id.library_cloud_download_error };
		mShelvesAdapter = new SimpleCursorAdapter(this,
				R.layout.librarybookshelfview, null, fromShelves, toShelves, 0);
		mShelvesAdapter.setViewBinder(new ShelvesViewBinder());
		shelvesView.setAdapter(mShelvesAdapter);

		// Load the book data from the database.
		getSupportLoaderManager().initLoader(VIEW_CURSOR_LOADER, null, this);

		// Configure SSL according to build preference
		CloudService.enableSSL(getResources().getBoolean(R.bool.stopr_ssl_enabled));

		// Initialize synchronization with cloud
		cloudContentAdapter = new CloudContentAdapter(this);
		// Created on the UI thread, so the sync runnables posted to it run there.
		cloudServiceHandler = new Handler();
		initCloudSyncRunnable = new InitCloudSyncRunnable();

		// Process initial intent
		Intent intent = getIntent();
		// The launch intent is swapped for an empty one before processing. Later getIntent() calls
		// in this instance then do not see the ACTION_VIEW again.
		setIntent(new Intent());
		processIntent(intent);
	}

	/**
	 * Removes thumbnails generated by previous software version. Called when
	 * SharedPreference thumbnailVersion indicates that thumbnails need to be
	 * removed or regenerated.
	 */
	private void disposeThumbnails() {
		String[] projection = { "_id",
				"file_name",
				"thumbnail_url" };
		// SQLite's LIKE ignores ASCII case, so .PNG matches as well.
		String[] selectionArgs = new String[] { "%.png" };
		String selection = "thumbnail_url LIKE ?";

		Cursor cursor = getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI,
				projection, selection, selectionArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {

				String thumbnailURL = cursor.getString(cursor
						.getColumnIndex("thumbnail_url"));

				String bookName = cursor.getString(cursor
						.getColumnIndex("file_name"));
				RMLog.d(TAG, "---> For " + bookName + ", removing thumbnail: "
						+ thumbnailURL);

				File thumbnailToDelete = new File(thumbnailURL);
				if (thumbnailToDelete.exists())
					thumbnailToDelete.delete();

			}
			ContentValues blankURL = new ContentValues();
			blankURL.putNull("thumbnail_url");
			// The update uses the same selection as the query, so the rows whose files were just
			// removed get a null thumbnail_url and become candidates for a new thumbnail.
			getContentResolver().update(DLReaderDataCommon.Books.CONTENT_URI, blankURL, selection,
					selectionArgs);
			cursor.close();
		}
	}

	/**
	 * Generate a thumbnail in a background thread.
	 *
	 * @param bookPath
	 *            Full path to the book file
	 * @param bookRow
	 *            Uri of the book's database row
	 * @return false if the thumbnail operation could not be submitted
	 */
	private boolean generateThumbnailInBackground(String bookPath, Uri bookRow) {
		boolean thumbnailInQueue = true;
		// Entries are added here and never removed. Each book path is therefore submitted at most
		// once per activity instance, even though both view binders call this on every bind of a
		// row without a thumbnail.
		Boolean thumbnailStatus = mThumbnailsInProcess.get(bookPath);
		RMLog.d(TAG, "Call to generateThumbnailInBackground() for: "
				+ bookPath.substring(bookPath.lastIndexOf("/")));
		if (thumbnailStatus == null) {
			mThumbnailsInProcess.put(bookPath, true);
			// Generate the thumbnail in a background thread
			final String bookURI = new String(bookPath);
			final Uri row = bookRow;
			try {
				Runnable r = new Runnable() {
					public void run() {
						// The smaller of the two DPI values is used, as everywhere an RMBook is
						// built in this class.
						RMBook thumbBook = new RMBook(bookURI, Math.min(metrics.xdpi, metrics.ydpi));
						thumbBook.load();
						if (thumbBook.isLoaded()) {
							createThumbnail(row, thumbBook);
							thumbBook.close();
						} else {
							RMLog.w(TAG, "generateThumbnailInBackground(): Could not load book " + bookURI);
						}
					};
				};
				DLReaderApplication.submitThumbnailOperation(r);
			} catch (IllegalArgumentException iae) {
				Log.e(TAG, "Caught IllegalArgumentException in generateThumbnailInBackground()", iae);
				// Only a rejected submit returns false. A path that is already in the map returns
				// true, and a rejected path stays in the map, so it is not tried again.
				thumbnailInQueue = false;
			}
		}
		return thumbnailInQueue;
	}

	/**
	 * Attempt to load thumbnail for library view. Returns the default
	 * thumbnail if no thumbnail file exists or it cannot be decoded.
	 *
	 * @param thumbnailFileUrl
	 *            Full path to thumbnail
	 * @param defaultThumbnail
	 *            Default thumbnail
	 * @return thumbnail loaded, or default thumbnail
	 */
	private Bitmap getLibraryThumbnail(String thumbnailFileUrl, Bitmap defaultThumbnail) {
		Bitmap result = defaultThumbnail;

		if (thumbnailFileUrl != null) {
			File thumbnailFile = new File(thumbnailFileUrl);

			if ((thumbnailFile != null) && thumbnailFile.exists()) {
				try {
					BitmapFactory.Options thumbnailOpts = new BitmapFactory.Options();
					// With inScaled off, the stored pixel size is kept and not rescaled for screen
					// density.
					thumbnailOpts.inScaled = false;
					result = BitmapFactory.decodeFile(thumbnailFileUrl, thumbnailOpts);
					if (result == null) {
						// the file cannot be decoded
						result = defaultThumbnail;
					}
				} catch (OutOfMemoryError e) {
					// On out-of-memory, the default thumbnail is returned.
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Creates the cursor loader for the given loader ID.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> result = null;
		switch(id) {
		case VIEW_CURSOR_LOADER:
		{
			// mSortOrder must be set before this loader starts, and updateViewCursor sets it
			// first.
			result = new CursorLoader(this, DLReaderDataCommon.Books.CONTENT_URI, PROJECTION,
					null, null, mSortOrder);
			break;
		}
		case THUMBNAIL_CURSOR_LOADER:
		{
			String[] projection = new String[] {
					"cloud_uuid",
					"cloud_thumbnail_url",
					"cloud_user_id"};
			String selection = String.format(
					"(%s=?) AND (%s IS NULL)",
					"cloud_status",
					"thumbnail_url");
			// cloud_status 1 means cloud-only. Only a null thumbnail_url selects the row, so an
			// empty string keeps it out of this query.
			String[] selectionArgs = {
					String.valueOf(DLReaderDataCommon.CloudStatus.CLOUD)};
			result = new CursorLoader(this, DLReaderDataCommon.Books.CONTENT_URI, projection,
					selection, selectionArgs, null);
			break;
		}
		case MEDIA_CURSOR_LOADER:
		{
			String[] projection = new String[] {
					"cloud_status",
					"cloud_uuid",
					"cloud_user_id",
					"file_name",
					"cloud_media_url",
					"distributor_id",
					"resource_id",
					"dc_title",
					"dc_creator",
					"dc_publisher",
					"dc_description",
					"dc_language",
					"dc_format",
					"dc_identifier"
			}; // All fields are needed, in the event a new record must be created
			String selection = String.format(
					"(%s=?) AND (%s=?) AND (%s IS NOT NULL)",
					"fulfillment_status",
					"cloud_has_media",
					"cloud_uuid");
			// Selects rows that are fulfilled (0), whose media has not been uploaded (0), and that
			// have a cloud UUID.
			String[] selectionArgs = {
					String.valueOf(DLReaderDataCommon.FulfillmentStatus.NOT_NEEDED),
					String.valueOf(0)};
			result = new CursorLoader(this, DLReaderDataCommon.Books.CONTENT_URI, projection,
					selection, selectionArgs, null);
			break;
		}
		case CLOUD_CANDIDATE_CURSOR_LOADER:
		{
			String[] projection = new String[] {
					"file_name"};
			String selection = String.format(
					"(%s=?) AND (%s=?) AND (%s IS NULL) AND (%s LIKE ? OR %s LIKE ?)",
					"cloud_status",
					"has_drm",
					"cloud_uuid",
					"file_name",
					"file_name");
			// Selects local rows (0) with DRM (1) and no cloud UUID yet, whose name ends in .pdf
			// or .epub, matched regardless of ASCII case.
			String[] selectionArgs = {
					String.valueOf(DLReaderDataCommon.CloudStatus.DEVICE),
					String.valueOf(1),
					"%.pdf",
					"%.epub"};
			result = new CursorLoader(this, DLReaderDataCommon.Books.CONTENT_URI, projection,
					selection, selectionArgs, null);
			break;
		}
		default:
		{
			Log.w(TAG, "Unexpected CursorLoader ID: " + id);
			break;
		}
		}
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		switch(id) {
		case VIEW_CURSOR_LOADER:
		{
			// Both views share one cursor, so a position in either adapter names the same row.
			// onCreateContextMenu relies on this.
			mListAdapter.swapCursor(data);
			mShelvesAdapter.swapCursor(data);
			break;
		}
		case THUMBNAIL_CURSOR_LOADER:
		{
			if (data != null) {
				while(data.moveToNext()) {
					String thumbnailKey = data.getString(data.getColumnIndex("cloud_uuid"));
					String urlPath = data.getString(data.getColumnIndex("cloud_thumbnail_url"));
					String userUUID = data.getString(data.getColumnIndex("cloud_user_id"));
					downloadCloudThumbnail(thumbnailKey, urlPath, userUUID);
				}
				data.close();
			}
			break;
		}
		case MEDIA_CURSOR_LOADER:
		{
			if (data != null) {
				while(data.moveToNext()) {
					String uuid = data.getString(data.getColumnIndex("cloud_uuid"));
					String userUUID = data.getString(data.getColumnIndex("cloud_user_id"));
					int cloudStatus = data.getInt(data.getColumnIndex("cloud_status"));
					// cloud_status 0 means the cloud has no record yet, so the record is uploaded
					// first. Status 2 means the record exists and only the media is missing.
					switch(cloudStatus) {
					case DLReaderDataCommon.CloudStatus.DEVICE:
					{
						// Local book: upload its record to the cloud.
						String distributor = data.getString(data.getColumnIndex("distributor_id"));
						String resource = data.getString(data.getColumnIndex("resource_id"));
						BookMetadata metadata = new BookMetadata(
								data.getString(data.getColumnIndex("dc_title")),
								data.getString(data.getColumnIndex("dc_creator")),
								data.getString(data.getColumnIndex("dc_publisher")),
								data.getString(data.getColumnIndex("dc_description")),
								data.getString(data.getColumnIndex("dc_language")),
								data.getString(data.getColumnIndex("dc_format")),
								data.getString(data.getColumnIndex("dc_identifier")));

						FulfilledBook book = new FulfilledBook();
						book.setUUID(uuid);
						book.setDistributor(distributor);
						book.setResource(resource);
						book.setMetadata(metadata);
						book.setUserUUID(userUUID);
						uploadCloudBook(book);
						break;
					}
					case DLReaderDataCommon.CloudStatus.CLOUD_AND_DEVICE:
					{
						// Book on device and in the cloud: upload its media.
						String filename = data.getString(data.getColumnIndex("file_name"));
						String urlPath = data.getString(data.getColumnIndex("cloud_media_url"));
						ContentType contentType = null;
						// The content type follows the file extension regardless of case. Other
						// files are skipped with a warning.
						String filenameLower = filename.toLowerCase();
						if (filenameLower.endsWith(".epub")) {
							contentType = ContentType.EPUB;
						} else if (filenameLower.endsWith(".pdf")) {
							contentType = ContentType.PDF;
						}
						if (contentType != null) {
							uploadCloudMedia(uuid, filename, urlPath, contentType, userUUID);
						} else {
							RMLog.w(TAG, String.format("Could not upload media for %s. Unrecognized file format.", filename));
						}
						break;
					}
					default:
					{
						RMLog.w(TAG, String.format("Unexpected cloud status %d", cloudStatus));
						break;
					}
					}
				}
				data.close();
			}
			break;
		}
		case CLOUD_CANDIDATE_CURSOR_LOADER:
		{
			if (data != null) {
				while(data.moveToNext()) {
					String filename = data.getString(data.getColumnIndex("file_name"));
					// Each row queues its own job, which updates the row by file name once the
					// fulfillment info is known.
					String fileUrl = DLReaderApplication.getBookPathFromFilename(filename);
					final float dpi = Math.min(metrics.xdpi, metrics.ydpi);
					Runnable calculateUUID = new Runnable() {
						@Override
						public void run() {
							ContentValues values = DLReaderApplication.gatherFulfillmentInfo(fileUrl, dpi);
							// An empty result leaves the row a candidate for the next scan.
							if ((values != null) && (values.size() > 0)) {
								RMLog.d(TAG, String.format("Updating %s with new cloud UUID.", filename));
								String where = String.format("%s=?", "file_name");
								String[] selectionArgs = {filename};
								dlreader.updateDatabaseRecord(DLReaderDataCommon.Books.CONTENT_URI,
										values, where, selectionArgs);
							}
						}
					};
					DLReaderApplication.submitRMSDKOperation(calculateUUID);
				}
			}
			break;
		}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		switch (id) {
		case VIEW_CURSOR_LOADER:
		{
			// Releases the shared cursor from both adapters.
			mListAdapter.swapCursor(null);
			mShelvesAdapter.swapCursor(null);
			break;
		}
		}
	}

	/**
	 * toggles between list and bookshelf views
	 */
	protected void toggleView() {
		ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.library_viewswitcher);
		switcher.showNext();

		// Fetch the view that is shown after switching.
		View currentView = switcher.getCurrentView();
		// Grab a handle to the image view to set new icon
		ImageButton viewToggleButton = (ImageButton) findViewById(R.id.view_toggle_button);

		if (viewToggleButton != null) {
			View library_linearlayout = findViewById(R.id.library_linearlayout);
			View library_bookshelf = findViewById(R.id.library_bookshelf);

			// The preference follows the child now on screen, so onResume can restore it.
			if (library_linearlayout == currentView) {

				viewToggleButton.setImageResource(R.drawable.ic_action_tiles_large);
				viewerPreferencesEditor.putString(PREF_VIEW, PREF_VIEW_LIST);
				viewerPreferencesEditor.commit();
			} else {
				if (library_bookshelf == currentView) {
					viewToggleButton.setImageResource(R.drawable.ic_action_list_2);
					viewerPreferencesEditor.putString(PREF_VIEW, PREF_VIEW_BOOKSHELF);
					viewerPreferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * Responds to an intent passed in to the activity. If the privacy policy
	 * has not been accepted, the intent is cached and the policy is shown.
	 *
	 * For Intent.ACTION_VIEW intents:
	 *
	 * An http or https URI is opened in the web store.
	 *
	 * A "file" URI to a PDF or EPUB document is copied into the library
	 * folder (if not already there) and opened. A "file" URI to an ACSM is
	 * checked for an account join result.
	 *
	 * A "content" URI (e.g. an e-mail attachment) is copied into the library
	 * folder under a random name, added to the database and opened.
	 */
	public void processIntent(Intent intent) {
		// viewerPreferences is static. It is loaded here as well so this method does not depend on
		// onCreate having set it.
		if (viewerPreferences == null) {
			viewerPreferences = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
		}
		// The policy must be accepted and the stored EULA version must equal the current resource
		// value. A new EULA version shows the policy again.
		if (viewerPreferences.getBoolean("privacyPolicy", PRIVACY_POLICY_DECLINED) &&
				viewerPreferences.getInt("eulaVersion", 0) == getResources().getInteger(R.integer.eulaVersion)) {
			// Proceed as normal.
			pendingIntent = null;
			if ((intent != null) && // We were passed an intent AND
					(intent.getAction() != null) && // That intent has an action
					// defined AND the intent is to view.
					(intent.getAction().equals(Intent.ACTION_VIEW))) {
				Uri intentData = intent.getData();

				// Scheme could be http or https (for distributor website), file
				// or content (for e-mail client)
				String scheme = intentData.getScheme();

				StorageUtil util = new StorageUtil();
				String digitalEditionsPath = util.getDigitalEditionsFolder().toString();

				// Get MIME Type, falling back to the intent's type.
				String mimeType = getContentResolver().getType(intentData);
				// The content resolver's type takes precedence, and the intent's type is the
				// fallback.
				if (mimeType == null) {
					mimeType = intent.getType();
				}

				boolean isStoreIntent = false;

				if (scheme.equals("http") || scheme.equals("https")) {
					// Take the user to the web store.
					isStoreIntent = true;
				} else if (scheme.equals("file")) {
					String filename = Uri.decode(intent.getDataString());
					boolean isACSM = false;

					// If incoming file is a .pdf or .epub document we must add
					// it to the local database.
					if (filename.toLowerCase().endsWith(".pdf")
							|| filename.toLowerCase().endsWith(".epub")) {

						// This random name has no extension. It is used only when the preferred
						// name already exists in the folder, with .pdf or .epub appended. Example:
						// if book.pdf is already there, the copy gets a random name ending in
						// .pdf.
						final String randomFilename = digitalEditionsPath
								+ "/" + UUID.randomUUID().toString();
						if (!TextUtils.isEmpty(filename)) {
							String bookFilePath = randomFilename;

							// Put up progress dialog to indicate something is
							// happening (if not already displayed).
							if (progress == null) {
								progress = new ProgressDialog(this);
								progress.setCancelable(false);
								progress.show();
							}

							// Copy the book into the library folder if it is
							// not already there.
							if (!filename.contains(digitalEditionsPath)) {
								// Files already inside the library folder are opened in place. All
								// others are copied in first.
								String filePath = filename.replace("file://", "");
								File bookToCopy = new File(filePath);
								String preferredName = digitalEditionsPath
										+ "/" + bookToCopy.getName();
								File preferredFile = new File(preferredName);

								if ((preferredFile != null)
										&& !preferredFile.exists()) {
									bookFilePath = preferredName;
								} else {
									// The file already exists in the library
									// folder. Use a different filename.
									if (bookToCopy.getName().toLowerCase()
											.endsWith(".pdf")) {
										bookFilePath += ".pdf";
									} else if (bookToCopy.getName()
											.toLowerCase()
											.endsWith(".epub")) {
										bookFilePath += ".epub";
									}
								}

								// Files that resolve into the app's own data folder are not
								// copied.
								if (isInAppDataFolder(bookToCopy)) {
									Log.w(TAG, "Not copying file from the application data folder: "
											+ filePath);
								} else {
									try {
										final FileInputStream inputStream = new FileInputStream(
												bookToCopy);

										DLReaderApplication
												.downloadFileFromStream(
														bookFilePath,
														inputStream);
										// As for content, the copy's row is added before it is opened.
										addNewBookToDatabase(new File(bookFilePath));
									} catch (FileNotFoundException e1) {
										e1.printStackTrace();
									}
								}
							} else {
								bookFilePath = filename;
							}

							final String bookToOpen = bookFilePath;

							DLReaderApplication
							.submitRMSDKOperation(new Runnable() {
								public void run() {
									dlreader.currentBook = new RMBook(
											bookToOpen,
											Math.min(metrics.xdpi,
													metrics.ydpi));
									dlreader.currentBook
									.load(LibraryActivity.this);
								}
							});
						}
					} else if (filename.toLowerCase().endsWith(".acsm")) {
						isACSM = true;
					} else if (mimeType != null) {
						if (mimeType.equals(RMBook.RMMimeTypes.ACSM) ||
								mimeType.equals(RMBook.RMMimeTypes.ACSMNOXML)) {
							isACSM = true;
						}
					}

					if (isACSM) {
						String filePath = filename.replace("file://", "");
						// The ACSM may hold the result of an account join
						// operation; if so, the user is notified.
						boolean processedAccountJoin = processAccountJoinResult(filePath);

						// An account join ACSM inside the library folder is
						// removed so it is not picked up as a book on the
						// next scan.
						if (processedAccountJoin) {
							if (filename.contains(digitalEditionsPath)) {
								File acsmFile = new File(filePath);
								if (acsmFile.exists()) {
									boolean deleted = acsmFile.delete();
									if (deleted) {
										RMLog.i(TAG, "Removed ACSM file: "
												+ filePath);
									} else {
										Log.w(TAG,
												"Could not delete ACSM file: "
														+ filePath);
									}
								}
							}
						}
					}
				} else if (scheme.equals("content")) {
					// The content is copied into the library folder under a
					// random name with an extension taken from its MIME type.
					boolean hasExtension = false;
					InputStream attachment = null;

					try {
						ContentResolver cResolver = getContentResolver();
						attachment = cResolver.openInputStream(intentData);

						// Put up progress dialog to indicate something is
						// happening (if not already displayed).
						if (progress == null) {
							progress = new ProgressDialog(this);
							progress.setCancelable(false);
							progress.show();
						}

						// The copy gets a random name whose extension comes from the MIME type.
						// Without a recognised type nothing is saved, and the finally block shows
						// an error.
						String randomFilename = digitalEditionsPath + "/"
								+ UUID.randomUUID().toString();
						if (mimeType != null) {
							if (mimeType.equals(RMBook.RMMimeTypes.EPUB.toString())) {
								randomFilename += ".epub";
								hasExtension = true;
							} else if (mimeType.equals(RMBook.RMMimeTypes.PDF
									.toString())) {
								randomFilename += ".pdf";
								hasExtension = true;
							} else if (mimeType.equals(RMBook.RMMimeTypes.ACSM
									.toString())
									|| mimeType.equals(RMBook.RMMimeTypes.ACSMNOXML
											.toString())) {
								randomFilename += ".acsm";
								hasExtension = true;
							}
						}
						if (hasExtension) {
							final String filename = randomFilename;
							DLReaderApplication.downloadFileFromStream(
									filename, attachment);
							File newBook = new File(filename);
							// The row is inserted synchronously, before the book is opened on the
							// RMSDK executor. It is the current book, whose bookmarks the load prunes.
							addNewBookToDatabase(newBook);
							currentBookURI = getBookUri(filename);
							DLReaderApplication
							.submitRMSDKOperation(new Runnable() {
								public void run() {
									dlreader.currentBook = new RMBook(
											filename,
											Math.min(metrics.xdpi,
													metrics.ydpi));
									dlreader.currentBook
									.load(LibraryActivity.this);
									dlreader.pruneInvalidBookmarks(
											currentBookURI
											.getLastPathSegment(),
											dlreader.currentBook);
								}
							});
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (SecurityException se) {
						se.printStackTrace();
					} finally {
						if (attachment != null) {
							try {
								attachment.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// This also runs after exceptions. Any failure before an extension was
						// chosen ends with the progress dialog dismissed and an error shown.
						if (!hasExtension) {
							if (progress != null) {
								progress.dismiss();
								progress = null;
							}
							showErrorBox(getString(R.string.DL_BOOK_COULD_NOT_BE_OPENED));
						}
					}
				} // end of intent scheme that isn't "http"

				if (isStoreIntent) {
					// Web links open inside WebStoreActivity with is_external set.
					launchWebstore(intentData.toString(), true);
				}
			} // end of intent processing
		} else {
			// Show the ReadMe/Privacy Policy dialog.
			// Cache the intent until the user has approved or rejected the
			// policy.
			pendingIntent = intent;
			// onPrivacyPolicyFragmentDismissed replays pendingIntent once the policy is accepted.
			showPrivacyFragment();
		}
	}

	/**
	 * Tells whether the given file resolves (following links) to a location
	 * inside this application's data folder.
	 */
	private boolean isInAppDataFolder(File file) {
		try {
			// Canonical paths resolve links and .. segments, so a path that only appears to lie
			// outside the data folder is still caught.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator check keeps siblings with longer names out. With a data folder named
			// com.a, a file under com.ab is outside it.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as inside, so the copy is skipped.
			return true;
		}
	}

	/**
	 * Registers the cloud service receiver, scans the library folder and
	 * schedules a cloud sync (unless a fulfillment is running), reloads the
	 * book list and restores the preferred library view.
	 */
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.peldevo.cloud.ActionRequestTokenFinished");
		filter.addAction("com.peldevo.cloud.ActionAccessTokenFinished");
		filter.addAction("com.peldevo.cloud.ActionAccessTokenError");
		filter.addAction("com.peldevo.cloud.ActionListBooksFinished");
		filter.addAction("com.peldevo.cloud.ActionListBooksError");
		filter.addAction("com.peldevo.cloud.ActionPutBookMediaFinished");
		filter.addAction("com.peldevo.cloud.ActionPutBookFinished");
		filter.addAction("com.peldevo.cloud.ActionGetBookMediaError");
		// Registered in onResume and removed in onPause. Broadcasts sent while the library is
		// paused are not received, and the follow-ups they would start do not run.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				cloudServiceReceiver, filter);

		// While a fulfillment runs, neither a scan nor a sync starts. fulfillmentFinished
		// schedules the sync when it ends.
		if (!DRMProcessorClient.getInstance().isFulfilling()) {
			scanDocumentDirectory();

			// App will automatically sync with cloud if no fulfillments are in
			// progress. If one is in progress a sync will be scheduled upon
			// completion of last fulfillment.
			cloudServiceHandler.removeCallbacks(initCloudSyncRunnable);
			// A new InitCloudSyncRunnable has no last sync time, so this post starts a sync
			// regardless of the cooldown kept in initCloudSyncRunnable. The removeCallbacks above
			// removes only posts of that field.
			cloudServiceHandler.postDelayed(new InitCloudSyncRunnable(),
					CLOUD_SYNC_DELAY_MS);
		}

		// With the defaults this gives "date_last_read DESC".
		String sortOrder = viewerPreferences.getString(PREF_SORT_ORDER, "date_last_read") + " "
				+ viewerPreferences.getString(PREF_SORT_DIR, PREF_SORT_DIR_DESC);
		updateViewCursor(sortOrder);

		// Show the preferred view (list or bookshelf) when returning to the
		// library.
		String preferredView = viewerPreferences.getString(PREF_VIEW, PREF_VIEW_BOOKSHELF);
		ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.library_viewswitcher);

		View library_linearlayout = findViewById(R.id.library_linearlayout);
		View library_bookshelf = findViewById(R.id.library_bookshelf);

		View currentView = switcher.getCurrentView();
		View nextView = switcher.getNextView();

		if (preferredView.equals(PREF_VIEW_BOOKSHELF)) {
			// A ViewSwitcher has two children. Toggling once when the preferred view is next
			// brings it forward, and nothing changes if it is already current.
			if ((currentView != library_bookshelf)
					&& (nextView == library_bookshelf)) {
				toggleView();
			}
		} else {
			if (preferredView.equals(PREF_VIEW_LIST)) {
				if ((currentView != library_linearlayout)
						&& (nextView == library_linearlayout)) {
					toggleView();
				}
			} else {
				Log.w(TAG,"Unexpected library view preference: " + preferredView);
			}
		}

		// Resume other executors. See DLReaderApplication.pauseNonVitalExecutors()
		DLReaderApplication.resumeNonVitalExecutors();
	}

	/**
	 * Request a request token from the cloud service.
	 *
	 * @param userUUID
	 *            unique user identifier
	 */
	private void acquireRequestToken(String userUUID) {
		String stoprHost = getString(R.string.stopr_host);
		int stoprPort = getResources().getInteger(R.integer.stopr_port);
		RequestTokenOperation connection = new RequestTokenOperation(this,
				cloudContentAdapter, userUUID);
		connection.setStoprEndpoint(stoprHost, stoprPort);
		Intent intent = new Intent(this, CloudService.class);
		// The operation object is the ServiceConnection passed to bindService. BIND_AUTO_CREATE
		// starts CloudService if it is not running.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Acquire an access token to begin an authenticated transaction with
	 * stopr-server via the cloud service.
	 *
	 * @param userUUID
	 *            unique user identifier
	 */
	private void acquireAccessToken(String userUUID) {
		AccessTokenRequest request = cloudContentAdapter
				.getAccessTokenRequest(userUUID, true);
		if (request != null) {
			String stoprHost = getString(R.string.stopr_host);
			int stoprPort = getResources().getInteger(R.integer.stopr_port);
			AccessTokenOperation connection = new AccessTokenOperation(this,
					cloudContentAdapter, request);
			connection.setStoprEndpoint(stoprHost, stoprPort);
			Intent intent = new Intent(this, CloudService.class);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Requests the list of cloud books for each activated user with
	 * credentials. Users without a stored access token get a request token
	 * first; the list operation then follows once an access token is
	 * available.
	 *
	 * @see CloudService
	 * @see ListBooksOperation
	 */
	private void initiateCloudSync() {
		final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();
		if (!drmClient.isDeviceActivated()) {
			RMLog.i(TAG, "Device is not activated; cancelling cloud sync.");
		} else {
			final Runnable showToast = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(LibraryActivity.this, getString(R.string.cloud_syncing), Toast.LENGTH_SHORT).show();
				}
			};
			// Runs on the RMSDK executor because it refreshes the activation records first. The
			// toast is posted back to the UI thread.
			Runnable requestBooks = new Runnable() {
				@Override
				public void run() {
					drmClient.updateActivationRecords();
					List<RMActivationRecord> activations = drmClient.getActivationsWithCredentials();
					// For each user, need access and request tokens before we
					// can make any stopr-server requests.
					for (RMActivationRecord activation : activations) {
						String userID = activation.getUserID();
						String stoprHost = getString(R.string.stopr_host);
						int stoprPort = getResources().getInteger(R.integer.stopr_port);
						ListBooksOperation connection = new ListBooksOperation(
								LibraryActivity.this, cloudContentAdapter);
						connection.setStoprEndpoint(stoprHost, stoprPort);
						AccessToken accessToken = AccessTokenStore.getToken(
								LibraryActivity.this, userID);

						if (accessToken == null) {
							RMLog.i(TAG,
									"Could not find access token for user ID: "
											+ userID);
							// We will perform the follow-up action if we can
							// successfully obtain a new access token.
							cloudServiceReceiver.registerFollowUpOperation(userID, connection);
							// For a user without a token, the list operation is parked as a
							// follow-up and a request token is asked for. No toast is shown for
							// that user.
							acquireRequestToken(userID);
						} else {
							runOnUiThread(showToast);
							String stoprToken = accessToken.getToken();
							String stoprSecret = accessToken.getSecret();
							connection.setStoprAccessToken(stoprToken,
									stoprSecret);
							Intent intent = new Intent(LibraryActivity.this, CloudService.class);
							bindService(intent, connection, Context.BIND_AUTO_CREATE);
						}
					}
				}
			};
			DLReaderApplication.submitRMSDKOperation(requestBooks);
		}
	}

	/**
	 * Downloads the cloud thumbnail for the given content key, requesting a
	 * token first if none is stored for the user.
	 */
	private void downloadCloudThumbnail(String contentKey, String urlPath,
			String userUUID) {
		String stoprHost = getString(R.string.stopr_host);
		int stoprPort = getResources().getInteger(R.integer.stopr_port);
		DownloadThumbnailOperation connection = new DownloadThumbnailOperation(
				this, cloudContentAdapter, urlPath, contentKey);
		connection.setStoprEndpoint(stoprHost, stoprPort);
		String userID = CloudService.addPrefix(userUUID, CloudService.PREFIX_URN_UUID);
		AccessToken accessToken = AccessTokenStore.getToken(this, userID);
		if (accessToken != null) {
			String stoprToken = accessToken.getToken();
			String stoprSecret = accessToken.getSecret();
			connection.setStoprAccessToken(stoprToken, stoprSecret);
			Intent intent = new Intent(this, CloudService.class);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} else {
			RMLog.i(TAG, "Could not find access token for user ID: " + userID);
			cloudServiceReceiver.registerFollowUpOperation(userID, connection);
			acquireRequestToken(userID);
		}
	}

	/**
	 * Downloads the media of a cloud book and marks the book as downloading,
	 * requesting a token first if none is stored for the user.
	 */
	private void downloadCloudMedia(String contentKey, String urlPath,
			String userUUID) {
		String stoprHost = getString(R.string.stopr_host);
		int stoprPort = getResources().getInteger(R.integer.stopr_port);
		DownloadMediaOperation connection = new DownloadMediaOperation(this, cloudContentAdapter, urlPath, contentKey);
		connection.setStoprEndpoint(stoprHost, stoprPort);

		// Update the book record, to show it is in the progress of downloading
		// content from the cloud service
		ContentValues values = new ContentValues();
		// The row is marked as downloading (1) before any token is fetched, so its spinner shows
		// during the token request. A failure broadcast later sets 2.
		values.put("cloud_download_status", DLReaderDataCommon.CloudDownloadStatus.IN_PROGRESS);
		String where = String.format("%s=?", "cloud_uuid");
		String[] selectionArgs = { contentKey };
		getContentResolver().update(DLReaderDataCommon.Books.CONTENT_URI,
				values, where, selectionArgs);

		// Tokens and follow-ups are keyed by the prefixed user ID, matching the receiver.
		String userID = CloudService.addPrefix(userUUID,
				CloudService.PREFIX_URN_UUID);
		AccessToken accessToken = AccessTokenStore.getToken(this, userID);
		if (accessToken != null) {
			String stoprToken = accessToken.getToken();
			String stoprSecret = accessToken.getSecret();
			connection.setStoprAccessToken(stoprToken, stoprSecret);
			Intent intent = new Intent(this, CloudService.class);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} else {
			RMLog.i(TAG, "Could not find access token for user ID: " + userID);
			cloudServiceReceiver.registerFollowUpOperation(userID, connection);
			acquireRequestToken(userID);
		}
	}

	/**
	 * Uploads the local content file. This method should only be called after a
	 * Book record has been uploaded to the cloud store.
	 *
	 * @param contentKey
	 *            unique identifier of the content server record to which this
	 *            file will be associated
	 * @param filename
	 *            name of the file for upload in the library folder
	 * @param urlPath
	 *            cloud media URL path
	 * @param contentType
	 *            content type of the file, as needed by the REST API
	 * @param userUUID
	 *            unique identifier of the user associated with the file
	 */
	private void uploadCloudMedia(String contentKey, String filename, String urlPath, ContentType contentType, String userUUID) {
		StorageUtil util = new StorageUtil();
		// The file is read from the library folder by name.
		String filePath = String.format("%s/%s", util.getDigitalEditionsFolder().toString(), filename);
		String stoprHost = getString(R.string.stopr_host);
		int stoprPort = getResources().getInteger(R.integer.stopr_port);
		UploadMediaOperation connection = new UploadMediaOperation(this, contentKey, filePath, urlPath, contentType);
		connection.setStoprEndpoint(stoprHost, stoprPort);
		String userID = CloudService.addPrefix(userUUID, CloudService.PREFIX_URN_UUID);
		AccessToken accessToken = AccessTokenStore.getToken(this, userID);
		if (accessToken != null) {
			String stoprToken = accessToken.getToken();
			String stoprSecret = accessToken.getSecret();
			connection.setStoprAccessToken(stoprToken, stoprSecret);
			Intent intent = new Intent(this, CloudService.class);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} else {
			RMLog.i(TAG, "Could not find access token for user ID: " + userID);
			cloudServiceReceiver.registerFollowUpOperation(userID, connection);
			acquireRequestToken(userID);
		}
	}

	/**
	 * Uploads a book's record to the stopr-server.
	 *
	 * @param book
	 *            a FulfilledBook object, containing enough metadata to
	 *            complete a request to a stopr-server
	 */
	private void uploadCloudBook(FulfilledBook book) {
		String stoprHost = getString(R.string.stopr_host);
		int stoprPort = getResources().getInteger(R.integer.stopr_port);
		UploadBookOperation connection = new UploadBookOperation(this,
				cloudContentAdapter, book.getUUID(), book);
		connection.setStoprEndpoint(stoprHost, stoprPort);
		String userUUID = book.getUserUUID();
		userUUID = CloudService.addPrefix(userUUID, CloudService.PREFIX_URN_UUID);
		AccessToken accessToken = AccessTokenStore.getToken(this, userUUID);
		if (accessToken != null) {
			String stoprToken = accessToken.getToken();
			String stoprSecret = accessToken.getSecret();
			connection.setStoprAccessToken(stoprToken, stoprSecret);
			Intent intent = new Intent(this, CloudService.class);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} else {
			RMLog.i(TAG, "Could not find access token for user ID: " + userUUID);
			cloudServiceReceiver.registerFollowUpOperation(userUUID, connection);
			acquireRequestToken(userUUID);
		}
	}

	/**
	 * Cancels any scheduled cloud sync and unregisters the cloud service
	 * receiver.
	 */
	public void onPause() {
		super.onPause();

		// Only the field's pending run is cancelled.
		cloudServiceHandler.removeCallbacks(initCloudSyncRunnable);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cloudServiceReceiver);
	}

	/**
	 * Cleans up and removes pointers
	 */
	public void onDestroy() {

		if (progress != null) {
			// A dialog still showing when the activity is destroyed would leak its window.
			progress.dismiss();
			progress = null;
		}

		super.onDestroy();
	}

	/**
	 * Handles intents which the activity receives after its initialization.
	 */
	protected void onNewIntent(Intent readerIntent) {
		// Clear the out-dated intent that was received when starting up the
		// activity
		setIntent(new Intent());
		// The folder is scanned before the new intent is handled, so a book it names inside the
		// library folder is already recorded.
		scanDocumentDirectory();
		processIntent(readerIntent);

	}

	/**
	 * Looks up the database record of the book with the given path.
	 *
	 * @param filepath
	 *            the path of the book file
	 *
	 * @return the Uri of the book's record, or null unless exactly one record
	 *         matches
	 */
	public Uri getBookUri(String filepath) {

		// Build the filter string based on the file name
		String[] projection = { "_id",
				"file_name" };
		String selection = "file_name=?";

		filepath = filepath.replace("file://", "");
		String filename = DLReaderApplication
				.getBookFilenameFromPath(filepath);

		String[] selectionArgs = { filename };

		// initialize Cursor
		Cursor cursor = getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI,
				projection, selection, selectionArgs, null);

		Uri bookUri = null;
		// Zero matching rows and several matching rows both give null.
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			int bookId = cursor.getInt(cursor
					.getColumnIndex("_id"));

			bookUri = ContentUris.withAppendedId(
					DLReaderDataCommon.Books.CONTENT_URI, bookId);
		}

		cursor.close();
		return bookUri;
	}

	/**
	 * Called when saving activity state before configuration change.
	 *
	 * @param outState
	 *            the bundle where class variables are being saved.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving current metadata when screen orientation changes
		outState.putString(LAST_ERROR_MESSAGE, lastErrorMessage);
		outState.putParcelable(LAST_REQUESTED_METADATA, lastRequestedMetadata);
	}

	private void updateViewCursor(String sortOrder) {
		mSortOrder = sortOrder;
		// A CursorLoader's sort order is fixed when it is created, so the loader is restarted to
		// apply a new one.
		getSupportLoaderManager().restartLoader(VIEW_CURSOR_LOADER, null, this);
	}

	/**
	 * Gathers the files of all books known to the database with a cloud
	 * status of 0 (local) or 2 (on device and in the cloud). Records whose
	 * file no longer exists are corrected here: local records are deleted,
	 * cloud records become cloud-only.
	 *
	 * @return The {@link File} for each known book
	 */
	private List<File> getKnownBooks() {
		List<File> knownBooks = new ArrayList<File>();

		// A null projection returns every column. The loop needs file_name, cloud_status and _id.
		String[] projection = null;
		String selection = String.format("(%s=?) OR (%s=?)",
				"cloud_status",
				"cloud_status");
		String[] selectionArgs = { String.valueOf(DLReaderDataCommon.CloudStatus.DEVICE),
				String.valueOf(DLReaderDataCommon.CloudStatus.CLOUD_AND_DEVICE) };

		Cursor cursor = getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI,
				projection, selection, selectionArgs, null);

		if (cursor.moveToFirst()) {
			do {
				String filename = cursor.getString(cursor
						.getColumnIndex("file_name"));
				String filepath = DLReaderApplication
						.getBookPathFromFilename(filename);
				File book = new File(filepath);
				// A missing file changes the database as a side effect, so this method is not
				// read-only.
				if (book.exists()) {
					knownBooks.add(book);
				} else {
					int cloudStatus = cursor
							.getInt(cursor
									.getColumnIndex("cloud_status"));
					Uri bookToAlter = ContentUris.withAppendedId(
							DLReaderDataCommon.Books.CONTENT_URI,
							cursor.getLong(cursor
									.getColumnIndex("_id")));
					switch (cloudStatus) {
					case DLReaderDataCommon.CloudStatus.DEVICE: {
						// Local book whose file was removed; delete the record.
						getContentResolver().delete(bookToAlter, null, null);
						break;
					}
					case DLReaderDataCommon.CloudStatus.CLOUD_AND_DEVICE: {
						// Book is still in the cloud; null out the file name
						// and mark it as cloud-only.
						ContentValues values = new ContentValues();
						values.putNull("file_name");
						values.put("cloud_status", DLReaderDataCommon.CloudStatus.CLOUD);
						getContentResolver().update(bookToAlter, values, null,
								null);
						break;
					}
					default: {
						Log.w(TAG, "Unexpected cloud status: " + cloudStatus);
						assert (false);
						break;
					}
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return knownBooks;
	}

	/**
	 * Returns a list of all books ending in ".pdf", ".epub", or ".acsm" in the
	 * provided directory.
	 *
	 * @param bookDirectory
	 *            folder to scan
	 *
	 * @return The List of books ending in ".pdf", ".epub", or ".acsm"
	 */
	private List<File> getBooksInDirectory(File bookDirectory) {

		FilenameFilter bookTypes = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String lowercaseName = name.toLowerCase();
				return lowercaseName.endsWith(".epub")
						|| lowercaseName.endsWith(".pdf")
						|| lowercaseName.endsWith(".acsm");
			}

		};

		List<File> booksInDirectory = new ArrayList<File>();

		// listFiles returns null when the folder is absent or unreadable, and the result is then
		// empty. Extensions match regardless of case.
		if (bookDirectory.listFiles(bookTypes) != null) {
			Collections.addAll(booksInDirectory,
					bookDirectory.listFiles(bookTypes));
		}

		return booksInDirectory;
	}

	/**
	 * Adds a book file to the database. ACSM files are parsed for their
	 * metadata and fulfilled if needed; other books are loaded to read their
	 * metadata.
	 *
	 * @param newBook
	 *            the book file to add
	 */
	private void addNewBookToDatabase(File newBook) {
		final String nextFilepath = newBook.getAbsolutePath();
		final String nextFilename = DLReaderApplication
				.getBookFilenameFromPath(nextFilepath);
		if (nextFilename.toLowerCase().endsWith(".acsm")) {
			// Do not attempt to load in ACSM.
			// Have to parse the ACSM.
			ContentValues values = parseACSMAndSetFieldsFromFile(nextFilepath);
			Integer fulfillmentStatus = values
					.getAsInteger("fulfillment_status");
			// An ACSM without a fulfillmentToken is not added to the database.
			if ((fulfillmentStatus != null)
					&& (fulfillmentStatus == DLReaderDataCommon.FulfillmentStatus.NEEDED)) {
				values.put("file_name", nextFilename);
				try {
					final Uri row = getContentResolver().insert(
							DLReaderDataCommon.Books.CONTENT_URI, values);
					// download the thumbnail
					if(row != null){
						if (values
								.containsKey("thumbnail_url")) {
							String thumbnailURL = values.getAsString("thumbnail_url");
							DownloadThumbnailTask downloadThumb = new DownloadThumbnailTask();
							// DownloadThumbnailTask later replaces thumbnail_url with the local
							// file path, or with an empty string if the download fails.
							downloadThumb.execute(row, thumbnailURL);
						}
					}
					Runnable fulfillACSM = new Runnable() {
						public void run() {
							if (values.containsKey("file_name")) {
								// Fulfill only if on a network and device is
								// activated.
								final String filename = values
										.getAsString("file_name");
								final String url = DLReaderApplication.getBookPathFromFilename(filename);
								// A queued fulfillment may run much later, so network and
								// activation are checked again at run time.
								if (dlreader.isOnline()
										&& DRMProcessorClient.getInstance()
										.isDeviceActivated()) {
									// Status 2 marks fulfillment in progress. The views show a
									// spinner for it, and the media loader's selection skips it.
									ContentValues fulfillmentValue = new ContentValues();
									// Mark as fulfillment in progress (hide
									// ACSM).
									fulfillmentValue.put(
											"fulfillment_status", DLReaderDataCommon.FulfillmentStatus.IN_PROGRESS);
									getContentResolver().update(row,
											fulfillmentValue, null, null);
									DRMProcessorClientListener drmListener = new FulfillmentListener();
									DRMProcessorClient.getInstance().registerListener(drmListener);
									// Automatically started fulfillments do not show errors.
									// fulfillmentFinished reads this flag.
									DRMProcessorClient.getInstance().setDisplayError(false);
									DRMProcessorClient.getInstance().fulfillItem(row, url);
								}
							}
						}
					};
					DLReaderApplication.submitFulfillmentOperation(fulfillACSM);
				} catch (IllegalArgumentException iae) {
					RMLog.d(TAG, "Caught IllegalArgumentException"
							+ iae.toString());
				}
			}
		} else {
			Runnable createBook = new Runnable() {
				public void run() {
					rmBook = new RMBook(nextFilepath, Math.min(metrics.xdpi,
							metrics.ydpi));
					rmBook.load();
				}
			};
			Future<?> bookFuture = DLReaderApplication.submitRMSDKOperation(createBook);
			try {
				// Blocks the calling thread until the book is loaded, because its metadata is read
				// right after. rmBook is a field that other calls also assign.
				bookFuture.get();
			} catch (InterruptedException e) {
				Log.e(TAG, "Caught InterruptedException in addNewBookToDatabase()", e);
			} catch (ExecutionException e) {
				Log.e(TAG, "Caught ExecutionException in addNewBookToDatabase()", e);
			}
			ContentValues values = getMetadataFromRMSDK(rmBook);
			values.put("file_name", nextFilename);
			// New non-ACSM files start as local books. The cloud candidate loader later computes a
			// cloud UUID for the DRM-protected PDF and EPUB ones.
			values.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
			try {
				getContentResolver().insert(
						DLReaderDataCommon.Books.CONTENT_URI, values);
			} catch (IllegalArgumentException iae) {
				Log.e(TAG, "Caught IllegalArgumentException in addNewBookToDatabase()", iae);
			}
		}

	}

	/**
	 * Adds every file of the provided List to the database.
	 *
	 * @param newBooks
	 *            the List with documents
	 *
	 */
	private void addNewBooksToDatabase(List<File> newBooks) {
		for (Iterator<File> iter = newBooks.iterator(); iter.hasNext();) {
			File book = iter.next();
			addNewBookToDatabase(book);
		}
	}

	/**
	 * Checks for ACSM files and fulfills them contingent on the device being
	 * activated.
	 */
	private void fulfillKnownBooks(List<File> knownBooks) {
		// Fulfill books only if activated (if not already fulfilled)
		if (DRMProcessorClient.getInstance().isDeviceActivated()
				&& dlreader.isOnline()) {
			for (Iterator<File> iter = knownBooks.iterator(); iter.hasNext();) {
				File book = iter.next();
				final String pathToBook = book.getAbsolutePath();
				final String filename = DLReaderApplication
						.getBookFilenameFromPath(pathToBook);
				if (filename.toLowerCase().endsWith(".acsm")) {
					// find the corresponding URI
					// Build the filter string based on the file name and state
					String[] projection = {"_id",
							"fulfillment_status" };
					final String selection = "file_name=?";
					final String[] selectionArgs = { filename };
					// initialize Cursor
					Cursor cursor = getContentResolver().query(
							DLReaderDataCommon.Books.CONTENT_URI, projection, selection,
							selectionArgs, null);
					// if only one file exists; otherwise don't fulfill
					if (cursor.getCount() == 1) {
						cursor.moveToFirst();
						int fulfillmentStatus = cursor
								.getInt(cursor
										.getColumnIndex("fulfillment_status"));
						// Only rows still waiting for fulfillment (status 1) are queued. Rows in
						// progress (2) or done (0) are skipped.
						if (fulfillmentStatus == DLReaderDataCommon.FulfillmentStatus.NEEDED) {

							long bookId = cursor
									.getLong(cursor
											.getColumnIndex("_id"));

							final Uri bookUri = ContentUris.withAppendedId(
									DLReaderDataCommon.Books.CONTENT_URI, bookId);

							// Fulfill (again only if
							// activated/network
							// available)
							Runnable fulfillACSM = new Runnable() {
								public void run() {
									if (dlreader.isOnline()
											&& DRMProcessorClient
											.getInstance()
											.isDeviceActivated()) {
										// Fulfill only if still an
										// unfulfilled acsm
										String[] projection = {"fulfillment_status" };
										Cursor cursor = getContentResolver()
												.query(DLReaderDataCommon.Books.CONTENT_URI,
														projection,
														selection,
														selectionArgs, null);
										// The status is read again when the queued job runs. A
										// file queued twice is then fulfilled only once, provided
										// the first job has already set status 2.
										if (cursor.getCount() == 1) {
											cursor.moveToFirst();
											int fulfillmentStatus = cursor
													.getInt(cursor
															.getColumnIndex("fulfillment_status"));
											if (fulfillmentStatus == DLReaderDataCommon.FulfillmentStatus.NEEDED) {
												ContentValues fulfillmentValue = new ContentValues();
												// Mark as fulfillment
												// in progress (hide
												// ACSM).
												fulfillmentValue
												.put("fulfillment_status", DLReaderDataCommon.FulfillmentStatus.IN_PROGRESS);
												// The in-progress mark is written before fulfillItem
												// so the row is not picked up again while the
												// fulfillment runs.
												getContentResolver().update(
														bookUri,
														fulfillmentValue,
														null, null);

												DRMProcessorClientListener drmListener = new FulfillmentListener();
												DRMProcessorClient
												.getInstance()
												.registerListener(
														drmListener);
												DRMProcessorClient
												.getInstance()
												.setDisplayError(
														false);
												DRMProcessorClient
												.getInstance()
												.fulfillItem(
														bookUri,
														pathToBook);
											}
										}
										cursor.close();
									}
								}
							};
							DLReaderApplication
							.submitFulfillmentOperation(fulfillACSM);
						}
					}
					cursor.close();
				}
			}
		}
	}

	/**
	 * Scan the document library directory for books and add any new books that
	 * were not previously found. Files with proprietary content will be
	 * fulfilled here, contingent on the device being activated. Finally the
	 * cloud candidate loader is restarted.
	 */
	private void scanDocumentDirectory() {
		// getKnownBooks runs first because it deletes or demotes the records whose files are gone.
		// The comparison below then sees only books that still have a file on disk.
		List<File> knownBooks = getKnownBooks();
		StorageUtil storage = new StorageUtil();
		File docDirectory = storage.getDigitalEditionsFolder();
		List<File> booksInDirectory = getBooksInDirectory(docDirectory);
		// Only known books are fulfilled here. New ACSM files are fulfilled from
		// addNewBookToDatabase.
		fulfillKnownBooks(knownBooks);
		// removeAll changes booksInDirectory, not knownBooks. It matches by File.equals, that is
		// by identical path strings, so a known book is recognised only if getBookPathFromFilename
		// gives the same path as listFiles. New books are added only when there are no known books
		// or at least one directory file matched a known one.
		if (knownBooks.isEmpty() || booksInDirectory.removeAll(knownBooks)) {
			// booksInDirectory now holds only books not yet in the database.
			addNewBooksToDatabase(booksInDirectory);
		}

		// Compute cloud UUIDs for local DRM-protected books.
		getSupportLoaderManager().restartLoader(CLOUD_CANDIDATE_CURSOR_LOADER, null, this);
	}

	/**
	 * Gets and returns all metadata from a loaded RMBook, for eventual insertion into a SQLite database.
	 *
	 * @param book An RMBook with metadata that must be read.
	 * @return All metadata associated with the book.
	 */
	private ContentValues getMetadataFromRMSDK(final RMBook book) {
		Runnable getMetadata = new Runnable() {
			public void run() {
				if (book.isLoaded()) {
					// Get Metadata
					book.getMetadata();
				}
			}
		};
		Future<?> futureMetadata = DLReaderApplication.submitRMSDKOperation(getMetadata);
		try {
			futureMetadata.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		// Null or empty fields are left out rather than stored blank, so an update with these
		// values keeps the existing columns.
		ContentValues values = new ContentValues();

		// Extract Metadata.
		if ((book.getTitle() != null) && (book.getTitle().length() > 0)) {
			values.put("dc_title", book.getTitle().trim());
		}
		if ((book.getCreator() != null) && (book.getCreator().length() > 0)) {
			values.put("dc_creator", book.getCreator().trim());
		}
		if ((book.getPublisher() != null) && (book.getPublisher().length() > 0)) {
			values.put("dc_publisher", book.getPublisher().trim());
		}
		if ((book.getFormat() != null) && (book.getFormat().length() > 0)) {
			values.put("dc_format", book.getFormat().trim());
		}
		if ((book.getLanguage() != null) && (book.getLanguage().length() > 0)) {
			values.put("dc_language", book.getLanguage().trim());
		}
		if ((book.getDescription() != null) && (book.getDescription().length() > 0)) {
			values.put("dc_description", book.getDescription().trim());
		}
		if ((book.getIdentifier() != null) && (book.getIdentifier().length() > 0)) {
			values.put("dc_identifier", book.getIdentifier().trim());
		}
		values.put("has_drm", (book.getMetadataForLicenses().length > 0) ? 1 : 0);

		return values;
	}

	/**
	 * Parses the books ACSM for all necessary metadata needed to be added to the database.
	 *
	 * @param filepath The path to the given book.
	 * @return The needed metadata in a {@link ContentValues} object.
	 */
	private ContentValues parseACSMAndSetFieldsFromFile(String filepath) {
		ContentValues values = new ContentValues();

		FileInputStream acsmStream = null;
		InputStreamReader acsmStreamReader = null;
		try {
			acsmStream = new FileInputStream(filepath);
			acsmStreamReader = new InputStreamReader(acsmStream);
			XmlPullParserFactory xppFactory;
			xppFactory = XmlPullParserFactory.newInstance();
			xppFactory.setNamespaceAware(true);
			XmlPullParser parser = xppFactory.newPullParser();
			parser.setInput(acsmStreamReader);
			int eventType = parser.getEventType();

			// Read elements until the end of the document.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String elementName = parser.getName();
					// getPrefix() returns the prefix as written in the file, so metadata is
					// recognised only under the literal dc: prefix.
					String namespace = parser.getPrefix();
					// cloud_status 0 is set on every start tag, so any document with at least one
					// element is recorded as a local book.
					values.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
					if (elementName.equalsIgnoreCase("fulfillmentToken")) {
						// fulfillment_status 1 marks an ACSM that still needs fulfillment.
						// addNewBookToDatabase inserts only ACSMs that set it.
						values.put("fulfillment_status", DLReaderDataCommon.FulfillmentStatus.NEEDED);
						break;
					} else if ((namespace != null)
							&& namespace.equalsIgnoreCase("dc")) {
						// nextText() leaves the parser on the element's end tag, so the next()
						// below continues after that tag. Empty text is skipped, and
						// dc:description is stored untrimmed.
						String text = parser.nextText();
						if (text.length() > 0) {
							if (elementName.equalsIgnoreCase("title")) {
								values.put("dc_title", text.trim());
							} else if (elementName
									.equalsIgnoreCase("creator")) {
								values.put("dc_creator", text.trim());
							} else if (elementName
									.equalsIgnoreCase("publisher")) {
								values.put("dc_publisher", text.trim());
							} else if (elementName.equalsIgnoreCase("format")) {
								values.put("dc_format", text.trim());
							} else if (elementName
									.equalsIgnoreCase("language")) {
								values.put("dc_language", text.trim());
							} else if (elementName
									.equalsIgnoreCase("description")) {
								values.put("dc_description", text);
							} else if (elementName
									.equalsIgnoreCase("identifier")) {
								values.put("dc_identifier", text.trim());
							}
						}
						break;
					} else if (elementName.equalsIgnoreCase("thumbnailURL")) {
						String thumbnailURL = parser.nextText().trim();
						if(thumbnailURL.length() > 0){
							values.put("thumbnail_url", thumbnailURL);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
		} catch (FileNotFoundException e) {
			// On a read or parse error, the values gathered so far are returned. Without
			// fulfillment_status, the caller does not insert the file.
			showErrorBox(getString(R.string.file_error));
		} catch (XmlPullParserException e) {
			showErrorBox(getString(R.string.file_error));
		} catch (IOException e) {
			showErrorBox(getString(R.string.file_error));
		} finally {
			if (acsmStream != null) {
				try {
					acsmStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (acsmStreamReader != null) {
				try {
					acsmStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return values;
	}

	/**
	 * Builds the context menu for a book: details, delete/remove and
	 * download entries depending on the book's status.
	 *
	 * @param menu
	 *            The context menu being built
	 * @param v
	 *            The view for which the context menu is constructed
	 * @param menuInfo
	 *            Additional information about the menu if needed
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;

		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			RMLog.d(TAG, "bad menuInfo", e);
			return;
		}

		// The list adapter's cursor serves both views. They share it, so the position is valid for
		// the bookshelf too.
		Cursor cursor = (Cursor) mListAdapter.getItem(info.position);
		if (cursor != null) {
			String title = cursor.getString(cursor.getColumnIndex("dc_title"));

			menu.setHeaderTitle(title);
			menu.add(0, MENU_ITEM_PROPERTIES, 0, getResources().getString(R.string.see_book_details));

			int cloudStatus = cursor.getInt(cursor.getColumnIndex("cloud_status"));
			// Books on the device can be deleted, permanently when they are not in the cloud, and
			// downloaded while unfulfilled. Cloud-only books offer download only when no download
			// is running or has failed.
			if (DLReaderDataCommon.CloudStatus.isOnDevice(cloudStatus)) {
				int deleteTextID = R.string.remove_from_device;

				// Books that are not in the cloud are deleted permanently.
				if (!DLReaderDataCommon.CloudStatus.isInCloud(cloudStatus)) {
					deleteTextID = R.string.delete_permanently;
				}
				menu.add(0, MENU_ITEM_DELETE, 0, deleteTextID);

				// Books that still need fulfillment can be downloaded.
				if (cursor
						.getInt(cursor
								.getColumnIndex("fulfillment_status")) == DLReaderDataCommon.FulfillmentStatus.NEEDED) {
					menu.add(0, MENU_ITEM_DOWNLOAD, 0, R.string.download_book);
				}
			} else {
				int downloadStatus = cursor
						.getInt(cursor
								.getColumnIndex("cloud_download_status"));
				switch (downloadStatus) {
				case DLReaderDataCommon.CloudDownloadStatus.NOMINAL: {
					menu.add(0, MENU_ITEM_DOWNLOAD, 0, R.string.download_book);
					break;
				}
				}
			}
		}
	}

	/**
	 * Called when a context menu item is clicked.
	 *
	 * @param item
	 *            The menu item that was selected
	 *
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			RMLog.d(TAG, "bad menuInfo", e);
			return false;
		}

		// info.id is the row's _id, so the whole row is read fresh instead of from the adapter
		// cursor.
		final Uri bookURI = ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, info.id);

		Cursor cursor = getContentResolver().query(bookURI, null, null, null,
				null);
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();

			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);

			String bookFilename = values
					.getAsString("file_name");
			final String bookFilepath = DLReaderApplication
					.getBookPathFromFilename(bookFilename);
			final int cloudStatus = values
					.getAsInteger("cloud_status");

			switch (item.getItemId()) {
			case MENU_ITEM_DELETE:
				File bookToDelete = new File(bookFilepath);

				// Also delete the thumbnail, but only for local books;
				// thumbnails of cloud books are kept.
				String thumbnailFilename = cursor
						.getString(cursor
								.getColumnIndex("thumbnail_url"));
				if (thumbnailFilename != null) {
					// The thumbnail file is kept for books still in the cloud, whose row goes on
					// pointing at it.
					if (cloudStatus == DLReaderDataCommon.CloudStatus.DEVICE) {
						File thumbnailToDelete = new File(thumbnailFilename);
						try {
							if (thumbnailToDelete.exists()) {
								thumbnailToDelete.delete();
							}
						} catch (Exception e) {
							showErrorBox(getString(R.string.file_error));
						}
					}
				}
				// Delete the local book file
				try {
					if (bookToDelete.exists()) {
						bookToDelete.delete();
					}
				} catch (Exception e) {
					showErrorBox(getString(R.string.file_error));
				}
				switch (cloudStatus) {
				case DLReaderDataCommon.CloudStatus.DEVICE: {
					// Only delete the record.
					getContentResolver().delete(bookURI, null, null);
					break;
				}
				case DLReaderDataCommon.CloudStatus.CLOUD: {
					RMLog.d(TAG,
							"Cloud books cannot be deleted. Please adjust view/control.");
					break;
				}
				case DLReaderDataCommon.CloudStatus.CLOUD_AND_DEVICE: {
					// Keep the record as a cloud-only book without a file.
					ContentValues updateValues = new ContentValues();
					// The row remains as a cloud-only book without a file.
					updateValues.put("cloud_status", DLReaderDataCommon.CloudStatus.CLOUD);
					updateValues.putNull("file_name");
					getContentResolver().update(bookURI, updateValues, null,
							null);
					break;
				}
				default: {
					break;
				}
				}
				cursor.close();
				return true;
			case MENU_ITEM_DOWNLOAD:
				if (dlreader.isOnline()) {
					if (!DLReaderDataCommon.CloudStatus
							.isOnDevice(cloudStatus)) {
						// cloud only: download the media
						String uuid = cursor
								.getString(cursor
										.getColumnIndex("cloud_uuid"));
						String urlPath = cursor
								.getString(cursor
										.getColumnIndex("cloud_media_url"));
						String userUUID = cursor
								.getString(cursor
										.getColumnIndex("cloud_user_id"));
						downloadCloudMedia(uuid, urlPath, userUUID);
					} else {
						if (DRMProcessorClient.getInstance()
								.isDeviceActivated()) {
							if (!DRMProcessorClient.getInstance()
									.isFulfilling()) {
								// Show progress in list view.
								if (progress == null) {
									if (((ViewSwitcher) findViewById(R.id.library_viewswitcher))
											.getCurrentView().getId() == R.id.library_linearlayout) {
										progress = new ProgressDialog(this);
										progress.setMessage(getString(R.string.downloading));
										progress.show();
									}
								}
								Runnable fulfillACSM = new Runnable() {
									public void run() {
										// Mark as fulfillment in progress (hide
										// ACSM).
										ContentValues fulfillmentValue = new ContentValues();
										fulfillmentValue
										.put("fulfillment_status", DLReaderDataCommon.FulfillmentStatus.IN_PROGRESS);
										getContentResolver().update(bookURI,
												fulfillmentValue, null, null);

										DRMProcessorClientListener drmListener = new FulfillmentListener();
										DRMProcessorClient.getInstance()
										.registerListener(drmListener);
										// A fulfillment the user asks for shows its errors, unlike
										// those started automatically during scans.
										DRMProcessorClient.getInstance()
										.setDisplayError(true);
										DRMProcessorClient.getInstance()
										.fulfillItem(bookURI,
												bookFilepath);
									}
								};
								DLReaderApplication
								.submitRMSDKOperation(fulfillACSM);
							} // fulfilling check
						} else { // not activated
							showActivationBox();
						}
					} // else CloudStatus.isOnDevice(cloudStatus)
				} else {
					showErrorBox(getString(R.string.no_network_access));
				}
				cursor.close();
				return true;
			case MENU_ITEM_PROPERTIES:
				// onPrepareDialog reads lastRequestedMetadata, so it must be set before
				// showDialog.
				lastRequestedMetadata = values;
				showDialog(METADATA_DIALOG);
				cursor.close();
				return true;
			default:
				super.onContextItemSelected(item);
				break;
			}
		}
		cursor.close();
		return true;
	}

	/**
	 * Called when creating options menu.
	 *
	 * @param menu
	 *            Menu calling the option menu list
	 *
	 * @return true always
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		RMLog.d(TAG, "inside onCreateOptionsMenu()");
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.library, menu);

		MenuItem sortItemToCheck;
		String sortOrder = viewerPreferences.getString(PREF_SORT_ORDER, "date_last_read");
		// Any stored order other than title or author checks the recent item.
		if (sortOrder.equals("dc_title")) {
			sortItemToCheck = menu
					.findItem(R.id.library_sort_title);
		} else {
			if (sortOrder.equals("dc_creator")) {
				sortItemToCheck = menu
						.findItem(R.id.library_sort_author);
			} else {
				// default sort order
				sortItemToCheck = menu
						.findItem(R.id.library_sort_recent);
			}
		}
		sortItemToCheck.setChecked(true);
		return true;
	}

	/**
	 * Handles an options menu selection.
	 *
	 * @param item
	 *            the corresponding item the user clicked on
	 *
	 * @return true if handled here, otherwise the result of
	 *         super.onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.library_sort_recent:
			viewerPreferencesEditor.putString(PREF_SORT_ORDER, "date_last_read");
			viewerPreferencesEditor.putString(PREF_SORT_DIR, PREF_SORT_DIR_DESC);
			viewerPreferencesEditor.commit();

			item.setChecked(true);
			String sortOrder = viewerPreferences.getString(
					PREF_SORT_ORDER, "date_last_read") + " "
					+ viewerPreferences.getString(PREF_SORT_DIR, PREF_SORT_DIR_DESC);
			updateViewCursor(sortOrder);
			break;

		case R.id.library_sort_title:
			viewerPreferencesEditor.putString(PREF_SORT_ORDER, "dc_title");
			viewerPreferencesEditor.putString(PREF_SORT_DIR, PREF_SORT_DIR_ASC);
			viewerPreferencesEditor.commit();

			item.setChecked(true);
			sortOrder = viewerPreferences.getString(
					PREF_SORT_ORDER, "dc_title") + " "
					+ viewerPreferences.getString(PREF_SORT_DIR, PREF_SORT_DIR_ASC);
			updateViewCursor(sortOrder);
			break;

		case R.id.library_sort_author:
			viewerPreferencesEditor.putString(PREF_SORT_ORDER, "dc_creator");
			viewerPreferencesEditor.putString(PREF_SORT_DIR, PREF_SORT_DIR_ASC);
			viewerPreferencesEditor.commit();

			item.setChecked(true);
			sortOrder = viewerPreferences.getString(
					PREF_SORT_ORDER, "dc_creator") + " "
					+ viewerPreferences.getString(PREF_SORT_DIR, PREF_SORT_DIR_ASC);
			updateViewCursor(sortOrder);
			break;

		case R.id.library_store:
			launchWebstore("", false);
			break;

		case R.id.library_account:
			Intent intent = new Intent(this, AccountActivity.class);
			startActivity(intent);
			break;

			// Rescan the downloads directory for books *and* attempt to
			// cloud sync if able (e.g. if device is activated).
		case R.id.library_refresh:
			scanDocumentDirectory();
			sortOrder = viewerPreferences.getString(
					PREF_SORT_ORDER, "date_last_read") + " "
					+ viewerPreferences.getString(PREF_SORT_DIR, PREF_SORT_DIR_DESC);
			updateViewCursor(sortOrder);

			cloudServiceHandler.removeCallbacks(initCloudSyncRunnable);
			initCloudSyncRunnable.resetLastSyncTime();
			// Resetting the field's cooldown lets its next run sync as well. The 50 ms post uses a
			// new instance, which always syncs.
			cloudServiceHandler.postDelayed(new InitCloudSyncRunnable(), 50);
			break;

		case R.id.library_about:
			showAboutFragment();
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	/**
	 * Attempts to show the "About" dialog, which resides in an
	 * extension of class Fragment.
	 *
	 */
	private void showAboutFragment() {
		FragmentManager fm = getSupportFragmentManager();
		AboutFragment about = new AboutFragment();
		about.setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Dialog);
		about.show(fm, ABOUT_FRAGMENT);
	}

	/**
	 * Shows the privacy policy dialog, which cannot be cancelled.
	 *
	 */
	private void showPrivacyFragment() {
		FragmentManager fm = getSupportFragmentManager();
		PrivacyFragment privacy = new PrivacyFragment();
		// The dialog is not cancelable: the user must accept or decline, and declining finishes
		// the activity.
		privacy.setCancelable(false);
		privacy.setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Dialog);
		privacy.show(fm, PRIVACY_FRAGMENT);
	}

	/**
	 * Launches the web store at the given URL, or at the default store link
	 * if the URL is empty.
	 *
	 * @see WebStoreActivity
	 */
	private void launchWebstore(String url, boolean isExternal) {
		Intent intent = new Intent(this, WebStoreActivity.class);
		if (url.length() == 0) {
			intent.putExtra("store_url", getString(R.string.webstore_link));
		} else {
			intent.putExtra("store_url", url);
		}
		intent.putExtra("is_external", isExternal);
		startActivity(intent);
	}

	/**
	 * This method updates the Library view after files have been fulfilled.
	 * Depending on if any fulfillment errors, the method will add/update
	 * books in the database as well as remove/show progress bars, etc.
	 *
	 * @param errors
	 *            holds errors from fulfillment
	 * @param fulfilledFileUri
	 *            the Uri of the file in question
	 */
	protected void fulfillmentFinished(Set<String> errors, Uri fulfilledFileUri) {
		// This method can be called from the fulfillment listener's thread, so all UI work is
		// posted with runOnUiThread.
		Runnable dismissProgress = new Runnable() {
			public void run() {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
			}
		};

		// Log any fulfillment errors
		if (errors != null && !errors.isEmpty()) {
			for (String error : errors) {
				Log.e(TAG, "Fulfillment error returned: " + error);
			}
		}

		runOnUiThread(dismissProgress);

		// Uri of the fulfillment record in the database
		Uri updateUri = DRMProcessorClient.getInstance().getFulfillmentId();

		String[] projection = new String[] {
				"file_name",
				"dc_format",
				"dc_title",
				"thumbnail_url",
				"fulfillment_status",
				"fulfillment_error" };

		// The row comes from the DRM client's fulfillment ID. fulfilledFileUri is the path of the
		// resulting file, not the row.
		Cursor cursor = getContentResolver().query(updateUri, projection, null, null, null);
		cursor.moveToFirst();
		ContentValues values = new ContentValues();
		String fileFormatError = null;
		final String fulfilledFileUrl = Uri.decode(fulfilledFileUri.toString());
		final String mostSevereError = dlreader.getMostSevereError(errors);

		// An empty file URL means the fulfillment failed. The row goes back to status 1 with the
		// most severe error, ready to be fulfilled again.
		if (TextUtils.isEmpty(fulfilledFileUrl)) {
			values.put("fulfillment_error", mostSevereError);
			values.put("fulfillment_status", DLReaderDataCommon.FulfillmentStatus.NEEDED);
			if (DRMProcessorClient.getInstance().shouldDisplayError()) {
				Runnable displayError = new Runnable() {
					public void run() {
						showErrorBox(dlreader.formatErrorMessage(mostSevereError));
					}
				};
				runOnUiThread(displayError);
			}
		} else {
			// File was returned. Clean up the ".acsm" file.
			String fulfilledFileTitle = fulfilledFileUri.getLastPathSegment();
			// Check to see if the file format is one of the ones Reader can
			// use before marking it as fulfilled. If not, provide an error.
			if (fulfilledFileTitle.endsWith(".epub")) {
				values.put("dc_format", "application/epub+zip");
			} else if (fulfilledFileTitle.endsWith(".pdf")) {
				values.put("dc_format", "application/pdf");
			} else {
				fileFormatError = getString(R.string.ADEPT_DOCUMENT_TYPE_UNKNOWN);
			}

			// The ACSM is deleted as soon as any file comes back, even if its format is rejected
			// below.
			String acsmFilepath = DLReaderApplication
					.getBookPathFromFilename(cursor.getString(cursor
							.getColumnIndex("file_name")));
			File acsmFile = new File(acsmFilepath);

			if (acsmFile.exists()) {
				acsmFile.delete();
			}
			if (fileFormatError == null) {
				final String fulfilledFilename = DLReaderApplication
						.getBookFilenameFromPath(fulfilledFileUrl);
				values.put("file_name", fulfilledFilename);
				values.put("fulfillment_status", DLReaderDataCommon.FulfillmentStatus.NOT_NEEDED);

				// An empty string clears the error left by an earlier attempt.
				if (TextUtils.isEmpty(mostSevereError)) {
					values.put("fulfillment_error", "");
				} else {
					values.put("fulfillment_error", mostSevereError);
				}

				// A title that still ends in .acsm is replaced with the fulfilled file's name.
				if (cursor.getString(
						cursor.getColumnIndex("dc_title"))
						.toLowerCase().endsWith(".acsm")) {
					values.put("dc_title", fulfilledFileTitle);
				}

				ContentValues fulfillmentValues = DLReaderApplication.gatherFulfillmentInfo(fulfilledFileUrl, Math.min(metrics.xdpi, metrics.ydpi));
				// gatherFulfillmentInfo may add cloud_uuid, which drives the duplicate removal
				// below.
				values.putAll(fulfillmentValues);

				final Uri tableRow = updateUri;
				final LibraryActivity activity = this;
				if (TextUtils.isEmpty(cursor
						.getString(cursor
								.getColumnIndex("thumbnail_url")))) {
					// Generate thumbnail in the background
					Runnable generateThumbnail = new Runnable() {
						public void run() {
							// Generate a thumbnail for the loaded document
							RMBook thumbs = new RMBook(fulfilledFileUrl, Math.min(metrics.xdpi, metrics.ydpi));
							thumbs.load();
							if (thumbs.isLoaded()) {
								activity.createThumbnail(tableRow, thumbs);
								thumbs.close();
							} else {
								RMLog.w(TAG, "Could not create thumbnail for book at " + fulfilledFileUrl);
							}
						}
					};
					DLReaderApplication.submitThumbnailOperation(generateThumbnail);
				}
				initCloudSyncRunnable.resetLastSyncTime();
			} else {
				final String errorString = fileFormatError;
				Runnable displayError = new Runnable() {
					public void run() {
						showErrorBox(errorString + "\n" + fulfilledFileUrl);
					}
				};
				runOnUiThread(displayError);
				// An unusable format removes the row entirely, since the ACSM is already gone.
				getContentResolver().delete(updateUri, null, null);
			}
		}
		cursor.close();
		if (fileFormatError == null) {
			// Remove any existing records (and their files) that carry the
			// same cloud UUID as the fulfilled book.
			ContentResolver resolver = getContentResolver();
			// Rows that already carry this cloud_uuid, and their files, are removed before the
			// fulfilled row is updated with it.
			if (values.containsKey("cloud_uuid")) {
				String uuid = values.getAsString("cloud_uuid");
				String[] duplicateProjection = new String[] { "file_name" };
				String selection = String.format("%s=?", "cloud_uuid");
				String[] selectionArgs = new String[] { uuid };
				Cursor queryCursor = resolver.query(DLReaderDataCommon.Books.CONTENT_URI, duplicateProjection, selection, selectionArgs, null);
				if (queryCursor != null) {
					int filenameID = queryCursor.getColumnIndex("file_name");
					while (queryCursor.moveToNext()) {
						RMLog.i(TAG, "Fulfilled book appears to have been fulfilled already. Removing duplicate entry.");
						if (!queryCursor.isNull(filenameID)) {
							String filename = queryCursor.getString(filenameID);
							String filepath = DLReaderApplication
									.getBookPathFromFilename(filename);
							File book = new File(filepath);
							if (book.exists()) {
								boolean deleted = book.delete();
								if (!deleted) {
									RMLog.w(TAG, String.format("Could not remove file at %s", filepath));
								}
							}
						}
					}
					queryCursor.close();
					resolver.delete(DLReaderDataCommon.Books.CONTENT_URI, selection, selectionArgs);
				}
			}
			try {
				resolver.update(updateUri, values, null, null);
			} catch (IllegalArgumentException iae) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + iae.toString());
			}
		}

		// Attempt to reschedule a cloud sync if one may have been cancelled
		// previously.
		DRMProcessorClient.getInstance().setFulfilling(false);
		// isFulfilling() is cleared first so that onCreate and onResume scan and schedule syncs
		// again.
		RMLog.i(TAG, "Fulfillment finished. Rescheduling cloud sync.");
		cloudServiceHandler.removeCallbacks(initCloudSyncRunnable);
		// The field itself is posted here, so its cooldown applies. After a successful fulfillment
		// resetLastSyncTime has already been called, so this sync goes ahead.
		cloudServiceHandler.postDelayed(initCloudSyncRunnable, CLOUD_SYNC_DELAY_MS);

	}

	/**
	 * Opens the join accounts URI when the join accounts process reported no
	 * errors; otherwise shows the most severe error.
	 *
	 * @param errors
	 *            holds possible errors from join accounts
	 * @param joinAccountsUri
	 *            the URI to open
	 */
	protected void joinAccountsFinished(final Set<String> errors, final Uri joinAccountsUri) {
		// errors must not be null here.
		if (errors.isEmpty()) {
			final Uri joinAccountsUriClone = Uri.parse(joinAccountsUri.toString());
			Runnable startIntent = new Runnable() {
				public void run() {
					Intent joinAccounts = new Intent(Intent.ACTION_VIEW);
					joinAccounts.setData(joinAccountsUriClone);
					startActivity(joinAccounts);
				}
			};
			runOnUiThread(startIntent);
		} else {
			// Log all errors and show the most severe one.
			if (errors != null && !errors.isEmpty()) {
				for (String error : errors) {
					Log.e(TAG, "Join Accounts error returned: " + error);
				}
			}

			final String mostSevereError = dlreader.getMostSevereError(errors);
			Runnable displayError = new Runnable() {
				public void run() {
					showErrorBox(dlreader.formatErrorMessage(mostSevereError));
				}
			};
			runOnUiThread(displayError);
		}
	}

	/**
	 * Shows the incorrect password dialog on the UI thread.
	 */
	public void presentIncorrectPassword() {
		Runnable presentIncorrectPassword = new Runnable() {
			public void run() {
				showIncorrectPasswordBox();
			}
		};
		runOnUiThread(presentIncorrectPassword);
	}

	/**
	 * Show a password dialog to the user to ask for a document password
	 */
	public void askUserForPassword() {
		Runnable askForPassword = new Runnable() {
			public void run() {
				showPasswordBox();
			}
		};
		runOnUiThread(askForPassword);
	}

	/**
	 * Handler for onItemClick() from the library views.
	 *
	 * @param bookURI
	 *            SQLite's Uri of the book being selected
	 */
	protected void selectBook(Uri bookURI) {
		String[] projection = { "cloud_status",
				"cloud_download_status",
				"cloud_uuid",
				"cloud_media_url",
				"cloud_user_id",
				"file_name",
				"fulfillment_status",
				"fulfillment_error" };
		currentBookURI = bookURI;
		Cursor cursor = getContentResolver().query(currentBookURI, projection, null, null, null);
		cursor.moveToFirst();

		int cloudStatus = cursor.getInt(cursor.getColumnIndex("cloud_status"));
		if (DLReaderDataCommon.CloudStatus.isOnDevice(cloudStatus)) {
			int fulfillmentStatus = cursor.getInt(cursor.getColumnIndex("fulfillment_status"));

			// Select a book that has already been fulfilled
			if (fulfillmentStatus == DLReaderDataCommon.FulfillmentStatus.NOT_NEEDED) {

				// Only fulfilled books (status 0) are opened. The dialog stays up until
				// loadingFinished dismisses it.
				if (progress == null) {
					progress = new ProgressDialog(this);
					progress.setCancelable(false);
					progress.show();
				}

				String filename = cursor.getString(cursor.getColumnIndex("file_name"));
				final String filepath = DLReaderApplication.getBookPathFromFilename(filename);

				Runnable createBook = new Runnable() {
					public void run() {
						dlreader.currentBook = new RMBook(filepath, Math.min(metrics.xdpi, metrics.ydpi));
					}
				};

				Runnable submitRMSDK = new Runnable() {
					public void run() {
						// The load is submitted only after construction has finished, by waiting
						// on this future.
						Future<?> futureBook = DLReaderApplication.submitRMSDKOperation(createBook);
						try {
							futureBook.get();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}

						Runnable loadBook = new Runnable() {
							public void run() {
								dlreader.currentBook.load(LibraryActivity.this);
								dlreader.pruneInvalidBookmarks(
										currentBookURI
										.getLastPathSegment(),
										dlreader.currentBook);
							}
						};

						DLReaderApplication.submitRMSDKOperation(loadBook);
					}
				};

				// runOnUiThread runs the job at once when called on the UI thread, so the wait
				// above holds that thread until the RMBook exists.
				runOnUiThread(submitRMSDK);
			} else {
				// Show the fulfillment error, if any, for books not fulfilled
				if (DRMProcessorClient.getInstance().isDeviceActivated()) {
					String fulfillmentError = cursor.getString(cursor.getColumnIndex("fulfillment_error"));
					if ((fulfillmentError != null) && (fulfillmentError.length() > 0)) {
						showErrorBox(dlreader.formatErrorMessage(fulfillmentError));

					}
				} else { // not activated
					showActivationBox();
				}
			}
		} else {
			// Download any cloud file that has not been downloaded
			if (DLReaderDataCommon.CloudStatus.isInCloud(cloudStatus)) {
				ContentValues values = new ContentValues();
				int downloadStatus = cursor
						.getInt(cursor
								.getColumnIndex("cloud_download_status"));
				// 0 starts a download, 1 means one is already running, and 2 clears a failed
				// download so the next tap starts it again.
				switch (downloadStatus) {
				case DLReaderDataCommon.CloudDownloadStatus.IN_PROGRESS: {
					// Already downloading
					Log.d(TAG, String.format(
							"Selected cloud book at %s. No operation currently defined.", bookURI));
					break;
				}
				case DLReaderDataCommon.CloudDownloadStatus.NOMINAL: {
					Log.i(TAG, String.format( "Downloading cloud book at %s.", bookURI));
					String uuid = cursor .getString(cursor .getColumnIndex("cloud_uuid"));
					String urlPath = cursor .getString(cursor .getColumnIndex("cloud_media_url"));
					String userUUID = cursor .getString(cursor .getColumnIndex("cloud_user_id"));
					downloadCloudMedia(uuid, urlPath, userUUID);
					break;
				}
				case DLReaderDataCommon.CloudDownloadStatus.ERROR: {
					// Start by just clearing the row's error status
					Log.i(TAG, String.format(
							"Clearing error status for book at %s.", bookURI));
					values.put("cloud_download_status", DLReaderDataCommon.CloudDownloadStatus.NOMINAL);
					getContentResolver().update(bookURI, values, null, null);
					break;
				}
				default: {
					RMLog.w(TAG, String
							.format("Unexpected cloud download status %d",
									downloadStatus));
					break;
				}
				}
			}
		}
		cursor.close();
	}

	/**
	 * Called when loading of the current book has finished. Opens the book in
	 * the reader, or shows the errors that prevented it from loading.
	 */
	public void loadingFinished() {
		Runnable finishLoading = new Runnable() {
			public void run() {
				boolean isActivatingJoinedAccounts = false;
				if (dlreader.currentBook != null) {
					Collection<String> bookStateErrors = dlreader.currentBook.getStateErrorMessages();
					Collection<String> bookProcessErrors = dlreader.currentBook.getProcessErrorMessages();

					final Runnable closeBook = new Runnable() {
						public void run() {
							dlreader.currentBook.close();
							dlreader.currentBook = null;
						}
					};

					// A load counts as successful only with a non-null, empty process error list
					// and a loaded book. State errors are examined only when this test fails.
					if ((bookProcessErrors != null) && (bookProcessErrors.size() == 0) && dlreader.currentBook.isLoaded()) {
						String fileUrl = dlreader.currentBook.getFileUrl();
						String filename = DLReaderApplication.getBookFilenameFromPath(fileUrl);

						// getBookUri returns null unless exactly one record has this file name. In
						// that case the book is closed instead of opened.
						Uri bookUri = getBookUri(fileUrl);
						if (bookUri != null) {
							currentBookURI = bookUri;

							// Set metadata of the current book from an existing
							// loaded RMBook
							ContentValues values = getMetadataFromRMSDK(dlreader.currentBook);
							// values holds only non-empty metadata fields, so fields the book does
							// not provide keep their stored values.
							values.put("file_name", filename);
							try {
								getContentResolver().update(currentBookURI, values, null, null);
							} catch (IllegalArgumentException iae) {
								RMLog.d(TAG, "Caught IllegalArgumentException" + iae.toString());
							} catch (NullPointerException npe) {
								Log.e(TAG, "Caught NullPointerException while updating metadata", npe);
							}

							String[] projection = new String[] { "thumbnail_url" };
							Cursor cursor = getContentResolver().query(currentBookURI, projection, null, null, null);

							if (cursor != null) {
								cursor.moveToFirst();
								String currentThumbnailURL = cursor.getString(
										cursor.getColumnIndex("thumbnail_url"));
								if ((currentThumbnailURL == null) || (currentThumbnailURL.length() == 0)) {
									// Generate a thumbnail for the loaded
									// document
									Runnable generateThumbnail = new Runnable() {
										public void run() {
											createThumbnail(currentBookURI, dlreader.currentBook);
										}
									};

									Future<?> future = DLReaderApplication.submitThumbnailOperation(generateThumbnail);

									// The wait makes sure createThumbnail has finished drawing
									// with dlreader.currentBook before the book is prepared for
									// reading and ReadActivity is started.
									try {
										future.get();
									} catch (InterruptedException e) {
										Log.e(TAG,
												String.format(
														"Error generating thumbnail for %s",
														dlreader.currentBook.getTitle()),
														e);
									} catch (ExecutionException e) {
										Log.e(TAG,
												String.format(
														"Error generating thumbnail for %s",
														dlreader.currentBook.getTitle()),
														e);
									}
								}
							}
							cursor.close();
							dlreader.currentBook.initializePageProgressionDirection();

							// Pause background operations while viewing book
							// (will be resumed in onResume(), e.g. after
							// returning to Library from ReadActivity).
							DLReaderApplication.pauseNonVitalExecutors();

							Intent readIntent = new Intent(LibraryActivity.this, ReadActivity.class);
							readIntent.putExtra("uri", currentBookURI);

							startActivity(readIntent);
						} else {
							String errorMsg;
							if (fileUrl != null) {
								errorMsg = String.format("Could not open book at: %s. URI is null.",
										fileUrl);
							} else {
								errorMsg = "Could not open book. URI is null.";
							}
							Log.e(TAG, errorMsg);
							// The book is closed on the RMSDK executor, like every other RMBook
							// call in this class.
							DLReaderApplication.submitRMSDKOperation(closeBook);
						}
					} else if((bookStateErrors != null) && (bookStateErrors.size() > 0)) {
						Runnable displayStateErrors = new Runnable() {
							public void run() {
								showErrors(bookStateErrors);
							}
						};
						// Check to see if we can attempt joining accounts.
						String mostSevereError = dlreader.getMostSevereError(bookStateErrors);
						// The not-activated error is parsed as at least three space-separated
						// tokens: the error code, the book's user ID and the operator URL. Account
						// joining is tried only with those tokens, an activated device and a
						// network.
						String[] tokens = mostSevereError.split(" ");
						if (tokens[0].equals("E_ADEPT_CORE_USER_NOT_ACTIVATED") && (tokens.length >= 3)
								&& DRMProcessorClient.getInstance().isDeviceActivated()
								&& dlreader.isOnline()) {
							// Need to parse extra details from error message to complete join accounts.
							String bookUserID = tokens[1];
							String operatorURL = tokens[2];
							// This flag keeps the progress dialog up at the end of this runnable.
							// The activation listener or the join accounts flow dismisses it.
							isActivatingJoinedAccounts = true;
							// Don't dismiss progress dialog (either activator or join accounts will do so)
							activateJoinedAccounts(bookUserID, displayStateErrors);
							// Stored for joinAccounts(), which the ACCOUNT_JOIN_ALERT dialog calls
							// when the activation does not cover the book's user.
							lastJoinAccountsInfo = new JoinAccountsInfo(bookUserID, operatorURL);
						} else {
							displayStateErrors.run();
							DLReaderApplication.submitRMSDKOperation(closeBook);
						}
					} else if((bookProcessErrors != null) && (bookProcessErrors.size() > 0)) {
						showErrors(bookProcessErrors);
						DLReaderApplication.submitRMSDKOperation(closeBook);
					} else if (!dlreader.currentBook.isLoaded()) {
						Log.e(TAG, String.format("Failed to load book at %s.\n No error message provided.", dlreader.currentBook.getFileUrl()));
					}
				}
				if (progress != null) {
					if (!isActivatingJoinedAccounts) {
						progress.dismiss();
						progress = null;
					}
				}
			}
		};
		runOnUiThread(finishLoading);
	}

	/**
	 * Activates joined accounts and retries opening the current book if the
	 * book's user was among them; otherwise prompts the user to join accounts.
	 *
	 * @param bookUserID
	 *            user ID the book belongs to
	 * @param displayStateErrors
	 *            runnable that displays the book's state errors
	 */
	protected void activateJoinedAccounts(final String bookUserID, final Runnable displayStateErrors) {
		final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();
		Runnable activateJoinedAccounts = new Runnable() {
			public void run() {
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onActivationFinished(Set<String> errors) {
						// Unregister to prevent multiple calls!
						drmClient.unregisterListener(this);
						// Check whether the book's user ID is now among the
						// activations with credentials.
						List<RMActivationRecord> activations = drmClient.getActivationsWithCredentials();
						boolean userFound = false;
						if (activations != null) {
							for (RMActivationRecord activation : activations) {
								if (activation.getUserID().equals(bookUserID)) {
									userFound = true;
									break;
								}
							}
						}
						for (String error : errors) {
							Log.w(TAG, "Error reported while activating joined accounts: " + error);
						}
						if (userFound) {
							// Retry opening the book.
							RMLog.d(TAG, "Activated joined account for " + bookUserID + "\nRetry opening book...");
							// The retry replaces dlreader.currentBook with a new RMBook for the
							// same file and loads it with this activity, as selectBook does.
							final String bookToOpen = dlreader.currentBook.getFileUrl();
							dlreader.currentBook.close();
							dlreader.currentBook = new RMBook(bookToOpen, Math.min(metrics.xdpi, metrics.ydpi));
							dlreader.currentBook.load(LibraryActivity.this);
							dlreader.pruneInvalidBookmarks(currentBookURI.getLastPathSegment(), dlreader.currentBook);
						} else {
							// Book will not open.
							Log.d(TAG, "Activated joined accounts; did not include: " + bookUserID);
							dlreader.currentBook.close();
							dlreader.currentBook = null;
							Runnable dismissProgressDialog = new Runnable() {
								public void run() {
									if (progress != null) {
										progress.dismiss();
										progress = null;
									}
								}
							};
							// loadingFinished kept the progress dialog open for this case, so it
							// is dismissed here before the prompt appears.
							runOnUiThread(dismissProgressDialog);

							Runnable promptJoinAccounts = new Runnable() {
								public void run() {
									// Prompt user that it is possible to join accounts.
									showDialog(ACCOUNT_JOIN_ALERT);
								}
							};
							runOnUiThread(promptJoinAccounts);
						}
					}
				};
				drmClient.registerListener(drmListener);
				drmClient.activateJoinedAccounts();
			}
		};
		DLReaderApplication.submitRMSDKOperation(activateJoinedAccounts);
	}

	/**
	 * Joins accounts using the last saved join accounts info. A callback is
	 * invoked when the operation has completed execution.
	 *
	 * @see DRMProcessorClientListener#onJoinAccountsFinished
	 */
	protected void joinAccounts() {
		if (lastJoinAccountsInfo == null) {
			RMLog.w(TAG, "WARNING: Could not join accounts; join account info not provided");
		} else {
			if (dlreader.isOnline()) {
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onJoinAccountsFinished(Set<String> errors, Uri joinAccountsUri) {
						// Unregister to prevent multiple calls!
						DRMProcessorClient.getInstance().unregisterListener(this);
						joinAccountsFinished(errors, joinAccountsUri);
					}
				};
				DRMProcessorClient.getInstance().registerListener(drmListener);
				DRMProcessorClient.getInstance().joinAccounts(
						lastJoinAccountsInfo.username,
						lastJoinAccountsInfo.operatorURL,
						"");
			} else {
				showErrorBox(getString(R.string.account_join_error_network));
			}
			// Cleared on both paths, so joining again needs another failed open to store new info.
			lastJoinAccountsInfo = null;
		}
	}

	/**
	 * Parses the result of an account join operation for the presence of a
	 * "success" or "error" XML element. When "success" is found, a success
	 * dialog is shown; when "error" is found, an error box is shown.
	 *
	 * @return TRUE if ACSM represents an account join attempt, FALSE otherwise
	 */
	protected boolean processAccountJoinResult(String filename) {
		boolean result = false;
		boolean isErrorAcsm = false;
		boolean isSuccessAcsm = false;

		if (TextUtils.isEmpty(filename)) {
			Log.w(TAG, "Could not processAccountJoinResult() for null or empty filename.");
			result = false;
		} else {
			FileInputStream acsmStream = null;
			InputStreamReader acsmStreamReader = null;
			try {
				acsmStream = new FileInputStream(filename);
				acsmStreamReader = new InputStreamReader(acsmStream);
				XmlPullParserFactory xppFactory;
				xppFactory = XmlPullParserFactory.newInstance();
				xppFactory.setNamespaceAware(true);
				XmlPullParser parser = xppFactory.newPullParser();
				parser.setInput(acsmStreamReader);
				int eventType = parser.getEventType();

				// Parsing stops at the first success or error element at any depth. An ACSM
				// without either element returns false.
				while ((eventType != XmlPullParser.END_DOCUMENT) && !result) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String elementName = parser.getName();
						if (elementName.equalsIgnoreCase("success")) {
							result = true;
							isSuccessAcsm = true;
						} else if (elementName.equalsIgnoreCase("error")) {
							result = true;
							isErrorAcsm = true;
						}
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG,
						"Could not processAccountJoinResult(); file not found: "
								+ filename, e);
				// A file that cannot be read or parsed counts as no join result, so processIntent
				// does not delete it.
				result = false;
			} catch (XmlPullParserException e) {
				Log.w(TAG,
						"Could not processAccountJoinResult(); XML parser error: "
								+ filename, e);
				result = false;
			} catch (IOException e) {
				Log.w(TAG,
						"Could not processAccountJoinResult(); IO error: "
								+ filename, e);
				result = false;
			} finally {
				if (acsmStream != null) {
					try {
						acsmStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (acsmStreamReader != null) {
					try {
						acsmStreamReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if (result) {
				if (isSuccessAcsm) {
					showDialog(ACCOUNT_JOIN_SUCCESS);
				} else if (isErrorAcsm) {
					// Launch the standard Join Accounts Error dialog.
					showErrorBox(getString(R.string.account_join_error));
				}
			}
		}
		return result;
	}

	/**
	 * Logs all errors and shows the most severe one to the user.
	 *
	 * @param errors
	 *            the error messages
	 */
	public void showErrors(Collection<String> errors) {
		String maxSeverityMessage = dlreader.getMostSevereError(errors);
		for (String error : errors) {
			// Every message except the most severe is logged, and the most severe one is shown.
			if (error.compareTo(maxSeverityMessage) != 0) {
				RMLog.w(TAG, "Document error: " + error);
			}
		}
		if (maxSeverityMessage != null) {
			showErrorBox(dlreader.formatErrorMessage(maxSeverityMessage));
		}
	}

	/**
	 * Creates the dialog depending on if it is error, password, properties,
	 * password incorrect dialog, or a two option dialog.
	 *
	 * @param id
	 *            the type of dialog being shown for the user to make a
	 *            selection accordingly
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog creates each dialog once per id and reuses it. Anything that changes between
		// showings is set in onPrepareDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The general error dialog is set up before the switch.
		if (id == ONE_BUTTON_ALERT) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.general_error));
			builder.setMessage(lastErrorMessage);
		}
		switch (id) {
		case TWO_BUTTON_ALERT:
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(getString(R.string.general_error));
			builder.setTitle(R.string.activate);
			builder.setMessage(R.string.activation_prompt);

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.activate,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(LibraryActivity.this,
							AccountActivity.class);
					startActivity(intent);
				}
			});
			break;

		case PASSWORD_ALERT:

			// Use layout inflater to construct a custom dialog
			LayoutInflater inflater = getLayoutInflater();
			final View passwordLayout = inflater.inflate(
					R.layout.bookpassword, null);

			builder.setCancelable(true);

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the password prompt still runs loadingFinished, so the open
					// attempt is wrapped up with whatever errors it has.
					loadingFinished();
				}
			});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					loadingFinished();
				}
			});

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// Get the user's password attempt
					// from the text field within the dialog

					final String password = ((EditText) passwordLayout
							.findViewById(R.id.book_edittext_password))
							.getText()
							.toString();

					// Reset the Edit Text
					((EditText) passwordLayout
							.findViewById(R.id.book_edittext_password))
							.setText("");

					// The password is set on the RMSDK executor. The field is cleared first
					// because this dialog is reused.
					Runnable setPassword = new Runnable() {
						public void run() {
							dlreader.currentBook
							.setPassword(password);
						}
					};

					DLReaderApplication
					.submitRMSDKOperation(setPassword);

					dialog.dismiss();
				}
			});

			builder.setView(passwordLayout);
			break;

		case METADATA_DIALOG:
			// Use layout inflater to construct a custom dialog
			inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.bookpropertiesview, null);

			setLabelInView(layout, R.id.library_label_author);
			setLabelInView(layout, R.id.library_label_fileurl);
			setLabelInView(layout, R.id.library_label_lastread);
			setLabelInView(layout, R.id.library_label_publisher);
			setLabelInView(layout, R.id.library_label_language);
			setLabelInView(layout, R.id.library_label_description);
			setLabelInView(layout, R.id.library_label_format);
			// The fields start empty, and onPrepareDialog fills them for each book.
			setTextFieldInView(layout, R.id.library_book_title, "");
			setTextFieldInView(layout, R.id.library_book_author, "");
			setTextFieldInView(layout, R.id.library_book_fileurl, "");
			setTextFieldInView(layout, R.id.library_book_lastread, "");
			setTextFieldInView(layout, R.id.library_book_publisher, "");
			setTextFieldInView(layout, R.id.library_book_language, "");
			setTextFieldInView(layout, R.id.library_book_description, "");
			setTextFieldInView(layout, R.id.library_book_format, "");

			builder.setCancelable(true);
			builder.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.cancel();
				}
			});

			builder.setView(layout);
			break;
		case INCORRECT_PASSWORD_ALERT:
			builder.setCancelable(true);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.general_error));
			builder.setMessage(getString(R.string.incorrect_password_error));

			// if back button is used, call loadingFinished
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					loadingFinished();
				}
			});

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					// Acknowledging the error asks for the password again.
					askUserForPassword();
				}
			});
			break;

			// Prompt user to join accounts.
		case ACCOUNT_JOIN_ALERT: {
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(getString(R.string.join_accounts));
			builder.setMessage(R.string.account_join_prompt);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.join_accounts,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					joinAccounts();
				}
			});
			break;
		}
		case ACCOUNT_JOIN_SUCCESS: {
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(getString(R.string.join_accounts));
			builder.setMessage(R.string.account_join_success);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		}
		default:
			builder.setTitle(getString(R.string.general_error));
			builder.setMessage(lastErrorMessage);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		}

		return builder.create();
	}

	/**
	 * Updates a dialog's contents before it is shown.
	 *
	 * @param id
	 *            the type of dialog being shown
	 * @param dialog
	 *            the dialog being shown
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// errors
		case ONE_BUTTON_ALERT:
			((AlertDialog) dialog).setMessage(lastErrorMessage);
			break;
		case PASSWORD_ALERT:
			break;

			// metadata
		case METADATA_DIALOG:
			setTextFieldInDialog(dialog, R.id.library_book_title,
					lastRequestedMetadata
					.getAsString("dc_title"));
			// date_last_read holds milliseconds since the epoch. setTextFieldInDialog turns a
			// non-empty value into a date and time.
			setTextFieldInDialog(dialog, R.id.library_book_lastread,
					lastRequestedMetadata
					.getAsString("date_last_read"));

			setTextFieldInDialog(dialog, R.id.library_book_fileurl,
					lastRequestedMetadata
					.getAsString("file_name"));
			String format = lastRequestedMetadata
					.getAsString("dc_format");
			if (RMBook.RMMimeTypes.EPUB.toString().equals(format)) {
				setTextFieldInDialog(dialog, R.id.library_book_format,
						"ePUB");
			} else if (RMBook.RMMimeTypes.PDF.toString().equals(format)) {
				setTextFieldInDialog(dialog, R.id.library_book_format,
						"PDF");
			} else if (RMBook.RMMimeTypes.ACSM.toString().equals(format)) {
				setTextFieldInDialog(dialog, R.id.library_book_format, "ACSM");
			}

			if (lastRequestedMetadata
					.containsKey("dc_creator")) {
				setTextFieldInDialog(dialog, R.id.library_book_author,
						lastRequestedMetadata
						.getAsString("dc_creator"));
			}
			if (lastRequestedMetadata
					.containsKey("dc_publisher")) {
				setTextFieldInDialog(dialog, R.id.library_book_publisher,
						lastRequestedMetadata
						.getAsString("dc_publisher"));
			}
			if (lastRequestedMetadata
					.containsKey("dc_language")) {
				String lang = lastRequestedMetadata
						.getAsString("dc_language");
				if (lang != null) {
					// A language code such as "fr" is shown by its display name in the device's
					// language.
					Locale loc = new Locale(lang);
					setTextFieldInDialog(dialog, R.id.library_book_language, loc.getDisplayName());
				} else {
					setTextFieldInDialog(dialog, R.id.library_book_language,
							"");
				}
			}
			if (lastRequestedMetadata
					.containsKey("dc_description")) {
				setTextFieldInDialog(dialog, R.id.library_book_description,
						lastRequestedMetadata
						.getAsString("dc_description"));
			}
			break;

		case TWO_BUTTON_ALERT:
			((AlertDialog) dialog).setTitle(getString(R.string.activate));
			((AlertDialog) dialog).setMessage(getString(R.string.activation_prompt));
			break;

		case INCORRECT_PASSWORD_ALERT:
		case ACCOUNT_JOIN_ALERT:
		case ACCOUNT_JOIN_SUCCESS:
			break;

			// OTHER
		default:
			((AlertDialog) dialog).setMessage(lastErrorMessage);
			break;
		}
	}

	/**
	 * Creates a dialog to alert the user about an incorrect password and ask
	 * for a new password
	 */
	private void showIncorrectPasswordBox() {
		showDialog(INCORRECT_PASSWORD_ALERT);
	}

	/**
	 * Create a dialog to display errors and other messages to the user.
	 *
	 * @param errorMessage
	 *            The message that should be displayed in a dialog box
	 */
	private void showErrorBox(String errorMessage) {
		if (errorMessage != null) {
			lastErrorMessage = errorMessage;
			showDialog(ONE_BUTTON_ALERT);
		}
	}

	/**
	 * Show the dialog prompting the user to activate the device.
	 */
	private void showActivationBox() {
		showDialog(TWO_BUTTON_ALERT);
	}

	/**
	 * Creates a dialog to ask the user for a new password
	 */
	private void showPasswordBox() {
		showDialog(PASSWORD_ALERT);
	}

	/**
	 * Formats the label with the given id in the layout.
	 *
	 * @param layout
	 *            the view containing the label
	 * @param id
	 *            the id of the label
	 */
	private void setLabelInView(View layout, int id) {
		TextView labelField = (TextView) layout.findViewById(id);
		// The cast requires the label's text to be stored as a Spannable.
		formatLabel((Spannable) labelField.getText(), id);
	}

	/**
	 * This method sets the properties in a view by giving it a string format.
	 *
	 * @param layout
	 *            the location of the view of the text property to be set
	 * @param id
	 *            the location in the system of the view to modify
	 * @param txt
	 *            the of the text property to modify
	 */
	private void setTextFieldInView(View layout, int id, String txt) {
		TextView field = (TextView) layout.findViewById(id);
		field.setText(txt);
		if ((id == R.id.library_book_title) && (txt.length() > 0)) {
			formatLabel((Spannable) field.getText(), id);
		} else if ((id == R.id.library_book_lastread) && (txt.length() > 0)) {
			// txt must be a number of milliseconds since the epoch.
			Date dateLastRead = new Date(Long.valueOf(txt).longValue());
			field.setText(DateFormat.getDateTimeInstance().format(dateLastRead));
		}
	}

	/**
	 * Sets the text of the field with the given id in the dialog.
	 *
	 * @param dialog
	 *            the dialog where the change will take place
	 * @param id
	 *            the id to the value that would be modified
	 * @param txt
	 *            the value of the that would be modified
	 */
	private void setTextFieldInDialog(Dialog dialog, int id, String txt) {
		TextView field = (TextView) dialog.findViewById(id);
		field.setText(txt);
		if ((id == R.id.library_book_title) && (txt.length() > 0)) {
			formatLabel((Spannable) field.getText(), id);
		} else if ((id == R.id.library_book_lastread) && (txt.length() > 0)) {
			Date dateLastRead = new Date(Long.valueOf(txt).longValue());
			field.setText(DateFormat.getDateTimeInstance().format(dateLastRead));
		}
	}

	/**
	 * Makes the text bold; the book title is also enlarged and centered.
	 */
	private void formatLabel(Spannable str, int id) {
		str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if ((id == R.id.library_book_title) && (str.length() > 0)) {
			// Set title a bit larger than default.
			str.setSpan(new RelativeSizeSpan(1.3f), 0, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

	}

	/**
	 * Crops off white borders from the sides of the supplied Bitmap. The
	 * Bitmap is returned unchanged if more than 75% of its pixels are white.
	 *
	 * @param bmp
	 *            the bitmap to crop
	 * @return the cropped bitmap, or the original one
	 */
	private Bitmap cropBorderFromBitmap(Bitmap bmp) {

		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// The pixels are row-major, so index i lies in row i / width and column i % width. Every
		// margin scan below relies on that layout.
		int[] pixels = new int[height * width];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		int topTransparentRows = 0;
		int bottomTransparentRows = 0;
		int leftTransparentColumns = 0;
		int rightTransparentColumns = 0;
		int COLOR_TO_DELETE = Color.WHITE;

		// Find the first non-white pixel.
		int length = pixels.length;
		// Stops at the first non-white pixel in reading order. Until the division further down,
		// topTransparentRows holds that pixel's index rather than a row count. If every pixel is
		// white, the loop never breaks and the value stays 0.
		for (int i = 0; i < length; i++) {
			if (pixels[i] != COLOR_TO_DELETE) {
				RMLog.v(TAG,
						"Cropping the bitmap--First non-white pixel: "
								+ pixels[i]);
				topTransparentRows = i;
				break;
			}
		}
		// Count all white pixels.
		bottomTransparentRows = topTransparentRows;
		// Here bottomTransparentRows is only a white-pixel counter. It takes the leading white
		// pixels and adds every white pixel after the first non-white one, which gives the total
		// white pixels in the bitmap. It gets its row meaning only after the threshold test.
		int bottomMarginStep = topTransparentRows + 1;
		for (int i = bottomMarginStep; i < length; i++) {
			if (pixels[i] == COLOR_TO_DELETE) {
				bottomTransparentRows++;
			}
		}

		// Nothing to crop if the image is mostly white.
		if (((double) bottomTransparentRows / length) > THUMBNAIL_CLIP_THRESHOLD) {
			// Example: 10,000 pixels with 8,000 white gives 0.8, which is above 0.75, so the
			// bitmap comes back uncropped. An all-white bitmap of five or more pixels also ends
			// here, because its count is length - 1.
			return bmp;
		}

		// Scans backwards for the last non-white pixel. The value length - i counts from that
		// pixel to the end, the pixel itself included. Example: 10,000 pixels with the last
		// non-white pixel at index 9,875 gives 125.
		for (int i = length - 1; i >= 0; i--) {
			if (pixels[i] != COLOR_TO_DELETE) {
				RMLog.v(TAG,
						"Cropping the bitmap--Last non-white pixel: "
								+ pixels[i]);
				bottomTransparentRows = length - i;
				break;
			}
		}

		// Derive the margins from the first and last non-white pixels.

		leftTransparentColumns = topTransparentRows % width;
		rightTransparentColumns = bottomTransparentRows % width;

		// The remainders above are the starting column counts and these quotients are the row
		// counts. With width 100, a first non-white index of 1,234 gives 34 left columns and 12
		// top rows. A trailing count of 125 gives 25 right columns and 1 bottom row.
		topTransparentRows /= width;
		bottomTransparentRows /= width;

		// Each kept row can only lower the left count, down to the length of that row's leading
		// white run. The final value is therefore the white margin shared by every kept row, and
		// the start value is its upper bound.
		for (int i = topTransparentRows; i < (height - bottomTransparentRows); i++) {
			int j = 0;
			int index;
			while (j < leftTransparentColumns) {
				index = (i * width) + j;
				if (pixels[index] != COLOR_TO_DELETE) {
					break;
				} else {
					j++;
					continue;
				}
			}
			leftTransparentColumns = Math.min(leftTransparentColumns, j);
		}

		// Right margin, narrowed row by row in the same way as the left one.
		for (int i = topTransparentRows; i < (height - bottomTransparentRows); i++) {
			int j = 0;
			int index;
			while (j < rightTransparentColumns) {
				// This is the j-th pixel from the right end of row i. With width 100, row 3 and j
				// = 0, it is index 399.
				index = (((i + 1) * width) - j) - 1;
				if (pixels[index] != COLOR_TO_DELETE) {
					break;
				} else {
					j++;
					continue;
				}
			}
			rightTransparentColumns = Math.min(rightTransparentColumns, j);
		}
		// Example: a 100 x 100 bitmap whose counts stay at 34 left, 25 right, 12 top and 1 bottom
		// gives a 41 x 87 crop starting at (34, 12).
		width = width - leftTransparentColumns - rightTransparentColumns;
		height = height - topTransparentRows - bottomTransparentRows;

		// Create cropped bitmap from original.
		bmp = Bitmap.createBitmap(bmp, leftTransparentColumns,
				topTransparentRows, width, height);
		return bmp;
	}

	/**
	 * Renders the current page of the book, scales it to fit 180x260 and
	 * saves it as a PNG thumbnail, then stores its path in the book's row.
	 * Does nothing if the row already has a thumbnail.
	 *
	 * @param row
	 *            the Uri of the row containing the thumbnail url data
	 * @param book
	 *            the loaded book
	 */
	private void createThumbnail(Uri row, RMBook book) {

		// Determine whether a thumbnail needs to be created; return immediately
		// if one is found.
		String[] projection = new String[] { "thumbnail_url" };
		// Any non-null thumbnail_url, including an empty string, means the row already has a
		// thumbnail, and the method returns without drawing.
		Cursor cursor = getContentResolver().query(row, projection, null,
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			String currentThumbnailURL = cursor.getString(cursor
					.getColumnIndex("thumbnail_url"));
			if (currentThumbnailURL != null) {
				// Don't touch a known thumbnail.
				cursor.close();
				return;
			}
			cursor.close();
		}

		// Setup filepath
		StorageUtil storage = new StorageUtil();
		// Every render gets a new random name ending in .png. When the thumbnail version changes,
		// disposeThumbnails removes the rows whose path matches that extension.
		String tFileName = storage.getThumbnailsFolder() + "/"
				+ UUID.randomUUID().toString() + ".png";
		File thumbFile = new File(tFileName);

		// Drawing needs writable storage and a renderer. If either is absent, no file is written
		// and the update below carries no thumbnail_url.
		if (storage.isWritable() && book.createRenderer()) {
			// Determine bitmap size.
			RMSurface thumbsSurface = null;
			boolean isEpub = book.getFileUrl().toLowerCase().endsWith(".epub");
			double renderAspectRatio;
			// EPUBs are drawn at 180 / 260 ≈ 0.6923, the aspect of the thumbnail target below.
			// PDFs use the width / height of getNaturalSize() instead.
			if (isEpub) {
				// EPUBs are rendered with the thumbnail's aspect ratio.
				renderAspectRatio = 0.6923076923076923;
			} else {
				RectF naturalSize = book.getNaturalSize();
				renderAspectRatio = naturalSize.width() / naturalSize.height();
			}
			int renderDataWidth;
			int renderDataHeight;
			DisplayMetrics dm = getResources().getDisplayMetrics();

			// Render in portrait orientation.
			renderDataWidth = Math.min(dm.widthPixels, dm.heightPixels);
			// Width takes the shorter screen side and height the longer one, so the page is drawn
			// in portrait whatever the current orientation.
			renderDataHeight = Math.max(dm.widthPixels, dm.heightPixels);
			double displayAspectRatio = (double) renderDataWidth
					/ renderDataHeight;
			// One side is shrunk to match the page aspect. Example: a 1080 x 1920 screen (0.5625)
			// and a 612 x 792 PDF page (0.7727). Since 0.5625 < 0.7727, height becomes (int) (1080
			// / 0.7727) = 1397 and the render is 1080 x 1397.
			if (displayAspectRatio > renderAspectRatio) {
				renderDataWidth = (int) (renderDataHeight * renderAspectRatio);
			} else if (displayAspectRatio < renderAspectRatio) {
				renderDataHeight = (int) (renderDataWidth / renderAspectRatio);
			}
			// This is the largest allocation in the method: 1080 x 1397 at four bytes per pixel is
			// about 6 MB. It is recycled as soon as the scaled copy exists.
			Bitmap renderBitmap = Bitmap.createBitmap(renderDataWidth,
					renderDataHeight, Bitmap.Config.ARGB_8888);

			// Render document into Bitmap.
			try {
				thumbsSurface = new RMSurface(renderBitmap);
			} catch (IOException e) {
				RMLog.d(TAG, "CAUGHT IOEXCEPTION" + e.toString());
			}
			// Page numbers are switched off only for this draw, so the thumbnail carries none.
			// They are switched back on right after.
			book.setPageNumberDisplay(false);
			book.draw(thumbsSurface);
			book.setPageNumberDisplay(true);
			// Only EPUB renders are cropped. The size is read again because the crop can change
			// it.
			if (isEpub) {
				renderBitmap = cropBorderFromBitmap(renderBitmap);
				renderDataWidth = renderBitmap.getWidth();
				renderDataHeight = renderBitmap.getHeight();
			}

			// Set the thumbnail target size.
			final int THUMBNAIL_TARGET_WIDTH = 180;
			final int THUMBNAIL_TARGET_HEIGHT = 260;
			double ratioX = (double) THUMBNAIL_TARGET_WIDTH / renderDataWidth;
			double ratioY = (double) THUMBNAIL_TARGET_HEIGHT / renderDataHeight;
			int thumbnailWidth = THUMBNAIL_TARGET_WIDTH;
			int thumbnailHeight = THUMBNAIL_TARGET_HEIGHT;

			// The smaller ratio decides, so the result fits inside 180 x 260. Continuing the
			// example: ratioX = 180 / 1080 = 0.1667 and ratioY = 260 / 1397 = 0.1861. Width
			// decides, so height becomes (int) (1397 * 0.1667) = 232 and the thumbnail is 180 x
			// 232.
			if (ratioX >= ratioY) { // height determines scale factor
				thumbnailWidth = (int) (renderDataWidth * ratioY);
			} else { // width determines scale factor
				thumbnailHeight = (int) (renderDataHeight * ratioX);
			}

			// Scale Bitmap to thumbnail size.
			Bitmap thumbBitmap = Bitmap.createScaledBitmap(renderBitmap,
					thumbnailWidth, thumbnailHeight, true);

			// Release the original, full-size Bitmap.
			renderBitmap.recycle();

			// Dither, antialias, and save to file.
			try {
				// PNG compression is lossless, so the quality value of 100 has no effect.
				FileOutputStream outStream = new FileOutputStream(thumbFile);
				Canvas canvas = new Canvas(thumbBitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setFilterBitmap(true);
				Matrix m = canvas.getMatrix();
				// The bitmap is drawn onto a canvas over itself, with antialiasing, dithering and
				// filtering, before it is written.
				canvas.drawBitmap(thumbBitmap, m, paint);
				thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
				outStream.close();
			} catch (IOException e) {
				RMLog.d(TAG, "CAUGHT IOEXCEPTION" + e.toString());
			}

			// Cleanup thumbnail bitmap.
			thumbBitmap.recycle();
		}

		// Insert into database
		ContentValues values = new ContentValues();
		// The path is stored only if the file now exists. Otherwise the update carries no
		// thumbnail_url and the row stays without one.
		if (thumbFile.exists()) {
			values.put("thumbnail_url", tFileName);
		}

		try {
			dlreader.updateDatabaseRecord(row, values, null, null);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	/**
	 * AsyncTask for downloading a thumbnail image to the device.
	 *
	 * Arguments: the Uri of the book's row and the thumbnail URL. The result
	 * tells whether the thumbnail was downloaded.
	 */
	public class DownloadThumbnailTask extends AsyncTask<Object, Void, Boolean>{

		Uri mTableRow;
		String mThumbnailLocation = "";

		@Override
		protected Boolean doInBackground(Object... args) {
			boolean retval = false;
			StorageUtil storage = new StorageUtil();
			// Download only if there is a row and a URL, the storage is
			// writable and the device is online
			if (args[0] != null) {
				// args[0] is the row Uri and args[1] is the URL string.
				String thumbnailURL = (String)args[1];
				if ( thumbnailURL != null && thumbnailURL.length() != 0) {
					if (storage.isWritable() && dlreader.isOnline()) {
						// mTableRow is set only when a download is attempted. Otherwise
						// onPostExecute updates nothing.
						mTableRow = (Uri) args[0];
						InputStream input = null;
						try {
							// create a url from the string
							URL url = new URL((String) args[1]);

							URLConnection conn = url.openConnection();

							// gets the url path
							String fileNewName = url.getPath();

							// name the file with a new UUID, keeping the
							// extension
							int dot = fileNewName.lastIndexOf(".");
							String extension = (dot < 0) ? "" : fileNewName.substring(dot);
							// The extension comes from the URL path, so a path ending in
							// /covers/123.jpg keeps .jpg, and a path without a dot gives none.
							fileNewName = storage.getThumbnailsFolder() + "/"
									+ UUID.randomUUID().toString() + extension;

							input = conn.getInputStream();

							// Only download thumbnails smaller than the limit.
							int fileSize = conn.getContentLength();
							// A download whose reported length is A_MEGABYTE bytes or more is
							// skipped.
							if (fileSize < A_MEGABYTE) {
								DLReaderApplication.downloadFileFromStream(fileNewName,
										input);

								File thumbnail = new File(fileNewName);
								if (thumbnail.exists()) {
									mThumbnailLocation = fileNewName;
									retval = true;
								}
							}
						} catch (MalformedURLException mue) {
							mue.printStackTrace();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						} catch (OutOfMemoryError oome) {
							oome.printStackTrace();
						} finally {
							if (input != null) {
								try {
									input.close();
								} catch (IOException ioe) {
									ioe.printStackTrace();
								}
							}
						}
					}
				}
			}
			return retval;
		}

		/**
		 * Stores the thumbnail location (or an empty string) in the book's row.
		 */
		@Override
		protected void onPostExecute(Boolean gotThumbnail){
			ContentValues values = new ContentValues();
			// An empty string is written on failure. createThumbnail treats any non-null value as
			// present, so it leaves such a row alone.
			if (gotThumbnail) {
				values.put("thumbnail_url", mThumbnailLocation);
			} else {
				values.put("thumbnail_url", "");
			}
			if (mTableRow != null) {
				try {
					dlreader.updateDatabaseRecord(mTableRow, values, null, null);
				} catch (NullPointerException npe) {
					npe.printStackTrace();
				}
			}
		}
	}


	@Override
	public void onPrivacyPolicyFragmentDismissed(boolean accepted) {
		if (accepted) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment privacyFragment = fm.findFragmentByTag(PRIVACY_FRAGMENT);
			fm.beginTransaction().remove(privacyFragment).commit();
			// The cached intent is replayed here. processIntent treats a null intent as no intent.
			processIntent(pendingIntent);
		} else {
			// Close the App.
			finish();
		}

	}

	/**
	 * Passes finished fulfillments to fulfillmentFinished() and then
	 * unregisters itself.
	 */
	private class FulfillmentListener extends DRMProcessorClientAdapter {
		@Override
		public void onFulfillmentFinished(Set<String> errors, Uri fulfilledFileUri) {
			fulfillmentFinished(errors, fulfilledFileUri);
			DRMProcessorClient drmProcessor = DRMProcessorClient.getInstance();
			// The listener unregisters after handling, so each listener serves one fulfillment.
			drmProcessor.unregisterListener(this);
		}
	}

	/**
	 *
	 * Receives broadcasts from the CloudService: token results, book list
	 * results, and media upload and download results.
	 *
	 */
	private class CloudServiceReceiver extends BroadcastReceiver {
		/**
		 * Keyed by user ID. Only one pending operation is kept per user, so a second registration
		 * before the token arrives replaces the first.
		 */
		private HashMap<String, RestrictedCloudOperation> followUpOperations = new HashMap<String, RestrictedCloudOperation>();

		public void registerFollowUpOperation(String userUUID,
				RestrictedCloudOperation operation) {
			followUpOperations.put(userUUID, operation);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The extra gets the same prefix the download and upload methods apply before they
			// register follow-ups and read tokens.
			String userUUID = intent.getStringExtra("UserUUID");
			if (userUUID != null) {
				userUUID = CloudService.addPrefix(userUUID, CloudService.PREFIX_URN_UUID);
			}

			if ("com.peldevo.cloud.ActionRequestTokenFinished".equals(action)) {
				// The request token is only the first step. The access token request follows, and
				// its broadcast below starts the cached operation.
				acquireAccessToken(userUUID);
			} else if ("com.peldevo.cloud.ActionAccessTokenFinished".equals(action)) {
				// Perform any cached operations
				RestrictedCloudOperation followUpAction = followUpOperations.get(userUUID);
				if (followUpAction != null) {
					AccessToken token = AccessTokenStore.getToken(LibraryActivity.this, userUUID);
					if (token != null) {
						RMLog.d(TAG, String.format("Starting follow-up operation for %s", userUUID));
						// The operation leaves the map only once a token is found. Without a token
						// it stays for a later broadcast.
						followUpOperations.remove(userUUID);
						followUpAction.setStoprAccessToken(token);
						Intent followUpIntent = new Intent(LibraryActivity.this, CloudService.class);
						bindService(followUpIntent, followUpAction, Context.BIND_AUTO_CREATE);
					}
				}
			} else if ("com.peldevo.cloud.ActionAccessTokenError".equals(action)) {
				RMLog.w(TAG, String.format("Error acquiring access token for %s", userUUID));
			} else if ("com.peldevo.cloud.ActionListBooksFinished".equals(action)) {
				String time = android.text.format.DateFormat.getTimeFormat(
						LibraryActivity.this).format(new Date());
				String success = String.format(
						getString(R.string.cloud_synced_at), time);
				Toast.makeText(LibraryActivity.this, success,
						Toast.LENGTH_SHORT).show();

				// Once the cloud sync has finished restart the media and
				// thumbnail loaders.
				getSupportLoaderManager().restartLoader(MEDIA_CURSOR_LOADER, null, LibraryActivity.this);
				getSupportLoaderManager().restartLoader(THUMBNAIL_CURSOR_LOADER, null, LibraryActivity.this);
			} else if ("com.peldevo.cloud.ActionListBooksError"
					.equals(action)) {
				String error = getString(R.string.cloud_sync_failed);
				Toast.makeText(LibraryActivity.this, error, Toast.LENGTH_SHORT)
				.show();
			} else if ("com.peldevo.cloud.ActionPutBookMediaFinished"
					.equals(action)) {
				String contentKey = intent
						.getStringExtra("ContentKey");
				ContentValues values = new ContentValues();
				values.put("cloud_has_media", 1);
				String where = String.format("%s=?",
						"cloud_uuid");
				String[] selectionArgs = { contentKey };
				ContentResolver resolver = getContentResolver();
				// Setting cloud_has_media to 1 takes the row out of the media loader's selection,
				// so the upload is not repeated.
				int updated = resolver.update(DLReaderDataCommon.Books.CONTENT_URI, values, where,
						selectionArgs);
				if (updated > 0) {
					RMLog.i(TAG, String.format(
							"Media successfully uploaded to the cloud for %s",
							contentKey));
				}
			} else if ("com.peldevo.cloud.ActionPutBookFinished"
					.equals(action)) {
				// A new book was uploaded to the cloud; refresh the media
				// cursor loader.
				getSupportLoaderManager().restartLoader(MEDIA_CURSOR_LOADER, null, LibraryActivity.this);
			} else if ("com.peldevo.cloud.ActionGetBookMediaError"
					.equals(action)) {
				String contentKey = intent.getStringExtra("ContentKey");
				ContentValues values = new ContentValues();
				// Status 2 shows the download error indicator on cloud-only rows. Selecting the
				// book resets it to 0, and the next selection starts the download again.
				values.put("cloud_download_status", DLReaderDataCommon.CloudDownloadStatus.ERROR);
				String where = String.format("%s=?",
						"cloud_uuid");
				String[] selectionArgs = { contentKey };
				ContentResolver resolver = getContentResolver();
				int updated = resolver.update(DLReaderDataCommon.Books.CONTENT_URI,
						values, where, selectionArgs);
				if (updated > 0) {
					RMLog.i(TAG,
							String.format(
									"Media download failed for %s -- updated status to download error.",
									contentKey));
				}
			}
		}// end of onReceive()
	}

	/**
	 *
	 * Binds the cursor columns to the views of the list view.
	 *
	 */
	private class ListViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Returning true means the binder set the view. False lets SimpleCursorAdapter bind
			// the column itself.
			if (cursor != null) {
				switch (view.getId()) {
				case R.id.library_book_title: {
					TextView tv = (TextView) view;
					tv.setText(cursor.getString(columnIndex));

					return true;
				}
				// The author text shows the fulfillment error or pending
				// state for books that are not fulfilled, and the download
				// state for cloud books.
				case R.id.library_book_author: {
					TextView tv = (TextView) view;
					int cloudStatus = cursor.getInt(cursor.getColumnIndex("cloud_status"));
					if (DLReaderDataCommon.CloudStatus.isOnDevice(cloudStatus)) {
						boolean isDeviceActivated = DRMProcessorClient.getInstance().isDeviceActivated();
						int fulfillmentStatus = cursor .getInt(cursor.getColumnIndex("fulfillment_status"));
						// The pending or error text replaces the author only on an activated
						// device. Otherwise the author is shown, even for unfulfilled books.
						if (isDeviceActivated && (fulfillmentStatus != DLReaderDataCommon.FulfillmentStatus.NOT_NEEDED)) {
							if (!TextUtils.isEmpty(cursor
									.getString(cursor
											.getColumnIndex("fulfillment_error")))) {
								// the fulfillment error is displayed if
								// any occurred.
								String fulfillmentError = cursor
										.getString(cursor
												.getColumnIndex("fulfillment_error"));
								fulfillmentError = dlreader
										.formatErrorMessage(fulfillmentError);
								tv.setText(fulfillmentError);
							} else {
								String pending = getString(R.string.pending);
								tv.setText(pending);
							}
						} else {
							tv.setText(cursor.getString(columnIndex));
						}
					} else if (DLReaderDataCommon.CloudStatus.isInCloud(cloudStatus)) {
						int downloadStatus = cursor.getInt(cursor
								.getColumnIndex("cloud_download_status"));
						if (downloadStatus == DLReaderDataCommon.CloudDownloadStatus.IN_PROGRESS) {
							tv.setText(getString(R.string.downloading));
						} else {
							tv.setText(cursor.getString(columnIndex));
						}
					}
					return true;
				} // end of case for author textview
				// This method generates a thumbnail in case one isn't
				// found.
				case R.id.library_thumbnail: {
					Resources res = dlreader.getResources();
					Bitmap defaultThumbnail = BitmapFactory.decodeResource(res, R.drawable.book);
					String thumbnailFileUrl = cursor.getString(columnIndex);

					Bitmap thumbnail = getLibraryThumbnail(thumbnailFileUrl, defaultThumbnail);

					// If a local file and default thumbnail returned then
					// generate a new
					// thumbnail
					int cloudStatus = cursor
							.getInt(cursor
									.getColumnIndex("cloud_status"));
					// getLibraryThumbnail returns defaultThumbnail itself when no file was loaded,
					// so this comparison detects the fallback.
					if (thumbnail.equals(defaultThumbnail)
							&& DLReaderDataCommon.CloudStatus
							.isOnDevice(cloudStatus)) {
						final String bookFileUrl = DLReaderApplication
								.getBookPathFromFilename(cursor
										.getString(cursor
												.getColumnIndex("file_name")));
						final Uri bookURI = ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI,
										cursor.getLong(cursor
												.getColumnIndex("_id")));

						// Don't block library view waiting for the thumbnail
						// to
						// be generated. Generate the thumbnail in a background
						// thread
						generateThumbnailInBackground(bookFileUrl,bookURI);
					}
					ImageView iv = (ImageView) view;
					iv.setImageBitmap(thumbnail);
					return true;
				} // end of case for the thumbnail image view

				// Set the textview of the cloud available label.
				case R.id.library_cloud_available_stub:
				case R.id.library_cloud_available: {
					int cloudStatus = cursor
							.getInt(columnIndex);
					int downloadStatus = cursor
							.getInt(cursor
									.getColumnIndex("cloud_download_status"));
					// The cloud label shows only for cloud-only books with no download running or
					// failed.
					if ((cloudStatus == DLReaderDataCommon.CloudStatus.CLOUD)
							&& (downloadStatus == DLReaderDataCommon.CloudDownloadStatus.NOMINAL)) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					return true;
				}
				// Set visibility for spinning circle image view when
				// fulfillment is in progress.
				case R.id.library_fulfillment_progress_stub:
				case R.id.library_fulfillment_progress: {
					if (cursor.isNull(columnIndex)) {
						view.setVisibility(View.GONE);
					} else {
						int fulfillmentStatus = cursor
								.getInt(columnIndex);
						if (fulfillmentStatus == DLReaderDataCommon.FulfillmentStatus.IN_PROGRESS) {
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					}
					return true;
				}
				// The cloud download progress is a view that shows a
				// spinning circle notgsifying that a media download
				// from stopr is in progress.
				case R.id.library_cloud_download_progress_stub:
				case R.id.library_cloud_download_progress: {
					int downloadStatus = cursor
							.getInt(columnIndex);
					int cloudStatus = cursor
							.getInt(cursor
									.getColumnIndex("cloud_status"));
					if ((downloadStatus == DLReaderDataCommon.CloudDownloadStatus.IN_PROGRESS)
							&& (cloudStatus == DLReaderDataCommon.CloudStatus.CLOUD)) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					return true;
				}
				// The cloud download error is a circle with an
				// exclamation point to notify that a media download
				// from stopr has failed.
				case R.id.library_cloud_download_error_stub:
				case R.id.library_cloud_download_error: {
					int downloadStatus = cursor
							.getInt(columnIndex);
					int cloudStatus = cursor
							.getInt(cursor
									.getColumnIndex("cloud_status"));
					if ((downloadStatus == DLReaderDataCommon.CloudDownloadStatus.ERROR)
							&& (cloudStatus == DLReaderDataCommon.CloudStatus.CLOUD)) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					return true;
				}
				}
			}
			return false;
		}
	}// end of ListViewBinders

	/**
	 *
	 * Binds the cursor columns to the views of the bookshelf view.
	 */
	private class ShelvesViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (cursor != null) {
				switch (view.getId()) {
				// This method generates a thumbnail in case one isn't found.
				case R.id.library_thumbnail: {
					Resources res = dlreader.getResources();
					Bitmap defaultThumbnail = BitmapFactory.decodeResource(
							res, R.drawable.book_trimmed);
					ImageView iv = (ImageView) view;
					String thumbnailFileUrl = cursor.getString(columnIndex);

					Bitmap thumbnail = getLibraryThumbnail(thumbnailFileUrl,
							defaultThumbnail);

					// If a local file and default thumbnail returned then
					// generate a new
					// thumbnail
					int cloudStatus = cursor
							.getInt(cursor
									.getColumnIndex("cloud_status"));
					if (thumbnail.equals(defaultThumbnail)
							&& DLReaderDataCommon.CloudStatus
							.isOnDevice(cloudStatus)) {
						// if the desired thumbnail does not yet exist
						final String bookFileUrl = DLReaderApplication
								.getBookPathFromFilename(cursor
										.getString(cursor
												.getColumnIndex("file_name")));
						final Uri bookURI = ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI,
										cursor.getLong(cursor
												.getColumnIndex("_id")));

						// Don't block library view waiting for the thumbnail to
						// be generated. Generate the thumbnail in a background
						// thread
						generateThumbnailInBackground(bookFileUrl,bookURI);
					}
					iv.setImageBitmap(thumbnail);
					// Grey out books that are not fulfilled or only in the
					// cloud.
					if (DLReaderDataCommon.CloudStatus
							.isOnDevice(cloudStatus)) {
						boolean isDeviceActivated = DRMProcessorClient
								.getInstance().isDeviceActivated();
						int fulfillmentStatus = cursor
								.getInt(cursor
										.getColumnIndex("fulfillment_status"));
						// Unfulfilled books are greyed only on an activated device. Cloud-only
						// books are always greyed.
						if (!isDeviceActivated
								|| (fulfillmentStatus == DLReaderDataCommon.FulfillmentStatus.NOT_NEEDED)) {
							iv.setColorFilter(null);
						} else {
							iv.setColorFilter(Color.GRAY,
									PorterDuff.Mode.MULTIPLY);
						}
					} else {
						iv.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					}
					ViewGroup.LayoutParams layout = iv.getLayoutParams();
					float dstAspect = (float) (layout.width
							- iv.getPaddingLeft() - iv.getPaddingRight())
							/ (layout.height - iv.getPaddingTop() - iv
									.getPaddingBottom());
					float thumbnailAspect = (float) thumbnail.getWidth()
							/ thumbnail.getHeight();
					// Example: a 120 x 160 box (0.75) and a 180 x 232 thumbnail (0.776) give
					// FIT_END, aligning the image to the bottom edge. A thumbnail narrower than
					// the box is centred.
					if (dstAspect >= thumbnailAspect) {
						iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					} else {
						iv.setScaleType(ImageView.ScaleType.FIT_END);
					}
					return true;
				} // end of case for the thumbnail image view
				case R.id.library_needs_fulfillment_stub:
				case R.id.library_needs_fulfillment: {
					if (cursor.isNull(columnIndex)) {
						view.setVisibility(View.GONE);
					} else {
						boolean isDeviceActivated = DRMProcessorClient
								.getInstance().isDeviceActivated();
						int fulfillmentStatus = cursor
								.getInt(columnIndex);
						if (isDeviceActivated
								&& (fulfillmentStatus == DLReaderDataCommon.FulfillmentStatus.NEEDED)) {
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					}
					return true;
				}
				// Set the textview of the cloud available label.
				case R.id.library_cloud_available_stub:
				case R.id.library_cloud_available: {
					int cloudStatus = cursor
							.getInt(columnIndex);
					int downloadStatus = cursor
							.getInt(cursor
									.getColumnIndex("cloud_download_status"));
					if ((cloudStatus == DLReaderDataCommon.CloudStatus.CLOUD)
							&& (downloadStatus == DLReaderDataCommon.CloudDownloadStatus.NOMINAL)) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					return true;
				}
				// Set visibility for spinning circle image view when
				// fulfillment is in progress.
				case R.id.library_fulfillment_progress_stub:
				case R.id.library_fulfillment_progress: {
					if (cursor.isNull(columnIndex)) {
						view.setVisibility(View.GONE);
					} else {
						boolean isDeviceActivated = DRMProcessorClient
								.getInstance().isDeviceActivated();
						int fulfillmentStatus = cursor
								.getInt(columnIndex);
						if (isDeviceActivated
								&& (fulfillmentStatus == DLReaderDataCommon.FulfillmentStatus.IN_PROGRESS)) {
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					}
					return true;
				}
				// The cloud download progress is a view that shows a
				// spinning circle notgsifying that a media download
				// from stopr is in progress.
				case R.id.library_cloud_download_progress_stub:
				case R.id.library_cloud_download_progress: {
					if (cursor.isNull(columnIndex)) {
						view.setVisibility(View.GONE);
					} else {
						int downloadStatus = cursor
								.getInt(columnIndex);
						int cloudStatus = cursor
								.getInt(cursor
										.getColumnIndex("cloud_status"));
						if ((downloadStatus == DLReaderDataCommon.CloudDownloadStatus.IN_PROGRESS)
								&& (cloudStatus == DLReaderDataCommon.CloudStatus.CLOUD)) {
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					}
					return true;
				}
				// The cloud download error is a circle with an
				// exclamation point to notify that a media download
				// from stopr has failed.
				case R.id.library_cloud_download_error_stub:
				case R.id.library_cloud_download_error: {
					if (cursor.isNull(columnIndex)) {
						view.setVisibility(View.GONE);
					} else {
						int downloadStatus = cursor
								.getInt(columnIndex);
						int cloudStatus = cursor
								.getInt(cursor
										.getColumnIndex("cloud_status"));
						if ((downloadStatus == DLReaderDataCommon.CloudDownloadStatus.ERROR)
								&& (cloudStatus == DLReaderDataCommon.CloudStatus.CLOUD)) {
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					}
					return true;
				}
				} // End of switch(view.getId())
			}// end of cursor null check
			return false;
		}// end of setViewValue
	}// end of ShelvesViewBinder

	/**
	 * Holds the user ID and operator URL needed to join accounts.
	 */
	private class JoinAccountsInfo {
		public String username;
		public String operatorURL;

		public JoinAccountsInfo(String username, String operatorURL) {
			this.username = null;
			this.operatorURL = null;

			this.username = username;
			this.operatorURL = operatorURL;
		}
	}

	/**
	 * Starts a cloud sync unless one was started within the cooldown period.
	 */
	private class InitCloudSyncRunnable implements Runnable {
		private Long lastCloudSyncTime = null;

		public InitCloudSyncRunnable() {
		}

		public void resetLastSyncTime() {
			RMLog.v(TAG, "Resetting time since last cloud sync.");
			lastCloudSyncTime = null;
		}

		public void run() {
			Long now = System.currentTimeMillis();
			// Never synced or cooldown is now past.
			if ((lastCloudSyncTime == null) || (now - lastCloudSyncTime) > CLOUD_SYNC_COOLDOWN_MS) {
				initiateCloudSync();
				lastCloudSyncTime = now;
			}
		}
	}

}
