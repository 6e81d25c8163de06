/*
 * Hosts the book reader screen. It opens the book held by the application and restores reflow,
 * font size, last location and pan/zoom from the book's content-provider row and the viewer
 * preferences. It then builds a PageTurner fed by PTAdapter, which creates one PageView per
 * displayed screen. Each PageView renders its page in tasks passed to submitRMSDKOperation and
 * caches finished surfaces in an LruCache keyed by location, orientation and font size. It draws
 * bookmarks, links, search hits, highlights and selection on an annotation bitmap above the page,
 * and PVGestureListener turns its touches into panning, zooming, link following, bookmark toggling
 * and long-press text selection that ends in a QuickAction menu. Zoom and pan live in the
 * activity-wide mGlobal fields, so each new PageView starts where the previous one left off, and
 * they are written back to the book row as gestures settle.
 */
package com.rentarel.rentaRelReader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentarel.rentaRelReader.jni.RMBook;
import com.rentarel.rentaRelReader.jni.RMContentIterator;
import com.rentarel.rentaRelReader.jni.RMContentIteratorFlags;
import com.rentarel.rentaRelReader.jni.RMHitTestFlags;
import com.rentarel.rentaRelReader.jni.RMLinkInfo;
import com.rentarel.rentaRelReader.jni.RMLocation;
import com.rentarel.rentaRelReader.jni.RMLog;
import com.rentarel.rentaRelReader.jni.RMSurface;
import com.rentarel.rentaRelReader.jni.RMTocItem;
import com.rentarel.provider.DLReaderDataCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Implements the book reading activity
 * 
 */

public class ReadActivity extends FragmentActivity implements EditBookmarkDialog.EditBookmarkDialogListener, SelectFontSizeDialog.OnSelectFontSizeListener {

	private static final String TAG = "DL Reader [ReadActivity]";

	DisplayMetrics metrics;

	/**
	 * Paints for the annotation layer. makePaintObjects builds each one from a theme or resource
	 * color with alpha HIGHLIGHT_OPACITY, so they exist only after the book branch of handleIntent
	 * has run.
	 */
	Paint linkPaint;
	Paint searchResultPaint;
	Paint selectedTextPaint;
	Paint textHighlightPaint;
	/**
	 * Alpha out of 255 applied to every annotation paint; 160/255 is about 0.63 opacity, so the
	 * page beneath stays partly visible.
	 */
	private static final int HIGHLIGHT_OPACITY = 160;

	/**
	 * Dog-ear image drawn on bookmarked pages. m_bookmarkHitBoxSize is 1.5 times its size and is
	 * the tap target bookmarkHitTest uses at the page's top right.
	 */
	private Bitmap m_bookmarkBitmap;
	private Point m_bookmarkHitBoxSize;

	/**
	 * Location of the screen last reported by onPageSelected or read from the book row;
	 * clearCacheAndResetPageTurner returns the page turner here after a font or paging change.
	 */
	private String m_lastReadLocation;
	/**
	 * Set by PTAdapter.onPageScrollStateChanged: true while a drag or settle is in progress, false
	 * once the pager is idle.
	 */
	public boolean isTurning;
	private PTAdapter m_ptAdapter;
	private PageTurner m_pageTurner;
	/**
	 * Rendered page surfaces keyed by PageView.makePageCacheTag; the sizeOf override in
	 * handleIntent weighs each entry in kilobytes.
	 */
	private LruCache<String, RMSurface> m_memoryCache;
	/**
	 * Static, so every instance shares one preference file and one editor; they hold the
	 * orientation, reflow and font size index.
	 */
	private static SharedPreferences viewerPreferences;
	private static SharedPreferences.Editor viewerPreferencesEditor;
	private static int m_linkHighlightColor = 0;
	private RMBookAdapter mBookAdapter;
	/**
	 * Kept across calls so displayToastNotification can give one toast new text and show it again
	 * instead of creating another.
	 */
	private static Toast toast = null;
	/**
	 * Shared layout parameters: the spinner wraps its content and is centered, while the page,
	 * hi-res and annotation images each fill the PageView.
	 */
	private static final FrameLayout.LayoutParams mSpinnerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																									  FrameLayout.LayoutParams.WRAP_CONTENT,
																									  Gravity.CENTER);
	private static final FrameLayout.LayoutParams mPageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
																								   FrameLayout.LayoutParams.MATCH_PARENT,
																								   Gravity.CENTER);

	/**
	 * Dialog id for showDialog; onCreateDialog builds the same alert for any id.
	 */
	private static final int ONE_BUTTON_ALERT = 1;
	/**
	 * Bounds on mCurrZoomFactor, a multiplier over the fit-to-screen zoom, so 1.0 shows the whole
	 * page and 5.0 shows it five times larger; constrainScaling enforces them.
	 */
	private static final float ZOOM_MIN = 1.0f;
	private static final float ZOOM_MAX = 5.0f;
	/**
	 * Pan and zoom shared by all PageViews. Each new PageView copies them in its constructor, and
	 * the gesture handlers copy the view's values back on scale end and on finger up, after which
	 * they are written to the book row.
	 */
	private float mGlobalZoomFactor = 1.0f;
	private float mGlobalPanX = 0.0f;
	private float mGlobalPanY = 0.0f;
	/**
	 * Configuration orientation read when the book opens. It is part of every cache tag and
	 * RMSurface, so a surface rendered in one orientation is not reused in the other.
	 */
	private int m_orientation = 0;
	private String m_bookFileName;
	private Uri m_bookURI;

	/**
	 * Key in viewerPreferences. REFLOW_ON is 0 and REFLOW_OFF is 1 here, while the book row's
	 * reflow_enabled column uses 1 for on.
	 */
	private static final String REFLOW_PREF = "reflow";
	private static final int REFLOW_ON = 0;
	private static final int REFLOW_OFF = 1;

	/**
	 * Extra and saved-state keys: FILE_NAME and URI identify the book, and the two search keys
	 * carry a search hit across recreation.
	 */
	public static final String PASSWORD = "password";
	public static final String FILE_NAME = "fileName";
	public static final String URI = "uri";
	public static final String FONT_SIZE_PREF = "fontSize";
	public static final String SEARCH_RESULT_START = "searchResultStart";
	public static final String SEARCH_RESULT_END = "searchResultEnd";

	public String lastErrorMessage = null;
	/**
	 * Request code shared by the search, table of contents and bookmark list launches;
	 * onActivityResult tells them apart by their extras, not by this code.
	 */
	private static final int GET_RESULT = 1;
	/**
	 * Search hit drawn on the current screen. onPageSelected clears it when the page changes, and
	 * onSaveInstanceState saves it.
	 */
	private SearchResult m_searchResult = null;
	/**
	 * Current selection, drawn with selectedTextPaint; setSelectedText only accepts ranges that
	 * lie within the current screen.
	 */
	private TextRange m_selectedText = null;
	/**
	 * Word chosen when a long touch began. It anchors drag selection and, while non-null, marks a
	 * selection in progress that completeTextSelection finishes.
	 */
	private TextRange m_initialSelectedText = null;
	/**
	 * Text the QuickAction menu was last shown for; OnHighlightActionItemClickListener acts on
	 * this range.
	 */
	private TextRange m_lastContextMenuAnchor = null;
	DLReaderApplication dlreader;

	/**
	 * One QuickAction is reused for every text menu; its items are replaced before each show by
	 * addCreateHighlightActionItems, addModifyHighlightActionItems or completeTextSelection.
	 */
	private QuickAction textAction = null;
	private ActionItem createHighlightAction = null;
	private ActionItem deleteHighlightAction = null;
	private ActionItem editHighlightAction = null;

	/**
	 * Action ids given to the ActionItems and matched in
	 * OnHighlightActionItemClickListener.onItemClick.
	 */
	private static final int CREATE_HIGHLIGHT = 0;
	private static final int DELETE_HIGHLIGHT = 1;
	private static final int EDIT_HIGHLIGHT = 2;

	/**
	 * Delegates to handleIntent with the saved state, so a recreated activity takes the file name,
	 * URI and search hit from the bundle instead of the intent.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, because window features cannot be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		handleIntent(intent, savedInstanceState);
	}


	/**
	 * Handles intents delivered to the already running activity. The intent is stored with
	 * setIntent before handling so later getIntent calls see it, and null is passed because there
	 * is no saved state.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent, null);
	}

	/**
	 * Handles the intent: either a search request or a book to be opened.
	 * 
	 * @param intent
	 * @param savedInstanceState
	 */
	private void handleIntent(Intent intent, Bundle savedInstanceState) {
		// A search intent is forwarded to SearchResultsActivity and its pick comes back through
		// onActivityResult; none of the book setup in the else branch runs for it.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String searchFor = intent.getStringExtra(SearchManager.QUERY);
			Intent search = new Intent(this, SearchResultsActivity.class);
			search.setAction(Intent.ACTION_SEARCH);
			search.putExtra(SearchManager.QUERY, searchFor);
			// Clears the stored intent so later getIntent calls no longer see the search action.
			setIntent(null);
			startActivityForResult(search, GET_RESULT);
		}
		else {
			// The book lives on the application object, so currentBook survives recreation;
			// onDestroy closes it only when the activity is finishing. initializeRMSDK runs before
			// any book is opened.
			dlreader = (DLReaderApplication)getApplication();
			dlreader.initializeRMSDK();
			// Load up the Preferences object
			viewerPreferences = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
			// One shared editor; every change made through it is followed by commit.
			viewerPreferencesEditor = viewerPreferences.edit();
	
			// Display metrics supply the dpi for a newly opened RMBook, which gets the smaller of
			// xdpi and ydpi.
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
			// Get the screen orientation so the memory cache can adjust sizes
			m_orientation = getResources().getConfiguration().orientation;
	
			// Create a memory cache of an eighth of the available memory, sized in kilobytes
			final int cacheSize = (int)(Runtime.getRuntime().maxMemory() / 8192);
			// The budget is maxMemory / 8192 kilobytes, an eighth of the heap: a 64 MB heap
			// (67,108,864 bytes) gives 8192 KB. sizeOf reports each surface in the same unit, so
			// an 800 by 1200 ARGB_8888 bitmap with 3200 row bytes weighs 3200 * 1200 / 1024 = 3750
			// KB, and about two such pages fit.
			m_memoryCache = new LruCache<String, RMSurface>(cacheSize)
			{
				@Override
				protected int sizeOf(String key, RMSurface surface)
				{
					Bitmap bitmap = surface.getBitmap();
					return ((bitmap.getRowBytes() * bitmap.getHeight()) / 1024);
				}
			};
	
			// The layout must be set before prepareBookForDrawing, because its createPageTurner
			// looks up R.id.book.
			setContentView(R.layout.book);
			
			// Set the desired RequestedOrientation for this activity to be the last user-selected
			// setting--one of SCREEN_ORIENTATION_LANDSCAPE, SCREEN_ORIENTATION_PORTRAIT or SCREEN_ORIENTATION_SENSOR
			setRequestedOrientation(viewerPreferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
			// The color is read before makePaintObjects, which copies m_linkHighlightColor into
			// linkPaint.
			m_linkHighlightColor = getLinkHighlightColor();
			makePaintObjects();
			// Saved state wins over the intent, so recreation reopens the same book. A saved
			// search hit is rebuilt from its two locations only, with page -1 and no text.
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey(FILE_NAME)) {
					m_bookFileName = savedInstanceState.getString(FILE_NAME);
				}
	
				if (savedInstanceState.containsKey(URI)) {
					m_bookURI = Uri.parse(savedInstanceState.getString(URI));
				}
	
				if (savedInstanceState.containsKey(SEARCH_RESULT_START) && savedInstanceState.containsKey(SEARCH_RESULT_END)) {
					String startLocation = savedInstanceState.getString(SEARCH_RESULT_START);
					String endLocation = savedInstanceState.getString(SEARCH_RESULT_END);
					SearchResult searchResult = new SearchResult(startLocation, endLocation, -1, null);
					setSearchResult(searchResult);
				}
			}
			else {
				// Fresh launch: the URI and file name come from the launching intent's extras.
				m_bookURI = (Uri)getIntent().getExtras().get(URI);
				m_bookFileName = getIntent().getExtras().getString(FILE_NAME);
			}
	
			// A book already open on the application, such as one kept through recreation, is
			// reused; otherwise a book is opened only when a file name is known.
			if (dlreader.currentBook == null) {
				if (!TextUtils.isEmpty(m_bookFileName))
					dlreader.currentBook = new RMBook(m_bookFileName, Math.min(metrics.xdpi, metrics.ydpi));
			}
	
			// The adapter wraps whatever currentBook now holds. prepareBookForDrawing then
			// configures it from the database and the preferences and builds the page turner.
			mBookAdapter = new RMBookAdapter(dlreader.currentBook);
			prepareBookForDrawing();
	
			// initialize the data containers used for showing the bookmark flag
			// on the page and provide an active hit box
			m_bookmarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dogear);
			// The hit box is 50 percent larger than the drawn dog-ear, so a 40 by 40 image gets a
			// 60 by 60 tap target.
			int bookmarkWidth = (int) (m_bookmarkBitmap.getWidth() * 1.5f);
			int bookmarkHeight = (int) (m_bookmarkBitmap.getHeight() * 1.5f);
			m_bookmarkHitBoxSize = new Point(bookmarkWidth, bookmarkHeight);
	
			// One QuickAction serves every text menu. Dismissing it clears any selection, so the
			// selection paint is gone after the next draw.
			textAction = new QuickAction(this, 0);
			textAction.setOnActionItemClickListener(new OnHighlightActionItemClickListener());
			textAction.setOnDismissListener(new QuickAction.OnDismissListener() {
				@Override
				public void onDismiss() {
					// If there is currently text selected, clear the selection now that the context
					// menu is getting dismissed
					if (getSelectedText() != null) {
						setSelectedText(null);
						m_pageTurner.invalidate();
					}
				}
			});
			// The items are created once; completeTextSelection and the add...ActionItems helpers
			// choose which ones appear each time.
			createHighlightAction = new ActionItem(CREATE_HIGHLIGHT, getString(R.string.highlight));
			deleteHighlightAction = new ActionItem(DELETE_HIGHLIGHT, getString(R.string.delete));
			editHighlightAction = new ActionItem(EDIT_HIGHLIGHT, getString(R.string.note));
		}
	}

	/**
	 * Create the various paint objects used for highlights and selected text
	 */
	private void makePaintObjects() {
		// Every paint shares HIGHLIGHT_OPACITY. setAlpha is applied after setColor because
		// setColor also takes the alpha from the color value.
		linkPaint = new Paint();
		linkPaint.setColor(m_linkHighlightColor);
		linkPaint.setAlpha(HIGHLIGHT_OPACITY);

		searchResultPaint = new Paint();
		searchResultPaint.setColor(getSearchResultHighlightColor());
		searchResultPaint.setAlpha(HIGHLIGHT_OPACITY);

		textHighlightPaint = new Paint();
		textHighlightPaint.setColor(getTextHighlightColor());
		textHighlightPaint.setAlpha(HIGHLIGHT_OPACITY);

		selectedTextPaint = new Paint();
		selectedTextPaint.setColor(getSelectedTextColor());
		selectedTextPaint.setAlpha(HIGHLIGHT_OPACITY);
	}

	/**
	 * Closes the book only when the activity is really finishing; on a configuration change the
	 * book stays open on the application for the new instance. Closing the book and clearing
	 * currentBook run as one task through submitRMSDKOperation, the same route the page drawing
	 * tasks take.
	 */
	@Override
	public void onDestroy() {
		if (isFinishing() == true) {
			if (dlreader.currentBook != null) {
				Runnable closeBookTask = new Runnable() {
					public void run() {
						dlreader.currentBook.close();
						dlreader.currentBook = null;
					}
				};

				DLReaderApplication.submitRMSDKOperation(closeBookTask);
			}
		}

		super.onDestroy();
	}

	// handle the other activities back to read activity

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from search, the table of contents and the bookmark list all share GET_RESULT. A
		// SearchResult flag marks a search hit; otherwise a plain Location extra is used. A null
		// result, as after a back press, changes nothing.
		if (data != null) {
			if (data.getBooleanExtra("SearchResult", false)) {
				String startLocation = data.getExtras().getString("StartLocation");
				String endLocation = data.getExtras().getString("EndLocation");
	
				// Both ends are required. The page turner moves to the hit's start before the hit
				// is stored for drawing.
				if (!TextUtils.isEmpty(startLocation) && !TextUtils.isEmpty(endLocation)) {
					m_pageTurner.setCurrentPage(startLocation);
	
					try {
						SearchResult searchResult = new SearchResult(startLocation, endLocation, -1, null);
						setSearchResult(searchResult);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else {
				// Table of contents and bookmark choices return a single location to jump to.
				String location = data.getExtras().getString("Location");
				if (location != null) {
					m_pageTurner.setCurrentPage(location);
				}
			}
		}
	}

	// displays alert boxes in the reader view

	protected Dialog onCreateDialog(int id) {
		// Android builds a managed dialog once per id and then reuses it, so the message set here
		// only covers the first show; onPrepareDialog refreshes it for later ones.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Falls back to the generic error text, which also serves as the title.
		if (lastErrorMessage == null) {
			lastErrorMessage = getString(R.string.general_error);
		}
		builder.setMessage(lastErrorMessage);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(getString(R.string.general_error));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	
		return builder.create();
	}

	/**
	 * Runs before every showDialog display, so each error shows its own lastErrorMessage.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		((AlertDialog) dialog).setMessage(lastErrorMessage);
	}

	/**
	 * The text is stored first because onCreateDialog and onPrepareDialog both read
	 * lastErrorMessage.
	 */
	private void showErrorBox(String error) {
		lastErrorMessage = error;
		showDialog(ONE_BUTTON_ALERT);
	}

	/**
	 * Create Menu options for performing various actions of the reader view
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Assumes currentBook is open. PDFs hide the font size item, and the page mode group shows
		// only for PDFs with reflow allowed, with its radio item matching the adapter's current
		// paging mode.
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.read, menu);
		
		if (dlreader.currentBook.getMimeType().equals(RMBook.RMMimeTypes.PDF)) {
			menu.findItem(R.id.read_font_size).setVisible(false);
			if (dlreader.isReflowAllowed()) {
				RMBook.PagingMode currentPagingMode = mBookAdapter.getPageMode();
				switch (currentPagingMode) {
				case FLOW_PAGES:
					menu.findItem(R.id.flow_pages).setChecked(true);
					break;
				default:
					menu.findItem(R.id.single_page).setChecked(true);
					break;
				}
			}
			else {
				menu.findItem(R.id.read_page_mode).setVisible(false);
			}
		}
		else {
			menu.findItem(R.id.read_page_mode).setVisible(false);
		}

		// The default here is SENSOR, while handleIntent applies UNSPECIFIED when nothing is
		// stored; with no stored value, the no-preference item is checked.
		int screenOrientation = viewerPreferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			menu.findItem(R.id.orientation_landscape).setChecked(true);
		}
		else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			menu.findItem(R.id.orientation_portrait).setChecked(true);
		}
		else {
			menu.findItem(R.id.orientation_no_preference).setChecked(true);
		}

		// The table of contents item is made visible only when the adapter reports a root item.
		RMTocItem root = mBookAdapter.getRootOfToc();
		if (root != null) {
			menu.findItem(R.id.table_of_contents).setVisible(true);
		}

		return true;
	}

	/**
	 * Provide control over which menu items are enabled based on the current state of the application
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from showing until a page view exists. The bookmark
		// item's title and icon follow the current view's bookmark state, offering remove on a
		// bookmarked page and add otherwise.
		boolean prepared = false;
		if (m_pageTurner != null && m_pageTurner.getCurrentView() != null) {
			prepared = true;

			// When the options menu is being displayed, navigation bar should be dismissed
			m_pageTurner.dismissNavigationBar();
			
			if (m_pageTurner.getCurrentView().getBookmarkState()) {
				menu.findItem(R.id.toggle_bookmark).setTitle(getString(R.string.remove_bookmark));
				menu.findItem(R.id.toggle_bookmark).setIcon(R.drawable.ic_menu_close_clear_cancel);
			}
			else {
				menu.findItem(R.id.toggle_bookmark).setTitle(getString(R.string.add_bookmark));
				menu.findItem(R.id.toggle_bookmark).setIcon(R.drawable.ic_menu_add);
			}
		}

		return prepared;
	}

	/**
	 * Handle menu item selection for the reader view
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Checkable radio items are checked before dispatch, so the page mode and orientation
		// groups show the choice even though the cases below do not touch the item.
		boolean handled = true;

		if (item.isCheckable()) {
			item.setChecked(true);
		}

		switch (item.getItemId()) {
    		// Starts the library and finishes this activity, so onDestroy sees isFinishing and
    		// closes the book.
    		case R.id.read_library:
			{
				Intent intent = new Intent(this, LibraryActivity.class);
				startActivity(intent);
				finish();
				break;
			}

    		// refreshViews lets the page views redraw with the bookmark state that toggleBookmark
    		// has just set.
    		case R.id.toggle_bookmark:
				toggleBookmark();
				m_pageTurner.refreshViews();
				break;

    		case R.id.table_of_contents:
			{
				// The progress dialog blocks input while the task builds the table of contents
				// through submitRMSDKOperation. When a root exists, the task hops back with
				// runOnUiThread to dismiss the dialog and start TocActivity, whose pick returns
				// through onActivityResult.
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setCancelable(false);
				progress.show();
				Runnable startToc = new Runnable() {
					public void run() {
						dlreader.currentBook.getTableOfContents();
						if (dlreader.currentBook.getRootOfToc() != null) {
							Runnable tocActivity = new Runnable() {
								public void run() {
									progress.dismiss();
									Intent toc = new Intent(ReadActivity.this, TocActivity.class);
									startActivityForResult(toc, GET_RESULT);
								}
							};
							runOnUiThread(tocActivity);
						}
					}
				};
				DLReaderApplication.submitRMSDKOperation(startToc);

				break;
			}

			// To obtain the bookmarks list within the book
			case R.id.bookmarks:
			{
				// The book URI is passed so the bookmark list can find this book's rows.
				Intent bookmarks = new Intent(this, BookmarkListActivity.class);
				bookmarks.putExtra(URI, m_bookURI);
				startActivityForResult(bookmarks, GET_RESULT);
				break;
			}
			// To search the contents of the book
    		case R.id.search:
				// Opens the search UI; handleIntent forwards search intents to
				// SearchResultsActivity.
				onSearchRequested();
				break;


    		case R.id.read_font_size:
				showSelectFontSizeDialog();
				break;

    		// Order matters. The reflow choice is saved, the current pan/zoom is written to the
    		// book row and the page turner switches paging mode. Only then are the cached surfaces
    		// dropped and the last read location reloaded, because cache tags do not include the
    		// paging mode.
    		case R.id.flow_pages:
				setDBReflowField(true);
				updateLastPanZoomPosition();
				m_pageTurner.changePagingMode(RMBook.PagingMode.FLOW_PAGES);
				clearCacheAndResetPageTurner();
				break;

    		case R.id.single_page:
    		{
				setDBReflowField(false);
				updateLastPanZoomPosition();
				m_pageTurner.changePagingMode(RMBook.PagingMode.HARD_PAGES);
				clearCacheAndResetPageTurner();
				break;
			}

    		// Each orientation choice is applied at once and saved, so handleIntent restores it
    		// the next time the activity starts.
    		case R.id.orientation_landscape:
			{
				// Force orientation to be landscape
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				// Save the user preference
				viewerPreferencesEditor.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				viewerPreferencesEditor.commit();
				break;
			}

    		case R.id.orientation_portrait:
			{
				// Force orientation to be portrait
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				// Save the user preference
				viewerPreferencesEditor.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				viewerPreferencesEditor.commit();
				break;
			}

    		case R.id.orientation_no_preference:
			{
				// Force orientation to be sensor-based
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				// Save the user preference
				viewerPreferencesEditor.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				viewerPreferencesEditor.commit();
				break;
			}
		
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}


	/**
	 * Saves only what handleIntent reads back: the file name, the book URI as a string and the two
	 * ends of any search hit. Pan, zoom and location are kept in the book row instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(FILE_NAME, m_bookFileName);

		if (m_bookURI != null) {
			savedInstanceState.putString(URI, m_bookURI.toString());
		}

		if (m_searchResult != null) {
			savedInstanceState.putString(SEARCH_RESULT_START, m_searchResult.getStartLocation());
			savedInstanceState.putString(SEARCH_RESULT_END, m_searchResult.getEndLocation());
		}
	}


	/**
	 * Drops every cached surface, clears the page turner's last populate location and returns to
	 * m_lastReadLocation. It is used after font size and paging mode changes, which alter every
	 * rendered page.
	 */
	public void clearCacheAndResetPageTurner() {
		m_memoryCache.evictAll();
		m_pageTurner.clearLastPopulateLocation();
		m_pageTurner.setCurrentPage(m_lastReadLocation);
	}

	/**
	 * Returns null on a miss. LruCache.get also marks a hit as most recently used, so a page that
	 * is being redrawn is the last to be evicted.
	 */
	public RMSurface getSurfaceFromMemoryCache(String key) {
		return m_memoryCache.get(key);
	}

	/**
	 * The first surface stored under a tag is kept; a later surface for the same tag is not put,
	 * so the cached one is never replaced.
	 */
	public void addSurfaceToMemoryCache(String key, RMSurface surface) {
		if (getSurfaceFromMemoryCache(key) == null) {
			m_memoryCache.put(key, surface);
		}
	}

	// Store the last read location of the book together with the current pan/zoom state
	private void updateLastReadLocation(String loc) {
		// The row update is skipped when there is no book URI, but m_lastReadLocation is still set
		// so cache resets return here. Pan is stored as an int, so a pan of -220.7 pixels is saved
		// as -220.
		if (m_bookURI != null) {
			ContentValues values = new ContentValues();
			values.put("location_last_read", loc);
			values.put("zoom_level", mGlobalZoomFactor);
			values.put("pan_x", (int) mGlobalPanX);
			values.put("pan_y", (int) mGlobalPanY);
			try {
				getContentResolver().update(m_bookURI, values, null, null);
			} catch (IllegalArgumentException e) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
			}
		}
		m_lastReadLocation = loc;
	}

	/**
	 * Same row update as updateLastReadLocation but without the location; called whenever a
	 * gesture or a paging change settles.
	 */
	public void updateLastPanZoomPosition() {
		if (m_bookURI != null) {
			ContentValues values = new ContentValues();
			values.put("zoom_level", mGlobalZoomFactor);
			values.put("pan_x", (int) mGlobalPanX);
			values.put("pan_y", (int) mGlobalPanY);
			try {
				getContentResolver().update(m_bookURI, values, null, null);
			} catch (IllegalArgumentException e) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
			}
		}
	}

	/**
	 * The book id used in bookmark rows is the last path segment of the book's content URI.
	 */
	protected String getBookId()
	{
		return m_bookURI.getLastPathSegment();
	}

	private void setSearchResult(SearchResult searchResult)
	{
		m_searchResult = searchResult;
	}

	private void clearSearchResult()
	{
		setSearchResult(null);
	}

	protected TextRange getLastContextMenuAnchor() {
		return m_lastContextMenuAnchor;
	}

	protected void setLastContextMenuAnchor(TextRange anchor) {
		m_lastContextMenuAnchor = anchor;
	}

	// Add or remove the bookmark of the current screen

	public void toggleBookmark()
	{
		// Whether a bookmark is added or removed depends on the current view's bookmark state, not
		// on a fresh query. Removal reads bookmark rows within five pages either side of the
		// current page and deletes each one the screen covers, judged by location comparisons.
		Uri bookmarksUri = DLReaderDataCommon.Bookmarks.CONTENT_URI;
		String bookId = getBookId();
		String startLocation = mBookAdapter.getStartOfCurrentScreen();
		String endLocation = mBookAdapter.getEndOfCurrentScreen();
		int currentPageNumber = mBookAdapter.getCurrentPageNumber();

		if (m_pageTurner.getCurrentView().getBookmarkState()) {
			// We are currently on a bookmarked page.
			String[] projection = new String[] {
					"_id",
					"book_id",
					"page_number",
					"start_location",
					"end_location",
			};

			String selection = String.format("(%s=?) AND (%s=?) AND (%s BETWEEN ? AND ?)",
					"book_id",
					"bookmark_type",
					"page_number");

			// The window is clamped to valid pages: on page 3 of 100 it spans 0 to 8, and on page
			// 98 it spans 93 to 99.
			int pageCount = mBookAdapter.getPageCount();
			int startPage = currentPageNumber - 5;
			int endPage = currentPageNumber + 5;
			if (startPage < 0)
			{
				startPage = 0;
			}
			if (endPage >= pageCount)
			{
				endPage = pageCount - 1;
			}

			String[] selectionArgs = new String[] {
					String.valueOf(getBookId()),
					"bookmark",
					String.valueOf(startPage),
					String.valueOf(endPage),
			};

			RMLog.v(TAG, "Deleting bookmarks with the following constraints :");
			RMLog.v(TAG, "\tBookmark type: bookmark");
			RMLog.v(TAG, "\tBook ID: " + bookId);
			RMLog.v(TAG, "\t between Start location: " + startLocation);
			RMLog.v(TAG, "\t and End location: " + endLocation);
			RMLog.v(TAG, "\t on Pages: " + startPage + " to " + endPage);

			// Rows are filtered in the loop because page numbers alone cannot tell whether a
			// bookmark is on this screen.
			Cursor cursor = getContentResolver().query(bookmarksUri, projection, selection, selectionArgs, null);
			boolean removedBookmark = false;
			while (cursor.moveToNext()) {
				boolean deleteBookmark = false;
				int columnIndex = cursor.getColumnIndex("start_location");
				String bookmarkStartLocation = cursor.getString(columnIndex);
				columnIndex = cursor.getColumnIndex("end_location");
				String bookmarkEndLocation = cursor.getString(columnIndex);

				// compareLocations returning less than 1 means the screen starts at or before the
				// bookmark. The bookmark is then deleted if the screen also ends past the
				// bookmark's stored end or, failing that, past its start.
				if (mBookAdapter.compareLocations(startLocation, bookmarkStartLocation) < 1) {
					// Screen's start location is <= bookmark start location
					if (bookmarkEndLocation != null && mBookAdapter.compareLocations(endLocation, bookmarkEndLocation) > 0) {
						// Screen's end location is > bookmark end location
						deleteBookmark = true;
					}
					else if (mBookAdapter.compareLocations(endLocation, bookmarkStartLocation) > 0) {
						// Screen's end location is > bookmark start location
						deleteBookmark = true;
					}
				}

				if (deleteBookmark) {
					// Screen view contains this bookmark, so delete it
					columnIndex = cursor.getColumnIndex("_id");
					int recordId = cursor.getInt(columnIndex);
					Uri deleteUri = ContentUris.withAppendedId(bookmarksUri, recordId);
					getContentResolver().delete(deleteUri, null, null);
					removedBookmark = true;
				}
			}
			// The view state and the toast change only if at least one row was deleted; the cursor
			// is closed after the loop in either case.
			if (removedBookmark) {
				displayToastNotification(getString(R.string.page_bookmark_removed));
				m_pageTurner.getCurrentView().setBookmarkState(false);
			}
			cursor.close();
		}
		else
		{
			// We are on a new page.  Bookmark it.
			String text = mBookAdapter.getTextAtLocation(startLocation, endLocation);
			// The note holds the first ten words of the screen's text, as produced by
			// captureFirstFewWords.
			String content = captureFirstFewWords(text, 10);

			// New bookmarks store only a start location, unlike highlights, so the removal test
			// above reaches its start-location comparison when end_location is null.
			ContentValues values = new ContentValues();
			values.put("bookmark_type", "bookmark");
			values.put("book_id", bookId);
			values.put("start_location", startLocation);
			values.put("page_number", currentPageNumber);
			values.put("note", content);

			RMLog.v(TAG, "Adding bookmark to URI: " + bookmarksUri);
			RMLog.v(TAG, "\tBookmark type: bookmark");
			RMLog.v(TAG, "\tBook ID: " + bookId);
			RMLog.v(TAG, "\tStart location: " + startLocation);
			RMLog.v(TAG, "\tPage number: " + currentPageNumber);
			RMLog.v(TAG, "\tNote: " + content);

			// The view is marked bookmarked only after the insert returns; a thrown exception is
			// logged and leaves the state unchanged.
			try {
				getContentResolver().insert(bookmarksUri, values);
				displayToastNotification(getString(R.string.page_bookmark_added));
				m_pageTurner.getCurrentView().setBookmarkState(true);
			} catch (Exception e) {
				Log.e(TAG, "Caught exception from ContentResolver.insert()", e);
			}
		}
	}

	/**
	 * The toast is built with the application object as its context and kept in a static field, so
	 * a second message replaces the text of the existing toast instead of creating another.
	 */
	private void displayToastNotification(String string) {
		if (toast == null) {
			toast = Toast.makeText(dlreader, string, Toast.LENGTH_SHORT);
		}
		else {
			toast.setText(string);
		}
		toast.show();
	}

	/**
	 * Returns the first n whitespace-separated words of s joined by single spaces, or all of them
	 * when there are fewer; n must be positive.
	 */
	protected static String captureFirstFewWords(String s, int n) throws IllegalArgumentException
	{
		String result = "";
		String regularExpression = "\\s+";
		if (n <= 0)
		{
			throw new IllegalArgumentException("Expected a positive number of words");
		}

		// Split the string by white space, limiting to n+1 tokens in case there
		// are more than n words.
		String[] chunks = s.split(regularExpression, n + 1);

		// Format the first n words with a space in between each into a string
		// and return it
		int nChunks;
		// split with limit n + 1 stops after n splits and leaves the remainder in the last chunk,
		// which is then dropped. For "a b c d" with n = 2 the chunks are [a, b, c d]; the length 3
		// equals n + 1, so two chunks are used and the result is "a b". With n = 10 and four words
		// the array has four chunks and all of them are used.
		if (chunks.length == n + 1) {
			nChunks = chunks.length - 1;
		}
		else {
			// We don't have more than n words, so use them all.
			nChunks = chunks.length;
		}

		for (int i = 0; i < nChunks; ++i) {
			assert(chunks[i].length() > 0);
			result += chunks[i];
			// Add a space between each word, but not after the last word
			if (i != nChunks-1) {
				result += " ";
			}
		}

		return result;
	}

	/**
	 * Inserts a new highlight row without checking for overlaps;
	 * OnHighlightActionItemClickListener merges overlapping highlights through
	 * modifyHighlightRange and combineHighlights instead. The page number stored is the current
	 * screen's, which the later five-page window queries rely on.
	 */
	public void addTextHighlight(TextRange textHighlight) {
		Uri bookmarksUri = DLReaderDataCommon.Bookmarks.CONTENT_URI;
		String bookId = getBookId();
		int currentPageNumber = mBookAdapter.getCurrentPageNumber();
		String startLocation = textHighlight.getStartLocation();
		String endLocation = textHighlight.getEndLocation();

		String text = mBookAdapter.getTextAtLocation(startLocation, endLocation);

		ContentValues values = new ContentValues();
		values.put("bookmark_type", "highlight");
		values.put("book_id", bookId);
		values.put("start_location", startLocation);
		values.put("end_location", endLocation);
		values.put("page_number", currentPageNumber);
		values.put("content", text);

		try {
			getContentResolver().insert(bookmarksUri, values);
		} catch (Exception e) {
			Log.e(TAG, "Caught exception from ContentResolver.insert()", e);
		}
	}

	/**
	 * Deletes by an exact match on book, type, start and end, so the range passed must be the
	 * stored one, as returned by getHighlightsForCurrentScreen.
	 */
	public void removeTextHighlight(TextRange textHighlight) {
		Uri highlightUrl = DLReaderDataCommon.Bookmarks.CONTENT_URI;

		String where = String.format("(%s=?) AND (%s=?) AND (%s=?) AND (%s=?)",
				"book_id",
				"bookmark_type",
				"start_location",
				"end_location");

		String[] selectionArgs = new String[] {
				String.valueOf(getBookId()),
				"highlight",
				textHighlight.getStartLocation(),
				textHighlight.getEndLocation(),
		};

		int nDeleted = getContentResolver().delete(highlightUrl, where, selectionArgs);
		RMLog.d(TAG, "Deleted " + nDeleted + " highlight(s)");
	}

	/**
	 * Collects the highlights that touch the current screen. Rows within five pages of the current
	 * page are fetched, and each is kept if its start or end falls in [screen start, screen end),
	 * or if it begins before the screen and ends at or after the screen's end, covering the whole
	 * screen.
	 */
	ArrayList<TextRange> getHighlightsForCurrentScreen() {
		ArrayList<TextRange> results = new ArrayList<TextRange>();

		String[] projection = new String[] {
				"book_id",
				"bookmark_type",
				"page_number",
				"start_location",
				"end_location",
		};

		String selection = String.format("(%s=?) AND (%s=?) AND (%s BETWEEN ? AND ?)",
				"book_id",
				"bookmark_type",
				"page_number");

		// Same clamped five-page window as toggleBookmark; on page 0 of a 3-page book it spans
		// pages 0 to 2.
		int currentPage = mBookAdapter.getCurrentPageNumber();
		int pageCount = mBookAdapter.getPageCount();
		int startPage = currentPage - 5;
		int endPage = currentPage + 5;

		if (startPage < 0)
		{
			startPage = 0;
		}
		if (endPage >= pageCount)
		{
			endPage = pageCount - 1;
		}

		String[] selectionArgs = new String[] {
				String.valueOf(getBookId()),
				"highlight",
				String.valueOf(startPage),
				String.valueOf(endPage),
		};

		Cursor cursor = null;
		try
		{
			cursor = getContentResolver().query(DLReaderDataCommon.Bookmarks.CONTENT_URI, projection, selection, selectionArgs, null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error querying for highlights near page " + currentPage, e);
		}

		String screenStart = mBookAdapter.getStartOfCurrentScreen();
		String screenEnd = mBookAdapter.getEndOfCurrentScreen();

		while (cursor.moveToNext()) {
			boolean highlightStartsOnScreen = false;
			boolean highlightEndsOnScreen = false;
			int columnIndex = cursor.getColumnIndex("start_location");
			String highlightStart = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex("end_location");
			String highlightEnd = cursor.getString(columnIndex);

			// See if the current screen holds the start location of the highlight
			if (mBookAdapter.compareLocations(screenStart, highlightStart) <= 0) {
				if (mBookAdapter.compareLocations(highlightStart, screenEnd) < 0) {
					highlightStartsOnScreen = true;
				}
			}

			// See if the current screen holds the end location of the highlight
			if (mBookAdapter.compareLocations(screenStart, highlightEnd) <= 0) {
				if (mBookAdapter.compareLocations(highlightEnd, screenEnd) < 0) {
					highlightEndsOnScreen = true;
				}
			}

			// A highlight that starts before the screen and ends on it is caught by the end test.
			// One that starts and ends off screen but spans it is caught by the else branch.
			if (highlightStartsOnScreen || highlightEndsOnScreen) {
				// Screen view contains the start or end of this highlight, so add it to the list
				results.add(new TextRange(highlightStart, highlightEnd));
			}
			else {
				// Check to see if the screen is within the highlight range
				if (mBookAdapter.compareLocations(highlightStart, screenStart) < 0) {
					if (mBookAdapter.compareLocations(highlightEnd, screenEnd) >= 0) {
						results.add(new TextRange(highlightStart, highlightEnd));
					}
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return results;
	}

	/**
	 * Rewrites the stored highlight found by highlight's old start and end so that it covers
	 * range. The content is re-read from the book for the new range, and the note is the one
	 * passed, which the single-overlap create path gives as null. Returns what
	 * updateBookmarkRecord reports.
	 */
	protected boolean modifyHighlightRange(TextRange highlight, TextRange range, String note)
	{
		String rangeStart = range.getStartLocation();
		String rangeEnd = range.getEndLocation();
		String content = mBookAdapter.getTextAtLocation(rangeStart, rangeEnd);

		return dlreader.updateBookmarkRecord(
				String.valueOf(getBookId()),
				"highlight",
				content, note,
				highlight.getStartLocation(),
				highlight.getEndLocation(),
				rangeStart, rangeEnd);
	}

	/**
	 * Merges the overlapping highlights and range into one record. The highlights are sorted by
	 * TextRangeComparator, their notes joined in that order and their ranges unioned with range.
	 * The first entry of highlights as passed, not the first in sorted order, receives the union,
	 * and the others are deleted only if that update succeeded. Returns false for a null or empty
	 * list.
	 */
	protected boolean combineHighlights(ArrayList<TextRange> highlights, TextRange range)
	{
		boolean result = false;

		if (highlights != null && !highlights.isEmpty())
		{
			// A TreeSet drops entries its comparator calls equal, so two highlights that compare
			// as 0 give one note and one range.
			Comparator<TextRange> comparator = new TextRangeComparator<TextRange>(mBookAdapter);
			SortedSet<TextRange> sortedHighlights = new TreeSet<TextRange>(comparator);
			sortedHighlights.addAll(highlights);

			StringBuilder notes = new StringBuilder();
			// union starts from range, so the merged highlight also covers the selected text; the
			// null check in the loop only matters when range is null.
			TextRange union = range;
			for (TextRange highlight : sortedHighlights)
			{
				String highlightStart = highlight.getStartLocation();
				String highlightEnd = highlight.getEndLocation();

				// Notes come from the stored rows and empty ones are skipped, so notes "A" and "B"
				// become A, a blank line, then B.
				ContentValues highlightValues = dlreader.getHighlightRecord(getBookId(), highlightStart, highlightEnd);
				if (highlightValues != null) {
					String note = highlightValues.getAsString("note");
					if (!TextUtils.isEmpty(note)) {
						if (!TextUtils.isEmpty(notes)) {
							notes.append("\n\n");
						}
						notes.append(note);
					}
				}

				if (union == null) {
					union = highlight;
				}
				else {
					union = TextRange.union(mBookAdapter, union, highlight);
				}
			}

			// Set the range of the first highlight using the new combined highlight range
			result = modifyHighlightRange(highlights.get(0), union, notes.toString());
			if (result == true) {
				// Remove the rest of the highlights
				for (int index = 1; index < highlights.size(); ++index) {
					TextRange highlight = highlights.get(index);
					removeTextHighlight(highlight);
				}
			}
		}

		return result;
	}

	public TextRange getSelectedText()
	{
		return m_selectedText;
	}

	/**
	 * Clearing also clears the initial selection. A non-null range replaces the selection only if
	 * it lies wholly between the screen's start and end; otherwise the previous selection stays
	 * and a warning is logged.
	 */
	public void setSelectedText(TextRange text)
	{
		if (text == null)
		{
			m_selectedText = null;
			setInitialSelectedText(null);
		}
		else
		{
			String screenStart = mBookAdapter.getStartOfCurrentScreen();
			String screenEnd = mBookAdapter.getEndOfCurrentScreen();
			String textStart = text.getStartLocation();
			String textEnd = text.getEndLocation();

			if ((mBookAdapter.compareLocations(screenStart, textStart) <= 0) &&
					(mBookAdapter.compareLocations(textEnd, screenEnd) <= 0))
			{
				m_selectedText = text;
			}
			else
			{
				Log.w(TAG, "Text selection is not on the current screen! -- (" + textStart + ", " + textEnd + ")");
			}
		}
	}

	protected TextRange getInitialSelectedText() {
		return m_initialSelectedText;
	}

	/**
	 * Same on-screen check as setSelectedText. An accepted word becomes both the drag anchor and
	 * the current selection, while null clears only the anchor.
	 */
	protected void setInitialSelectedText(TextRange text) {
		if (text == null) {
			m_initialSelectedText = null;
		}
		else {
			String screenStart = mBookAdapter.getStartOfCurrentScreen();
			String screenEnd = mBookAdapter.getEndOfCurrentScreen();
			String textStart = text.getStartLocation();
			String textEnd = text.getEndLocation();

			if ((mBookAdapter.compareLocations(screenStart, textStart) <= 0) &&
					(mBookAdapter.compareLocations(textEnd, screenEnd) <= 0))
			{
				m_initialSelectedText = text;
				setSelectedText(text);
			}
			else
			{
				Log.w(TAG, "Text selection is not on the current screen! -- (" + textStart + ", " + textEnd + ")");
			}
		}
	}

	/**
	 * Records the reflow choice in both places prepareBookForDrawing reads: viewerPreferences and
	 * the book row's reflow_enabled column. Nothing is written when there is no book URI.
	 */
	protected void setDBReflowField(boolean enabled) {
		if (m_bookURI != null) {
			ContentValues values = new ContentValues();
			viewerPreferencesEditor.putInt(REFLOW_PREF, enabled ? REFLOW_ON : REFLOW_OFF);
			viewerPreferencesEditor.commit();

			values.put("reflow_enabled", enabled ? 1 : 0);
			try {
				getContentResolver().update(m_bookURI, values, null, null);
			} catch (IllegalArgumentException e) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
			}
		}
	}

	/**
	 * The margins array is ordered top, right, bottom, left and holds its numbers as strings.
	 */
	private void setDefaultMargins() {
		double top = Double.parseDouble(getResources().getStringArray(R.array.margins)[0]);
		double right = Double.parseDouble(getResources().getStringArray(R.array.margins)[1]);
		double bottom = Double.parseDouble(getResources().getStringArray(R.array.margins)[2]);
		double left = Double.parseDouble(getResources().getStringArray(R.array.margins)[3]);

		mBookAdapter.setMargins(top, right, bottom, left);
	}

	/**
	 * Looks up textColorHighlight in the platform TextAppearance style; when the theme does not
	 * define it, the color stays green. The TypedArray is recycled before returning.
	 */
	private int getHighlightColor(Context ctx)
	{
		int color = Color.GREEN;
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ctx, android.R.style.TextAppearance);

		TypedArray appearance = contextThemeWrapper.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textColorHighlight });
		if (appearance.getIndexCount() > 0)
		{
			int attr = appearance.getIndex(0);
			color = appearance.getColor(attr, color);
		}

		appearance.recycle();
		return color;
	}

	private int getLinkHighlightColor()
	{
		return getHighlightColor(this);
	}

	private int getSelectedTextColor()
	{
		return getResources().getColor(R.color.textSelectionColor);
	}

	private int getSearchResultHighlightColor()
	{
		return getResources().getColor(R.color.searchResultColor);
	}

	private int getTextHighlightColor()
	{
		return getResources().getColor(R.color.textHighlightColor);
	}

	/**
	 * Configures the adapter and builds the page turner. First the reflow preference is made to
	 * match the book row, forced off when the application disallows reflow or there is no URI.
	 * Then the renderer is created and, for PDFs with reflow on, flow paging is set. The last
	 * location always comes from the row, but pan and zoom only for standard PDFs. Returns whether
	 * the renderer was created, though the page turner is built either way.
	 */
	public boolean prepareBookForDrawing() {
		boolean canDraw = false;
		if (m_bookURI != null) {
			int reflowEnabled;
			String proj[] = { "reflow_enabled" };
			Cursor cursor = getContentResolver().query(m_bookURI, proj, null, null, null);

			// Copy the book's stored reflow setting into the viewer preferences
			if (cursor != null) {
				// A missing row leaves the reflow preference as it was.
				if (cursor.moveToFirst()) {
					reflowEnabled = cursor.getInt(cursor.getColumnIndex("reflow_enabled"));
					if (1 == reflowEnabled && dlreader.isReflowAllowed()) {
						viewerPreferencesEditor.putInt(REFLOW_PREF, REFLOW_ON);
						viewerPreferencesEditor.commit();
					}
					else {
						viewerPreferencesEditor.putInt(REFLOW_PREF, REFLOW_OFF);
						viewerPreferencesEditor.commit();
					}
				}
				cursor.close();
			}
		}
		else {
			viewerPreferencesEditor.putInt(REFLOW_PREF, REFLOW_OFF);
			viewerPreferencesEditor.commit();
		}
		
		// Margins and the table of contents root are set only after createRenderer succeeds.
		if (mBookAdapter.createRenderer()) {
			canDraw = true;
			if (dlreader.currentBook.getMimeType().equals(RMBook.RMMimeTypes.PDF) && 
					viewerPreferences.getInt(REFLOW_PREF, REFLOW_OFF) == REFLOW_ON) {
				mBookAdapter.setPageMode(RMBook.PagingMode.FLOW_PAGES);
			}

			setDefaultMargins();
			mBookAdapter.getRootOfToc();
		}
		if (m_bookURI != null) {
			String[] locationProjection = { 
					"location_last_read",
					"zoom_level",
					"pan_x",
					"pan_y"
			};
			Cursor cursor = getContentResolver().query(m_bookURI, locationProjection, null, null, null);
			if (cursor.moveToFirst()) {
				m_lastReadLocation = cursor.getString(cursor.getColumnIndex("location_last_read"));
				// EPUB and reflowed PDF pages keep pan 0 and zoom 1.0, because pinch zoom is only
				// handled for standard PDF pages.
				if (dlreader.currentBook.getMimeType().equals(RMBook.RMMimeTypes.PDF) && 
						viewerPreferences.getInt(REFLOW_PREF, REFLOW_OFF) != REFLOW_ON) {
					mGlobalPanX = cursor.getInt(cursor.getColumnIndex("pan_x"));
					mGlobalPanY = cursor.getInt(cursor.getColumnIndex("pan_y"));
					mGlobalZoomFactor = cursor.getFloat(cursor.getColumnIndex("zoom_level"));
				}
			}
			cursor.close();

			// Update the "Date Last Read" database column
			ContentValues values = new ContentValues();
			// date_last_read is stored as milliseconds since the epoch.
			Long now = Long.valueOf(System.currentTimeMillis());
			values.put("date_last_read", now);
			try {
				getContentResolver().update(m_bookURI, values, null, null);
			} catch (IllegalArgumentException e) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
			}
		}
		// The font size is an index into R.array.text_sizes, default 5, and the array's values are
		// parsed as numbers.
		int sizeIndex = viewerPreferences.getInt(FONT_SIZE_PREF, 5);
		mBookAdapter.setFontSize(Double.parseDouble(getResources().getStringArray(R.array.text_sizes)[sizeIndex]));

		createPageTurner();
		return canDraw;
	}

	/**
	 * Connects the page turner from the layout to the book adapter and to a new PTAdapter.
	 * setCurrentPage runs last, so the adapters, spacing, display and listener are all in place
	 * when the first page is set.
	 */
	private void createPageTurner()
	{
		m_pageTurner = (PageTurner) findViewById(R.id.book);
		// create the adapter that supplies page views to the page turner
		m_ptAdapter = new PTAdapter();
		m_pageTurner.setBookAdapter(mBookAdapter);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Add space between pages
		int gutterWidth = getResources().getInteger(R.integer.gutter_width);
		m_pageTurner.setSpacing(gutterWidth);

		m_pageTurner.setPTAdapter(m_ptAdapter);
		m_pageTurner.setDisplay(display);
		m_pageTurner.setOnPageChangeListener(m_ptAdapter);
		m_pageTurner.setCurrentPage(m_lastReadLocation);

		// The bar registers itself with the page turner in its constructor, so no field here holds
		// it.
		new NavigationBar(this, m_pageTurner);
	}

	// show edit highlight dialogue
	private void showEditHighlightDialog(String startLocation, String endLocation) {
		// The dialog opens only when the stored highlight record holds exactly four values. It
		// receives the row's content and note and reports back through
		// onFinishedEditBookmarkDialog.
		ContentValues highlightData = dlreader.getHighlightRecord(String.valueOf(getBookId()), startLocation, endLocation);

		if (highlightData.size() == 4) {
			FragmentManager fm = getSupportFragmentManager();
			EditBookmarkDialog editBookmarkDialog = new EditBookmarkDialog(String.valueOf(getBookId()), "highlight", 
					highlightData.getAsString("content"), 
					highlightData.getAsString("note"), startLocation, endLocation);
			editBookmarkDialog.show(fm, "fragment_editbookmark");
		}
	}

	/**
	 * Writes the edited note back to the row identified by book id, type and locations.
	 */
	@Override
	public void onFinishedEditBookmarkDialog(String bookID, String bookmarkType,
			String highlightContent, String noteContent, String startLocation,
			String endLocation) {
		dlreader.updateBookmarkRecord(bookID, bookmarkType, highlightContent, noteContent, startLocation, endLocation);
	}
	// show the select font size dialog
	private void showSelectFontSizeDialog() {
		// The dialog reports the chosen index through onFontSizeSelected.
		FragmentManager fm = getSupportFragmentManager();
		SelectFontSizeDialog selectFontSizeDialog = new SelectFontSizeDialog();
		selectFontSizeDialog.show(fm, "fragment_selectfontsize");
	}


	/**
	 * sizeIndex indexes R.array.text_sizes. The page turner gets the new size, the index is saved
	 * for the next prepareBookForDrawing, and the cache is cleared so every page renders again at
	 * the new size.
	 */
	@Override
	public void onFontSizeSelected(int sizeIndex) {
		float fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[sizeIndex]);
		m_pageTurner.changeFontSize(fontSize);
		viewerPreferencesEditor.putInt(FONT_SIZE_PREF, sizeIndex);
		viewerPreferencesEditor.commit();
		clearCacheAndResetPageTurner();
	}

	/**
	 * Handles the items chosen from the text context menu
	 */
	public class OnHighlightActionItemClickListener implements QuickAction.OnActionItemClickListener
	{
		/**
		 * Acts on the text the menu was last anchored to. Create adds a new highlight when nothing
		 * overlaps, extends the one overlapping highlight, or merges several into one. Delete
		 * removes every overlapping highlight, and edit opens the note dialog for the anchor's own
		 * start and end. After create and delete, the current view's highlight list is reloaded
		 * before it is invalidated.
		 */
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId)
		{
			TextRange anchorText = getLastContextMenuAnchor();
			if (anchorText != null)
			{
				// Collect the highlights on the screen that overlap the anchor text
				ArrayList<TextRange> highlights = getHighlightsForCurrentScreen();
				// Only highlights that TextRange.intersects reports as overlapping the anchor are
				// acted on.
				ArrayList<TextRange> overlappedHighlights = new ArrayList<TextRange>();
				for (TextRange highlight : highlights)
				{
					if (TextRange.intersects(mBookAdapter, highlight, anchorText)) {
						overlappedHighlights.add(highlight);
					}
				}

				switch (actionId) {
				case CREATE_HIGHLIGHT:
					// The selection is cleared first so the new highlight is drawn with
					// textHighlightPaint alone, without the selection color.
					setSelectedText(null);
					if (overlappedHighlights.isEmpty()) {
						addTextHighlight(anchorText);
					}
					else if (overlappedHighlights.size() == 1) {
						// Extend the existing highlight to cover the anchor text
						TextRange highlight = overlappedHighlights.get(0);
						TextRange union = TextRange.union(mBookAdapter, highlight, anchorText);
						modifyHighlightRange(highlight, union, null);
					}
					else {
						combineHighlights(overlappedHighlights, anchorText);
					}
					m_pageTurner.getCurrentView().setHighlightList(getHighlightsForCurrentScreen());
					m_pageTurner.invalidate();
					break;

				case DELETE_HIGHLIGHT:
					for (TextRange highlight : overlappedHighlights) {
						removeTextHighlight(highlight);
					}
					m_pageTurner.getCurrentView().setHighlightList(getHighlightsForCurrentScreen());
					m_pageTurner.invalidate();
					break;

				// Edit uses the anchor's exact locations, which match a stored highlight when the
				// menu was opened by tapping one.
				case EDIT_HIGHLIGHT:
					showEditHighlightDialog(anchorText.getStartLocation(), anchorText.getEndLocation());
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * One screen of the book. Three stacked images make the picture: the base page bitmap, a
	 * hi-res render of the visible area for standard PDFs, and an annotation bitmap on top.
	 * getPageMatrix gives the screen position: mDefaultZoomMatrix fits the page's natural size to
	 * the display, mCurrMatrix applies the user's zoom and pan, and mDefaultOffsetMatrix centers
	 * the result.
	 */
	public class PageView extends FrameLayout
	{
		private static final String TAG = "DL Reader [ReadActivity(PageView)]";

		/**
		 * Base render at the natural page size, or at display size for reflowed PDFs; it is shared
		 * with the memory cache.
		 */
		private RMSurface m_rmSurface;
		/**
		 * Render of only the visible area at the current zoom, made again after each pan or zoom
		 * settles.
		 */
		private RMSurface mHiResSurface;
		private ProgressBar m_progressSpinner = null;
		private ImageView m_page = null;
		private ImageView mHiResView = null;
		private ImageView mAnnotationView = null;
		private Canvas mAnnotationCanvas = null;

		/**
		 * Set whenever a render or a pan/zoom change is needed. onDraw clears it before scheduling
		 * work, so repeated invalidations redraw the annotations without rendering the page again.
		 */
		public boolean m_needsRedraw = true;
		/**
		 * Location of the screen this view shows, taken when the view was built; render tasks move
		 * the book here if it is elsewhere.
		 */
		public String m_pageLocation = null;
		public String m_last_pageLocationTag = null;
		/**
		 * User zoom and pan as a matrix; every gesture handler keeps it in step with
		 * mCurrZoomFactor, mCurrPanX and mCurrPanY.
		 */
		private Matrix mCurrMatrix = new Matrix();
		private Matrix mDefaultZoomMatrix = new Matrix();
		private Matrix mDefaultOffsetMatrix = new Matrix();
		/**
		 * Zoom and pan relative to the fit-to-screen page; pan is in screen pixels.
		 */
		private float mCurrZoomFactor = 1.0f;
		private float mCurrPanX = 0.0f;
		private float mCurrPanY = 0.0f;
		/**
		 * Fit-to-screen scale and centering offsets, computed in the constructor;
		 * calculateDefaultOffsets updates the offsets.
		 */
		private float mDefaultZoomFactor = 1.0f;
		private float mDefaultOffsetX = 0.0f;
		private float mDefaultOffsetY = 0.0f;
		/**
		 * Link areas of this page, read through submitRMSDKOperation after each base render or
		 * cache hit; m_highlightedLink is the one under the current touch.
		 */
		private RMLinkInfo[] m_Links = null;
		private RMLinkInfo m_highlightedLink = null;

		private GestureDetectorCompat mGestureDetector = null;
		private ScaleGestureDetector mScaleGestureDetector = null;
		private LongTouchDetector mLongTouchDetector = null;
		private PVGestureListener mGestureListener = null;

		PageViewEventListener mEventListener = null;

		/**
		 * mIsZooming and mIsPanning mark a gesture in progress; mHasZoomed and mHasPanned ask
		 * onDraw for a new hi-res render once it ends.
		 */
		private boolean mIsZooming = false;
		private boolean mIsPanning = false;
		private boolean mHasZoomed = false;
		private boolean mHasPanned = false;

		/**
		 * Highlights on this screen and their text boxes, rebuilt together by setHighlightList.
		 */
		private ArrayList<TextRange> mHighlights = null;
		private ArrayList<RectF> mHighlightRects = null;

		PageViewType mPageType;
		private boolean mIsBookmarked;
		/**
		 * Cache key made by makePageCacheTag from the page location.
		 */
		public String m_pageCacheTag;
		/**
		 * Display size from the page turner and the page's natural size from the adapter, both
		 * fixed at construction.
		 */
		private Point mDisplaySize;
		private RectF mNaturalSize;


		public PageView(Context context)
		{
			super(context);

			// The page type comes from the book's mode at construction, so a view built before a
			// paging change keeps its old type.
			if (dlreader.currentBook.inStandardPDFMode()) {
				mPageType = PageViewType.STANDARD_PDF;
			}
			else if (dlreader.currentBook.inReflowedPDFMode()) {
				mPageType = PageViewType.REFLOW_PDF;
			}
			else {
				mPageType = PageViewType.EPUB;
			}

			// Bookmark state, highlights and location all describe the adapter's current screen at
			// the moment the view is created.
			mIsBookmarked = checkForBookmarkOnPage();
			setHighlightList(getHighlightsForCurrentScreen());

			m_pageLocation = mBookAdapter.getStartOfCurrentScreen();
			m_pageCacheTag = makePageCacheTag(m_pageLocation);

			// One listener object serves the tap, scale and long-touch detectors.
			mGestureListener = new PVGestureListener();
			mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
			mScaleGestureDetector = new ScaleGestureDetector(context, mGestureListener);
			mLongTouchDetector = new LongTouchDetector(context, mGestureListener);
			mGestureDetector.setIsLongpressEnabled(true);  // Just in case we need a "standard" long press

			// Progress spinner must be created first so it can appear on top of the page
			m_progressSpinner = new ProgressBar(context);
			// Children are layered in the order they are added: spinner, page, hi-res (standard
			// PDF only) and annotation layer, each drawn above the ones before it.
			addView(m_progressSpinner, mSpinnerLayoutParams);

			m_page = new ImageView(context);
			addView(m_page, mPageLayoutParams);
			m_page.setScaleType(ImageView.ScaleType.MATRIX);

			if (mPageType == PageViewType.STANDARD_PDF) {
				mHiResView = new ImageView(context);
				addView(mHiResView, mPageLayoutParams);
				mHiResView.setScaleType(ImageView.ScaleType.MATRIX);
			}

			// Annotation view must go last so it can appear on top of the page
			mAnnotationView = new ImageView(context);
			addView(mAnnotationView, mPageLayoutParams);
			mAnnotationView.setScaleType(ImageView.ScaleType.MATRIX);

			mDisplaySize = m_pageTurner.getDisplaySize();
			mNaturalSize = mBookAdapter.getNaturalSize();

			// PageView is initialized to global zoom and pan positions.  PageView then
			//  keeps track of the zoom and pan positions in its private member vars.
			mCurrZoomFactor = mGlobalZoomFactor;
			mCurrPanX = mGlobalPanX;
			mCurrPanY = mGlobalPanY;

			// Never start below the minimum zoom level
			mCurrZoomFactor = Math.max(ZOOM_MIN, mCurrZoomFactor);

			// Worked example: a 1080 by 1920 display and a 612 by 792 page give ratios 1.765 and
			// 2.424. The smaller, 1.765, fits the width, so the centering offsets become 0 across
			// and (1920 - 1397.6) / 2, about 261 pixels, down.
			float horizontalAspectRatio = mDisplaySize.x / mNaturalSize.width();
			float verticalAspectRatio = mDisplaySize.y / mNaturalSize.height();

			// Default zoom is set so that the whole page is displayed
			mDefaultZoomFactor = Math.min(horizontalAspectRatio, verticalAspectRatio);

			// Therefore we may need to offset the page so that it is centered
			mDefaultOffsetX = (mDisplaySize.x - mNaturalSize.width() * mDefaultZoomFactor) / 2.0f;
			mDefaultOffsetY = (mDisplaySize.y - mNaturalSize.height() * mDefaultZoomFactor) / 2.0f;

			// Use the default zoom matrix to apply the default zoom level to the bitmap
			mDefaultZoomMatrix.postScale(mDefaultZoomFactor, mDefaultZoomFactor);

			mDefaultOffsetMatrix.postTranslate(mDefaultOffsetX, mDefaultOffsetY);

			// Do a null constrainPanning operation in case our page was resized since the last
			//  time we were connected
			PointF panDelta = mGestureListener.constrainPanning(0.0f, 0.0f);
			mCurrPanX -= panDelta.x;
			mCurrPanY -= panDelta.y;

			mCurrMatrix.postScale(mCurrZoomFactor, mCurrZoomFactor);
			mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);

			// A standard PDF view asks for a hi-res render on its first onDraw.
			mHasZoomed = mHasPanned = (mPageType == PageViewType.STANDARD_PDF) ? true : false;

			// Make it transparent so we can set the background color of the PageTurner instead
			setBackgroundColor(Color.TRANSPARENT);
		}


		public void setPageViewEventListener(PageViewEventListener listener)
		{
			mEventListener = listener;
		}

		public PageViewEventListener getPageViewEventListener()
		{
			return mEventListener;
		}

		/**
		 * The link box is no longer drawn on the annotation layer from the next draw on.
		 */
		public void disableHighlightedLink()
		{
			m_highlightedLink = null;
		}

		/**
		 * Builds the key "location~orientation~fontTag". With orientation 1 and font size 1.25, a
		 * location L becomes L~1~12500, so a change of orientation or font size misses the cache.
		 */
		private String makePageCacheTag(String location)
		{
			// Compute the font size tag.  This is required to ensure cache misses when we change the
			// font size.  The "size" string isn't very readable, so we multiply the value by 10,000
			// to get a really large int to get a more readable value.
			int fontSizeTag = (int)(10000.0 * mBookAdapter.getFontSize());

			return String.format("%s~%d~%d", location, m_orientation, fontSizeTag);
		}

		public boolean getBookmarkState()
		{
			return mIsBookmarked;
		}

		public void setBookmarkState(boolean bookmarked)
		{
			mIsBookmarked = bookmarked;
		}

		/**
		 * The boxes are computed once here, so onDraw only paints them; the list passed must not
		 * be null.
		 */
		public void setHighlightList(ArrayList<TextRange> highlights)
		{
			mHighlights = highlights;
			mHighlightRects = new ArrayList<RectF>();

			for (TextRange highlight : mHighlights)
			{
				ArrayList<RectF> currentRects = mBookAdapter.getTextBoxes(highlight, false);
				mHighlightRects.addAll(currentRects);
			}
		}

		/**
		 * Updates only the zoom factor and leaves mCurrMatrix as it is.
		 */
		public void notifyZoomChanged(float factor)
		{
			if (mCurrZoomFactor != factor)
			{
				mCurrZoomFactor = factor;
			}
		}

		/**
		 * Places the view at the start of a page after a seek: the left edge, and the top for
		 * left-to-right books or the bottom for right-to-left ones. The matrix is rebuilt from
		 * scratch and a hi-res render is requested.
		 */
		public void notifyRightPage()
		{
			calculateDefaultOffsets();
			float scaledPageHeight = mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor;
			mCurrPanX = 0.0f;
			if (mBookAdapter.isRightToLeft())
			{
				// Bottom-aligned pan: on a 1920-high display at zoom 2, a 792-point page fitted at
				// 1.765 is about 2795 pixels high with offsetY 0, so the pan is about -875.
				mCurrPanY = mDisplaySize.y - scaledPageHeight - mDefaultOffsetY * 2.0f;
			}
			else
			{
				mCurrPanY = 0.0f;
			}
			mCurrMatrix.setScale(mCurrZoomFactor, mCurrZoomFactor);
			mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);

			mHasPanned = true;
			mHasZoomed = true;
			invalidateWithRedraw();
		}

		/**
		 * Mirror of notifyRightPage: the pan goes to the right edge, with the bottom for
		 * left-to-right books and the top for right-to-left ones. For a 2160-wide page on a
		 * 1080-wide display, X becomes 1080 - 2160 - 0 = -1080.
		 */
		public void notifyLeftPage()
		{
			calculateDefaultOffsets();
			float scaledPageWidth = mNaturalSize.width() * mDefaultZoomFactor * mCurrZoomFactor;
			float scaledPageHeight = mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor;
			mCurrPanX = mDisplaySize.x - scaledPageWidth - mDefaultOffsetX * 2.0f;
			if (mBookAdapter.isRightToLeft())
			{
				mCurrPanY = 0.0f;
			}
			else
			{
				mCurrPanY = mDisplaySize.y - scaledPageHeight - mDefaultOffsetY * 2.0f;
			}
			mCurrMatrix.setScale(mCurrZoomFactor, mCurrZoomFactor);
			mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);

			mHasPanned = true;
			mHasZoomed = true;
			invalidateWithRedraw();
		}

		/**
		 * Notify the PageView that pan/zoom has ended so the hi-res page can be re-rendered
		 */
		public void finishPanZoom()
		{
			// Turns a gesture in progress into a pending hi-res request before forcing a redraw.
			if (mIsPanning)
			{
				mIsPanning = false;
				mHasPanned = true;
			}
			if (mIsZooming)
			{
				mIsZooming = false;
				mHasZoomed = true;
			}

			invalidateWithRedraw();
		}


		public void invalidateWithRedraw()
		{
			m_needsRedraw = true;
			invalidate();
		}


		/**
		 * Recenters the page for the current zoom. In an axis where the scaled page is larger than
		 * the display the offset is 0; otherwise it is half the spare space. The arithmetic is in
		 * ints, so 1920 - 1397 gives 261. The offset matrix is replaced, not appended to.
		 */
		private void calculateDefaultOffsets()
		{
			int scaledPageWidth = (int)(mNaturalSize.width() * mDefaultZoomFactor * mCurrZoomFactor);
			int scaledPageHeight = (int)(mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor);
			int bitmapWidth = Math.min(mDisplaySize.x, scaledPageWidth);
			int bitmapHeight = Math.min(mDisplaySize.y, scaledPageHeight);
			mDefaultOffsetX = (mDisplaySize.x - bitmapWidth) / 2;
			mDefaultOffsetY = (mDisplaySize.y - bitmapHeight) / 2;

			mDefaultOffsetMatrix.setTranslate(mDefaultOffsetX, mDefaultOffsetY);
		}


		/**
		 * Get the current renderer->screen transform
		 */
		private Matrix getPageMatrix() {
			// Order matters: natural page units are first scaled to fit, then the user's zoom and
			// pan are applied in screen pixels, then the centering offset is added.
			Matrix m = new Matrix(mDefaultZoomMatrix);
			m.postConcat(mCurrMatrix);
			m.postConcat(mDefaultOffsetMatrix);
			return m;
		}


		/**
		 * Get the inverse of the current renderer->screen transform
		 */
		private Matrix getInversePageMatrix() {
			// Maps screen touches back into natural page units for the link hit tests.
			Matrix m = new Matrix();
			getPageMatrix().invert(m);
			return m;
		}


		/**
		 * Get the current screen->renderer transform
		 */
		private Matrix getRMSDKMatrix() {
			// Keeps the user zoom but divides the pan by the fit scale, giving it in page units
			// before fitting; a pan of -176.5 pixels at fit scale 1.765 becomes -100.
			Matrix m = new Matrix();
			m.setScale(mCurrZoomFactor, mCurrZoomFactor);

			float transX = mCurrPanX / mDefaultZoomFactor;
			float transY = mCurrPanY / mDefaultZoomFactor;

			m.postTranslate(transX, transY);
			return m;
		}


		/**
		 * Get the current page->screen transform
		 */
		private Matrix getAnnotationMatrix() {
			// Same as getPageMatrix without the fit step; rectangles from getTextBoxes are mapped
			// with it.
			Matrix m = new Matrix(mCurrMatrix);
			m.postConcat(mDefaultOffsetMatrix);
			return m;
		}


		/**
		 * Drawing is split in two. The page image updates only when m_needsRedraw is set, while
		 * the annotation bitmap is cleared and repainted on every call. Renders are handed to
		 * submitRMSDKOperation and their results posted back with runOnUiThread. An
		 * OutOfMemoryError ends the activity.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			try
			{
				if (dlreader != null)
				{
					if (dlreader.currentBook != null)
					{
						if (m_needsRedraw)
						{
							m_needsRedraw = false;
	
							// The hi-res image matches the old pan and zoom, so it is hidden
							// during a gesture and the base page shows through instead.
							if (mHiResView != null && (mIsZooming || mIsPanning))
							{
								mHiResView.setVisibility(View.INVISIBLE);
							}
	
							// The offsets must be current before the page matrix is applied below
							// or used to size the hi-res bitmap.
							calculateDefaultOffsets();
	
							RMSurface cachedSurface = getSurfaceFromMemoryCache(m_pageCacheTag);
							if (cachedSurface != null)
							{
								m_rmSurface = cachedSurface;
	
								// Apply a matrix to the base page bitmap
								if (mPageType == PageViewType.STANDARD_PDF)
								{
									// Only standard PDF pages get the page matrix; EPUB and
									// reflowed pages keep the image view's identity matrix and
									// show as rendered.
									m_page.setImageMatrix(getPageMatrix());
								}
								m_page.setImageBitmap(m_rmSurface.getBitmap());
								m_progressSpinner.setVisibility(View.GONE);

								// A new view of a cached page has no links yet: read them as an uncached draw does
								DLReaderApplication.submitRMSDKOperation(new Runnable() {
									// Links are stored per view, so a cache hit still has to move
									// the book to this page to read them.
									public void run() {
										if (m_pageLocation.compareTo(dlreader.currentBook.getCurrentLocation()) != 0) {
											dlreader.currentBook.jumpToLocation(m_pageLocation);
										}
										m_Links = dlreader.currentBook.getPageLinks();
									}
								});
							}
							else
							{
								// Page isn't cached, so create a worker thread to re-draw the page
								DLReaderApplication.submitRMSDKOperation(new Runnable() {
									public void run() {
										// A surface this view allocated earlier is drawn into
										// again rather than replaced.
										if (m_rmSurface == null) {
											// Bitmap height and width should match that of the surface
											int naturalWidth;
											int naturalHeight;
											if (mPageType == PageViewType.REFLOW_PDF)
											{
												naturalWidth = mDisplaySize.x;
												naturalHeight = mDisplaySize.y;
											}
											else
											{
												naturalWidth = (int)mNaturalSize.width();
												naturalHeight = (int)mNaturalSize.height();
											}
											// Reflowed PDFs render at display size; other pages
											// render at their natural size and are scaled by the
											// page matrix.
											Bitmap bm = Bitmap.createBitmap(naturalWidth, naturalHeight, Bitmap.Config.ARGB_8888);
											try
											{
												m_rmSurface = new RMSurface(bm, m_pageCacheTag, m_orientation);
											}
											catch (IOException ioException)
											{
												Log.e(TAG, "Could not allocate RMSurface in PageView.onDraw()");
												ioException.printStackTrace();
												return;
											}
										}
	
										// Move the book to m_pageLocation and render the bitmap
										if (m_pageLocation.compareTo(dlreader.currentBook.getCurrentLocation()) != 0) {
											// The book has one current location shared by all
											// views, so each task moves it before drawing.
											dlreader.currentBook.jumpToLocation(m_pageLocation);
										}
	
										dlreader.currentBook.draw(m_rmSurface);
	
										// Links are read right after drawing, while the book is
										// still on this page.
										m_Links = dlreader.currentBook.getPageLinks();
	
										addSurfaceToMemoryCache(m_pageCacheTag, m_rmSurface);
	
										Runnable updateImage = new Runnable() {
											public void run() {
												if (mPageType == PageViewType.STANDARD_PDF)
												{
													m_page.setImageMatrix(getPageMatrix());
												}
												m_page.setImageBitmap(m_rmSurface.getBitmap());
												m_progressSpinner.setVisibility(View.GONE);
											}
										};
										// View changes must happen on the UI thread.
										runOnUiThread(updateImage);
									}
								});
							}
	
							// The flags are cleared before the task is queued, so further
							// invalidations do not queue another hi-res render until the next
							// gesture ends.
							if (mHiResView != null && (mHasZoomed || mHasPanned))
							{
								mHasPanned = false;
								mHasZoomed = false;
	
								// Create a new task for rendering our hi-res surface
								DLReaderApplication.submitRMSDKOperation(new Runnable() {
									public void run() {
										// The hi-res bitmap covers only the on-screen page area:
										// the display minus twice each centering offset.
										int bitmapWidth = (int)(mDisplaySize.x - 2.0f * mDefaultOffsetX);
										int bitmapHeight = (int)(mDisplaySize.y - 2.0f * mDefaultOffsetY);
										Bitmap bm = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
	
										try
										{
											mHiResSurface = new RMSurface(bm, "<<hires>>", m_orientation);
										}
										catch (IOException ioException)
										{
											Log.e(TAG, "Could not allocate high resolution RMSurface in PageView.onDraw()");
											ioException.printStackTrace();
											return;
										}
	
										// Move the book to m_pageLocation and render the bitmap
										if (m_pageLocation.compareTo(dlreader.currentBook.getCurrentLocation()) != 0)
										{
											dlreader.currentBook.jumpToLocation(m_pageLocation);
										}
	
										// The book's navigation matrix is swapped only for this
										// draw and then restored, so later base renders use the
										// transform that was there before.
										Matrix oldMatrix = dlreader.currentBook.getNavigationMatrix();
										dlreader.currentBook.setNavigationMatrix(getRMSDKMatrix());
										dlreader.currentBook.draw(mHiResSurface);
										dlreader.currentBook.setNavigationMatrix(oldMatrix);
	
										Runnable updateImage = new Runnable() {
											public void run() {
												// The hi-res pixels already include zoom and pan, so
												// only the centering offset is applied.
												mHiResView.setImageMatrix(mDefaultOffsetMatrix);
												mHiResView.setImageBitmap(mHiResSurface.getBitmap());
												mHiResView.setVisibility(View.VISIBLE);
											}
										};
	
										runOnUiThread(updateImage);
									}
								});
							}
						}
	
	
						// Draw annotations in the annotation layer
						if (mAnnotationCanvas == null)
						{
							// The annotation bitmap is display sized and created once per view.
							RMLog.d(TAG, "PageView.onDraw(): Creating annotation bitmap");
							Bitmap bm = Bitmap.createBitmap(mDisplaySize.x, mDisplaySize.y, Bitmap.Config.ARGB_8888);
							mAnnotationCanvas = new Canvas(bm);
							mAnnotationView.setImageBitmap(bm);
						}
	
	
						// Clear the annotation bitmap
						mAnnotationCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	
						// The dog-ear and link boxes are in natural page units and use the full
						// page matrix.
						mAnnotationCanvas.setMatrix(getPageMatrix());
						if (mIsBookmarked)
						{
							Bitmap dogEar = m_bookmarkBitmap;
							float topEdge = 0.0f;
							// Sizes are divided by the fit scale, so at user zoom 1 the dog-ear
							// shows at its bitmap's pixel size in the top-right corner; a 40-pixel
							// image at fit 1.765 spans about 22.7 page units.
							float leftEdge = mNaturalSize.width() - dogEar.getWidth() / mDefaultZoomFactor;
							float rightEdge = mNaturalSize.width();
							float bottomEdge = dogEar.getHeight() / mDefaultZoomFactor;

							RectF r = new RectF(leftEdge, topEdge, rightEdge, bottomEdge);

							mAnnotationCanvas.drawBitmap(dogEar, null, r, null);
						}
	
						// Draw boxes over the highlighted link
						if (m_highlightedLink != null) {
							RectF[] rects = m_highlightedLink.getRects();
							for (int j = 0; j < rects.length; j++) {
								mAnnotationCanvas.drawRoundRect(rects[j], 3, 3, linkPaint);
							}
						}
	
	
						// Search hits, highlights and selection come from getTextBoxes and use the
						// matrix without the fit step.
						mAnnotationCanvas.setMatrix(getAnnotationMatrix());
	
						// Draw search result on the page
						if (m_searchResult != null)
						{
							ArrayList<RectF> boxes = mBookAdapter.getTextBoxes(m_searchResult, false);
							for (RectF rect : boxes)
							{
								mAnnotationCanvas.drawRoundRect(rect, 3, 3, searchResultPaint);
							}
						}
	
						// Draw highlights on the page
						for (RectF rect : mHighlightRects)
						{
							mAnnotationCanvas.drawRoundRect(rect, 3, 3, textHighlightPaint);
						}
	
						// Draw selected text on the page
						if (m_selectedText != null)
						{
							ArrayList<RectF> selectedTextRects = mBookAdapter.getTextBoxes(m_selectedText, false);
							for (RectF rect : selectedTextRects) 
							{
								mAnnotationCanvas.drawRoundRect(rect, 3, 3, selectedTextPaint);
							}
						}
					}
				}
			}
			catch (java.lang.OutOfMemoryError error)
			{
				Log.e(TAG, "PageView.onDraw()--Caught OutOfMemoryError, exiting");
				finish();
			}
		}

		/**
		 * A bookmark counts when its start location lies in [screen start, screen end). Rows come
		 * from the same clamped five-page window as toggleBookmark, and a failing query counts as
		 * no bookmark.
		 */
		private boolean checkForBookmarkOnPage()
		{
			boolean result = false;

			String[] projection = new String[] {
					"book_id",
					"bookmark_type",
					"page_number",
					"start_location",
					"end_location",
			};

			String selection = String.format("(%s=?) AND (%s=?) AND (%s BETWEEN ? AND ?)",
					"book_id",
					"bookmark_type",
					"page_number");

			int currentPage = mBookAdapter.getCurrentPageNumber();
			int pageCount = mBookAdapter.getPageCount();
			int startPage = currentPage - 5;
			int endPage = currentPage + 5;

			if (startPage < 0)
			{
				startPage = 0;
			}
			if (endPage >= pageCount)
			{
				endPage = pageCount - 1;
			}

			String[] selectionArgs = new String[] {
					String.valueOf(getBookId()),
					"bookmark",
					String.valueOf(startPage),
					String.valueOf(endPage),
			};

			Cursor cursor;
			try
			{
				ContentResolver contentResolver = getContext().getContentResolver();
				cursor = contentResolver.query(DLReaderDataCommon.Bookmarks.CONTENT_URI, projection, selection, selectionArgs, null);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error querying for bookmarks near page " + currentPage, e);
				return false;
			}

			RMLog.v(TAG, cursor.getCount() + " bookmarks exist between pages " + startPage + " and " + endPage);

			String startLocation = mBookAdapter.getStartOfCurrentScreen();
			String endLocation = mBookAdapter.getEndOfCurrentScreen();

			while (cursor.moveToNext()) {
				int columnIndex = cursor.getColumnIndex("start_location");
				String bookmarkLocation = cursor.getString(columnIndex);

				if (mBookAdapter.compareLocations(startLocation, bookmarkLocation) <= 0) {
					if (mBookAdapter.compareLocations(bookmarkLocation, endLocation) < 0) {
						RMLog.v(TAG, "bookmark location <" + bookmarkLocation + "> is contained by the screen");
						result = true;
						break;
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			return result;
		}

		/**
		 * Display the context menu close to the provided text range
		 *
		 * @param action The context menu
		 * @param text The text range with which the context menu should be associated
		 */
		protected void displayContextMenuNearText(QuickAction action, TextRange text)
		{
			// Anchors the menu at the first text box, mapped to screen coordinates, and records
			// the range so the item click handler knows what to act on. Nothing is shown when the
			// range has no boxes.
			ArrayList<RectF> rects = mBookAdapter.getTextBoxes(text, false);

			if (rects != null && !rects.isEmpty())
			{
				RectF rect = rects.get(0);

				Matrix transform = getAnnotationMatrix();
				transform.mapRect(rect);

				setLastContextMenuAnchor(text);
				action.show(m_pageTurner.getCurrentView(), rect);
			}
		}

		/**
		 * Complete the selection of text at the end of a movement or long press
		 */
		protected void completeTextSelection() {
			// Chooses the menu items from how the selection meets existing highlights. With none,
			// only create; with one, create and delete when compareSets reports Intersection or
			// Subset, and delete alone for Equivalent or Superset; with several, create and
			// delete. Clearing the initial selection afterwards ends the selection gesture.
			if (getInitialSelectedText() != null) {
				TextRange selectedText = getSelectedText();
				ArrayList<TextRange> overlappedHighlights = new ArrayList<TextRange>();

				for (TextRange highlight : mHighlights)
				{
					if (TextRange.intersects(mBookAdapter, highlight, selectedText)) {
						overlappedHighlights.add(highlight);
					}
				}

				if (overlappedHighlights.size() == 0) {
					// No highlights currently under the selected text
					addCreateHighlightActionItems(textAction);
				}
				else if (overlappedHighlights.size() == 1) {
					// There is only one highlight under the selected text
					TextRange highlight = overlappedHighlights.get(0);
					switch (TextRange.compareSets(mBookAdapter, highlight, selectedText)) {
					case Intersection:
					case Subset:
						// The selected area only partly matches the existing highlight.
						// It's probably best to let the user decide how to deal with this.
						textAction.removeAllActionItems();
						textAction.addActionItem(createHighlightAction);
						textAction.addActionItem(deleteHighlightAction);
						break;

					case Equivalent:
					case Superset:
						// The selected text encompasses the existing area; suggest deleting the current highlight
						textAction.removeAllActionItems();
						textAction.addActionItem(deleteHighlightAction);
						break;
						
					default:
						Log.w(TAG, "Unexpected TextRange comparison result!");
						assert(false);
						break;
					}
				}
				else {
					// There are multiple highlights in the current selection, so let the user
					// decide what to do.
					textAction.removeAllActionItems();
					textAction.addActionItem(createHighlightAction);
					textAction.addActionItem(deleteHighlightAction);
				}

				displayContextMenuNearText(textAction, selectedText);
				setInitialSelectedText(null);
			}
		}

		/**
		 * Handles all touch events for the PageView. ScaleGestureDetector and
		 * LongTouchDetector handle scaling and long touches through the gesture listener.
		 * GestureDetector is the fallback for detecting most other gestures.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Every event reaches all three detectors, because each call sits on the left of its
			// || and so always runs. checkMotionEnded runs last to catch the finger lifting.
			boolean retval = false;

			retval = mLongTouchDetector.onTouchEvent(ev);
			retval = mScaleGestureDetector.onTouchEvent(ev) || retval;
			retval = mGestureDetector.onTouchEvent(ev) || retval;

			mGestureListener.checkMotionEnded(ev);
			return retval;
		}

		/**
		 * Return the text range of the word containing the touch point (x, y).
		 */
		private TextRange getSingleWord(float x, float y) {
			// Finds the word under a touch. For EPUB, it hit tests the point and walks content
			// iterators backwards and forwards while the characters are letters or digits; for
			// standard PDF, it asks the adapter for the word boundary. Reflowed PDFs, other types
			// and misses return null.
			TextRange result = null;

			switch(dlreader.currentBook.getMimeType())
			{
			case EPUB:
			{
				String hitLocation = mBookAdapter.hitTest(x, y, RMHitTestFlags.NONE);
				if (!TextUtils.isEmpty(hitLocation)) {
					RMLocation hit = null;
					try
					{
						hit = mBookAdapter.getLocationFromBookmark(hitLocation);
					}
					catch (Exception exception)
					{
						Log.e(TAG, "Exception thrown creating RMLocation!", exception);
						break;
					}

					int flags = RMContentIteratorFlags.NONE;
					String character;

					// Move backwards past the letters and digits of the word
					RMContentIterator previousIterator = mBookAdapter.getContentIterator(hit);
					do
					{
						character = RMContentIteratorThreadAdapter.previous(previousIterator, flags);
					} while (TextUtils.isEmpty(character) == false && Character.isLetterOrDigit(character.charAt(0)) == true);
					RMLocation start = RMContentIteratorThreadAdapter.getCurrentLocation(previousIterator);

					// Move forwards past the letters and digits of the word
					RMContentIterator nextIterator = mBookAdapter.getContentIterator(hit);
					do
					{
						character = RMContentIteratorThreadAdapter.next(nextIterator, flags);
					} while (TextUtils.isEmpty(character) == false && Character.isLetterOrDigit(character.charAt(0)) == true);
					RMLocation end = RMContentIteratorThreadAdapter.getCurrentLocation(nextIterator);

					// A range is made only when start strictly precedes end.
					if (RMLocationThreadAdapter.compareTo(start, end) < 0)
					{
						String startLocation = RMLocationThreadAdapter.getBookmark(start);
						String endLocation = RMLocationThreadAdapter.getBookmark(end);
						result = new TextRange(startLocation, endLocation);
					}

					// Native locations and iterators are released once their bookmarks have been
					// read.
					if (hit != null) {
						RMLocationThreadAdapter.release(hit);
					}
					if (start != null) {
						RMLocationThreadAdapter.release(start);
					}
					if (end != null) {
						RMLocationThreadAdapter.release(end);
					}
					if (previousIterator != null) {
						RMContentIteratorThreadAdapter.release(previousIterator);
					}
					if (nextIterator != null) {
						RMContentIteratorThreadAdapter.release(nextIterator);
					}
				}
				break;
			}
			case PDF:
				if (mPageType != PageViewType.REFLOW_PDF)
				{
					// The touch point minus the centering offset is tested with the current zoom
					// and pan swapped into the navigation matrix, which is restored afterwards.
					float hitX = x - mDefaultOffsetX;
					float hitY = y - mDefaultOffsetY;

					Matrix oldMatrix = mBookAdapter.getNavigationMatrix();
					mBookAdapter.setNavigationMatrix(getRMSDKMatrix());

					// getWordBoundary fills these outputs; a zero handle for any of hit, start or
					// end means no word was found.
					long[] locations = new long[]{0, 0, 0};
					double[] wordBoundsDevice = new double[]{-1, -1, -1, -1};
					double[] wordBoundsDocument = new double[]{-1, -1, -1, -1};
					mBookAdapter.getWordBoundary(hitX, hitY, RMHitTestFlags.SELECT,
							locations, wordBoundsDevice, wordBoundsDocument,
							mBookAdapter.getCurrentPageNumber(), true);

					mBookAdapter.setNavigationMatrix(oldMatrix);

					boolean isOutputValid = true;
					for (long locationId : locations)
					{
						if (locationId == 0)
						{
							isOutputValid = false;
							break;
						}
					}

					if (isOutputValid)
					{
						RMLocation hit = null;
						RMLocation start = null;
						RMLocation end = null;
						String startLocation = null;
						String endLocation = null;
						try
						{
							// The handles wrap the returned location ids and are released in
							// finally even if reading a bookmark throws.
							hit = new RMLocation(locations[0]);
							start = new RMLocation(locations[1]);
							end = new RMLocation(locations[2]);

							startLocation = RMLocationThreadAdapter.getBookmark(start);
							endLocation = RMLocationThreadAdapter.getBookmark(end);
						}
						catch (Exception e)
						{
							Log.e(TAG, "Error creating RMLocation", e);
						}
						finally
						{
							if (hit != null)
							{
								RMLocationThreadAdapter.release(hit);
							}
							if (start != null)
							{
								RMLocationThreadAdapter.release(start);
							}
							if (end != null)
							{
								RMLocationThreadAdapter.release(end);
							}
						}

						// Both locations must be non-empty strings to form a range.
						if (!(TextUtils.isEmpty(startLocation) || TextUtils.isEmpty(endLocation)))
						{
							result = new TextRange(startLocation, endLocation);
						}
					}
				}
				break;
			default:
				// Don't support this feature in other modes
				break;
			}

			return result;
		}

		/**
		 * Add create highlight action item to the quick action
		 * @param quickAction
		 */
		private void addCreateHighlightActionItems(QuickAction quickAction) {
			quickAction.removeAllActionItems();
			quickAction.addActionItem(createHighlightAction);
		}

		/**
		 * Add modify highlight action item to the quick action. 
		 * @param quickAction
		 */
		private void addModifyHighlightActionItems(QuickAction quickAction) {
			quickAction.removeAllActionItems();
			quickAction.addActionItem(deleteHighlightAction);
			quickAction.addActionItem(editHighlightAction);
		}

		/**
		 * This class handles pan gestures, scaling, link hits, and zoom gesture completion.
		 */
		public class PVGestureListener extends GestureDetector.SimpleOnGestureListener implements
												ScaleGestureDetector.OnScaleGestureListener,
												LongTouchDetector.OnLongTouchListener
		{
			/**
			 * Gesture state for one touch: whether it began on a link or on the bookmark corner,
			 * the pinch focus point, and which rectangle of the link was hit.
			 */
			boolean mInLinkBox = false;
			boolean mInBookmarkBox = false;
			private float mScaleFocusX = 0.0f;
			private float mScaleFocusY = 0.0f;
			int mBoxNum = -1;

			/**
			 * Every touch starts by testing links and the bookmark corner; returning true keeps
			 * the detector sending the rest of the gesture.
			 */
			@Override
			public boolean onDown(MotionEvent e)
			{
				float x = e.getX();
				float y = e.getY();

				mInLinkBox = findLinkHit(x, y);
				mInBookmarkBox = bookmarkHitTest(x, y);

				RMLog.d(TAG, "onDown(): x, y: " + x + ", " + y);

				return true;
			}


			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				boolean consumed = false;

				// Never handle scrolling during scaling
				if (!mIsZooming)
				{
					// A scroll checks again that the finger is still on the link or corner, then
					// moves the page by the constrained distance. It returns true only while the
					// finger is still on a link or the corner.
					mIsPanning = true;
					float x = e2.getX();
					float y = e2.getY();

					if (mInLinkBox)
					{
						mInLinkBox = verifyLinkHit(x, y);
					}
					else if (mInBookmarkBox)
					{
						mInBookmarkBox = bookmarkHitTest(x, y);
					}

					PointF distance = constrainPanning(distanceX, distanceY);
					// Detector distances are the finger's movement reversed, so the pan moves by
					// their negation.
					mCurrMatrix.postTranslate(-distance.x, -distance.y);
					mCurrPanX += -distance.x;
					mCurrPanY += -distance.y;
					m_needsRedraw = true;
					ViewCompat.postInvalidateOnAnimation(m_page);

					if ((mInLinkBox == true) || (mInBookmarkBox == true)) {
						consumed = true;
					}
				}

				return consumed;
			}


			/**
			 * Tap priority: first an existing selection (a tap on it shows the create menu, a tap
			 * elsewhere clears it), then a tapped highlight in EPUB or standard PDF, then a link
			 * or the bookmark corner found at onDown. A tap no step consumed goes to
			 * mEventListener.
			 */
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				// onSingleTapUp and onSingleTapConfirmed "steal" taps in the call flow, unless we
				// return false from them.  Any taps chained to those methods should properly consume
				// the tap event.
				boolean retval = false;
				float x = e.getX();
				float y = e.getY();

				if (m_selectedText != null) {
					ArrayList<RectF> rects = mBookAdapter.getTextBoxes(m_selectedText, false);
					boolean selectedTextWasTapped = false;
					for (RectF rect : rects) {
						// Map the rect to screen coordinates, as for highlights below
						getAnnotationMatrix().mapRect(rect);
						if (rect.contains(x, y)) {
							selectedTextWasTapped = true;
							break;
						}
					}

					if (selectedTextWasTapped) {
						addCreateHighlightActionItems(textAction);
						displayContextMenuNearText(textAction, m_selectedText);
					}
					else {
						setSelectedText(null);
					}
					retval = true;
				}

				// Check whether an existing highlight was tapped
				if (mPageType == PageViewType.EPUB || mPageType == PageViewType.STANDARD_PDF) {
					// Only the first highlight whose box contains the tap is used.
					TextRange tappedHighlight = null;

					// If the user tapped on a highlight, then present a different quick-action menu
					for (TextRange highlight : mHighlights) {
						ArrayList<RectF> rects = mBookAdapter.getTextBoxes(highlight, false);
						for (RectF rect : rects) {
							// Map the rect to screen coordinates so we can detect touches
							getAnnotationMatrix().mapRect(rect);

							if (rect.contains(x, y)) {
								tappedHighlight = highlight;
								break;
							}
						}

						if (tappedHighlight != null) {
							break;
						}
					}
					if (tappedHighlight != null) {
						addModifyHighlightActionItems(textAction);
						displayContextMenuNearText(textAction, tappedHighlight);
						retval = true;
					}
				}

				if (mInLinkBox == true)
				{
					if (verifyLinkHit(x, y) == true)
					{
						// The tap stayed within the link box, so follow the link
						m_pageTurner.dismissNavigationBar();
						// TYPE_LOCATION moves within the book. TYPE_URL opens a viewer, and when
						// none exists an error box shows the address.
						String location = m_highlightedLink.getData();
						if (m_highlightedLink.getType() == RMLinkInfo.TYPE_LOCATION)
						{
							// Link to a location in this book
							m_pageTurner.setCurrentPage(location);
						}
						else if (m_highlightedLink.getType() == RMLinkInfo.TYPE_URL)
						{
							// External web link
							try
							{
								getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
							}
							catch (ActivityNotFoundException e1)
							{
								showErrorBox(getString(R.string.bad_web_URI) + " " + location);
							}
						}

						m_highlightedLink = null;
						invalidate();
						retval = true;
					}
					mInLinkBox = false;
					mBoxNum = -1;
				}
				else if (mInBookmarkBox)
				{
					// The corner toggles only if the tap also ended inside it.
					if (bookmarkHitTest(x, y) == true) {
						m_pageTurner.dismissNavigationBar();
						toggleBookmark();
						invalidate();
						retval = true;
					}
					mInBookmarkBox = false;
				}


				if (retval == false)
				{
					// Let the listener handle taps that weren't dealt with here
					retval = mEventListener.onUnhandledSingleTap(e);
				}

				return retval;
			}




			@Override
			public void onLongPress(MotionEvent e) {
				// Long press is a "fallback" behavior in case the LongTouchDetector fails to detect
				// a long press.  See if our long touch detector may have missed the event!
				mLongTouchDetector.onLongPressTriggered(e);
			}


			/**
			 * Called the first time in the call flow between onScaleBegin() and onScaleEnd()
			 * Returning true indicates that we want onScale and onScaleEnd events to be sent.
			 *
			 * @param scaleGestureDetector
			 * @return Returns false to reject the scale event
			 */
			@Override
			public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
			{
				// Pinch zoom is only allowed on standard PDF pages; returning false declines the
				// rest of the gesture.
				boolean started = true;
				if (mPageType != PageViewType.STANDARD_PDF)
				{
					// Never handle scale in any mode except standard paging
					started = false;
				}
				else
				{
					// Get the scale focus point so we can zoom relevant to the scale focus
					mScaleFocusX = scaleGestureDetector.getFocusX();
					mScaleFocusY = scaleGestureDetector.getFocusY();
					mIsZooming = true;
				}

				return started;
			}


			/**
			 * Indicates that a scale is being performed using a delta from the previous event.
			 * Multiple calls to onScale can occur during a scale gesture.
			 *
			 * @param scaleGestureDetector
			 * @return Always true, to continue accepting zoom events
			 */
			@Override
			public boolean onScale(ScaleGestureDetector scaleGestureDetector)
			{
				// The factor is clamped so the total zoom stays between ZOOM_MIN and ZOOM_MAX.
				float scale = scaleGestureDetector.getScaleFactor();
				scale = constrainScaling(scale);

				mCurrMatrix.postScale(scale, scale, mScaleFocusX, mScaleFocusY);
				mCurrZoomFactor *= scale;
				// Pan follows the scaling about the focus point: pan -100, focus 500 and scale 1.2
				// give (-100 - 500) * 1.2 + 500 = -220.
				mCurrPanX = (mCurrPanX - mScaleFocusX) * scale + mScaleFocusX;
				mCurrPanY = (mCurrPanY - mScaleFocusY) * scale + mScaleFocusY;

				float pageWidth = mNaturalSize.width() * mCurrZoomFactor * mDefaultZoomFactor;
				float pageHeight = mNaturalSize.height() * mCurrZoomFactor * mDefaultZoomFactor;

				// Reset the pan when the page would leave empty space at an edge
				if (mCurrPanX > 0.0f)
				{
					mCurrMatrix.postTranslate(-mCurrPanX, 0.0f);
					mCurrPanX = 0.0f;
				}
				// When the scaled page would leave a gap at the right or bottom, the pan in that
				// axis is also reset to 0, as for a gap at the left or top.
				if (mCurrPanX + pageWidth < mDisplaySize.x)
				{
					mCurrMatrix.postTranslate(-mCurrPanX, 0.0f);
					mCurrPanX = 0.0f;
				}
				if (mCurrPanY > 0.0f)
				{
					mCurrMatrix.postTranslate(0.0f, -mCurrPanY);
					mCurrPanY = 0.0f;
				}
				if (mCurrPanY + pageHeight < mDisplaySize.y)
				{
					mCurrMatrix.postTranslate(0.0f, -mCurrPanY);
					mCurrPanY = 0.0f;
				}

				m_needsRedraw = true;
				ViewCompat.postInvalidateOnAnimation(m_page);

				return true;
			}


			/**
			 * Called when a scale gesture is completed (e.g. finger up after zoom gesture).
			 *
			 * @param scaleGestureDetector
			 */
			@Override
			public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
			{
				// The listener is told first; then the view's zoom becomes the shared zoom for new
				// views and is saved to the book row.
				mEventListener.onScaleChanged(mCurrZoomFactor);
				mGlobalZoomFactor = mCurrZoomFactor;
				updateLastPanZoomPosition();
				mIsZooming = false;

				// Ensure the hi-res surface gets repainted in onDraw()
				mHasZoomed = (mPageType == PageViewType.STANDARD_PDF) ? true : false;
			}


			@Override
			public boolean onLongTouchStarted(MotionEvent e)
			{
				boolean result = false;

				// Long-touch selection is not offered on reflowed PDFs. A word found here becomes
				// the initial selection, and page turning stops until the touch or drag completes.
				if (mPageType != PageViewType.REFLOW_PDF) {
					TextRange word = getSingleWord(e.getX(), e.getY());

					if (word != null) {
						result = true;
						setInitialSelectedText(word);
						ViewCompat.postInvalidateOnAnimation(PageView.this);

						// We don't want page turning gestures to occur during text selection
						m_pageTurner.disablePageTurning();
					}
				}

				return result;
			}


			/**
			 * Ends a long touch without a drag: a word found at the start gets its menu, and page
			 * turning resumes in every case.
			 */
			@Override
			public boolean onLongTouchCompleted(MotionEvent e)
			{
				boolean result = false;

				if (getInitialSelectedText() != null) {
					completeTextSelection();
					result = true;
				}

				// Re-enable paging after text selection
				m_pageTurner.enablePageTurning();

				return result;
			}


			@Override
			public boolean onLongDragMoved(MotionEvent e)
			{
				boolean result = false;
				TextRange initWord = getInitialSelectedText();

				if (initWord != null)
				{
					result = true;
					TextRange word = getSingleWord(e.getX(), e.getY());
					if (word != null)
					{
						String initStart = initWord.getStartLocation();
						String initEnd = initWord.getEndLocation();
						String textStart = word.getStartLocation();
						String textEnd = word.getEndLocation();

						// The selection grows from the initial word toward the finger. A word
						// before it selects from that word's start to the initial end, and a word
						// after it selects from the initial start to that word's end. A word that
						// is neither leaves the selection as it was.
						if ((textStart.equals(initStart)) && (textEnd.equals(initEnd)))
						{
							setSelectedText(initWord);
						}
						else if (mBookAdapter.compareLocations(textStart, initStart) < 0)
						{
							// Create a "selection" that spans from the current touch to the original touch
							setSelectedText(new TextRange(textStart, initEnd));
						}
						else if (mBookAdapter.compareLocations(initEnd, textEnd) < 0)
						{
							// Create a "selection" that spans from the original touch to the current touch
							setSelectedText(new TextRange(initStart, textEnd));
						}
						ViewCompat.postInvalidateOnAnimation(PageView.this);
					}
				}

				return result;
			}


			@Override
			public boolean onLongDragCompleted(MotionEvent e)
			{
				boolean result = false;

				if (getInitialSelectedText() != null)
				{
					completeTextSelection();
					result = true;
				}

				// Re-enable paging after text selection
				m_pageTurner.enablePageTurning();

				return result;
			}


			/**
			 * This method must be called manually for every MotionEvent so the end of a
			 * motion (ACTION_UP) can be detected
			 *
			 * @param e The motion event
			 */
			public void checkMotionEnded(MotionEvent e)
			{
				// Only ACTION_UP matters. The pan becomes the shared pan for new views, a finished
				// pan asks for a hi-res render on standard PDFs, and pan/zoom is written to the
				// book row on every finger lift.
				if (e.getActionMasked() == MotionEvent.ACTION_UP)
				{
					mEventListener.onPanChanged(mCurrPanX, mCurrPanY);
					mGlobalPanX = mCurrPanX;
					mGlobalPanY = mCurrPanY;

					if (mIsPanning)
					{
						mIsPanning = false;

						// Ensure the hi-res surface gets repainted in onDraw()
						mHasPanned = (mPageType == PageViewType.STANDARD_PDF) ? true : false;
					}
					updateLastPanZoomPosition();
				}
			}


			/**
			 * Confine a scaling operation to the min/max zoom levels
			 */
			private float constrainScaling(float factor)
			{
				// Returns the factor to apply, not the new zoom. At zoom 4 a factor of 1.5 would
				// reach 6, so 5 / 4 = 1.25 is returned; at zoom 1.2 a factor of 0.5 would reach
				// 0.6, so 1 / 1.2, about 0.83, is returned.
				float tempFactor = mCurrZoomFactor * factor;
				if (tempFactor <= ZOOM_MIN)
				{
					tempFactor = ZOOM_MIN / mCurrZoomFactor;
				}
				else if (tempFactor >= ZOOM_MAX)
				{
					tempFactor = ZOOM_MAX / mCurrZoomFactor;
				}
				else
				{
					tempFactor = factor;
				}

				return tempFactor;
			}


			/**
			 * Constrain a panning operation so there isn't empty space around the page
			 */
			protected PointF constrainPanning(float distanceX, float distanceY)
			{
				// Returns the distance to subtract from the pan, adjusted so the page edges stay
				// on screen, and reports the visible edges to mEventListener when one is set.
				// Example: with a 1080-wide display and a 2160-wide page, pan -500 and distance
				// 700 would reach -1200, beyond -1080, so the distance becomes -500 - (-1080) =
				// 580 and the pan lands at -1080.
				float pageWidth = mNaturalSize.width() * mCurrZoomFactor * mDefaultZoomFactor;
				float pageHeight = mNaturalSize.height() * mCurrZoomFactor * mDefaultZoomFactor;

				float offsetX = mCurrPanX - distanceX;
				float offsetY = mCurrPanY - distanceY;

				// A page no wider than the display pans back to 0 with both edges visible.
				if (pageWidth <= mDisplaySize.x)
				{
					// Special case for whole-width small pages
					distanceX = mCurrPanX;
					if (mEventListener != null)
					{
						mEventListener.onPageLeftEdgeVisible(true);
						mEventListener.onPageRightEdgeVisible(true);
					}
				}
				else if (offsetX > 0.0f)
				{
					distanceX = mCurrPanX;
					if (mEventListener != null)
					{
						mEventListener.onPageLeftEdgeVisible(true);
						mEventListener.onPageRightEdgeVisible(false);
					}
				}
				else if (offsetX < mDisplaySize.x - pageWidth)
				{
					distanceX = mCurrPanX - (mDisplaySize.x - pageWidth);
					if (mEventListener != null)
					{
						mEventListener.onPageLeftEdgeVisible(false);
						mEventListener.onPageRightEdgeVisible(true);
					}
				}
				else if (mEventListener != null)
				{
					// We are not at the left or right edge
					mEventListener.onPageLeftEdgeVisible(false);
					mEventListener.onPageRightEdgeVisible(false);
				}


				// The vertical axis follows the same rules, with the top and bottom edges.
				if (pageHeight <= mDisplaySize.y)
				{
					// Special case for whole-height small pages
					distanceY = mCurrPanY;
					if (mEventListener != null)
					{
						mEventListener.onPageTopEdgeVisible(true);
						mEventListener.onPageBottomEdgeVisible(true);
					}
				}
				else if (offsetY > 0.0f)
				{
					distanceY = mCurrPanY;
					if (mEventListener != null)
					{
						mEventListener.onPageTopEdgeVisible(true);
						mEventListener.onPageBottomEdgeVisible(false);
					}
				}
				else if (offsetY < mDisplaySize.y - pageHeight)
				{
					distanceY = mCurrPanY - (mDisplaySize.y - pageHeight);
					if (mEventListener != null)
					{
						mEventListener.onPageTopEdgeVisible(false);
						mEventListener.onPageBottomEdgeVisible(true);
					}
				}
				else if (mEventListener != null)
				{
					// We are not at top or bottom
					mEventListener.onPageTopEdgeVisible(false);
					mEventListener.onPageBottomEdgeVisible(false);
				}

				return new PointF(distanceX, distanceY);
			}


			/**
			 * Tests the touch, in natural page units, against every rectangle of every link. The
			 * first hit becomes the highlighted link, and its rectangle index is kept for
			 * verifyLinkHit.
			 */
			private boolean findLinkHit(float x, float y)
			{
				mBoxNum = -1;
				float[] point = { x, y };
				getInversePageMatrix().mapPoints(point);
				float pointX = point[0];
				float pointY = point[1];

				// Check to see if the tap is inside one of the links
				int i = 0;
				while (m_Links != null && i < m_Links.length)
				{
					RMLinkInfo link = m_Links[i];
					RectF[] rects = link.getRects();
					int j = 0;
					while (rects != null && j < rects.length)
					{
						if (rects[j].contains(pointX, pointY) == true)
						{
							// This link was tapped, so highlight it
							mBoxNum = j;
							m_highlightedLink = link;
							invalidate();
							return true;
						}
						j++;
					}
					i++;
				}

				return false;
			}

			private boolean verifyLinkHit(float x, float y)
			{
				float[] point = { x, y };
				getInversePageMatrix().mapPoints(point);
				float pointX = point[0];
				float pointY = point[1];

				// Only the rectangle found at onDown is checked; leaving it drops the link
				// highlight for the rest of the touch.
				if ((mInLinkBox == true) && (mBoxNum >= 0))
				{
					RMLinkInfo link = m_highlightedLink;
					if (link.getRects()[mBoxNum].contains(pointX, pointY) == false)
					{
						// The touch left the link, so remove the highlight
						mBoxNum = -1;
						m_highlightedLink = null;
						invalidate();
					}
					else
					{
						// Still in a link box
						return true;
					}
				}

				return false;
			}


			private boolean bookmarkHitTest(float x, float y)
			{
				Point bookmarkBoxSize = m_bookmarkHitBoxSize;
				// The box is in screen pixels at the page's top-right corner, inside the centering
				// offsets, and does not follow pan or zoom.
				float left = mDisplaySize.x - mDefaultOffsetX - bookmarkBoxSize.x;
				float right = mDisplaySize.x - mDefaultOffsetX;
				float top = mDefaultOffsetY;
				float bottom = mDefaultOffsetY + bookmarkBoxSize.y;
				RectF bookmarkBox = new RectF(left, top, right, bottom);
				// The coordinates are truncated to whole pixels before the test.
				return bookmarkBox.contains((int)x, (int)y);
			}
		}
	}

	/**
	 * Chosen once per PageView from the book's mode. It decides the render size, pinch zoom,
	 * hi-res rendering and which touch features apply.
	 */
	private enum PageViewType
	{
		EPUB,
		STANDARD_PDF,
		REFLOW_PDF
	}


	/**
	 * Custom class for the navigation bar that shows the overall book progress
	 */
	public class NavigationBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener
	{
		/**
		 * The page turner and its adapter are kept for seeks; mMaxPage is the last zero-based page
		 * index, and mCurrentPage is the page shown or being sought.
		 */
		private PageTurner mTurner;
		private PageTurnerAdapter mAdapter;
		private boolean mRightToLeft;
		private int mMaxPage;
		private int mCurrentPage;
		private SeekBar mSeekBar;
		private TextView mPositionText;

		/**
		 * Built by createPageTurner; it registers itself with the page turner at the end of the
		 * constructor.
		 */
		public NavigationBar(Context context, PageTurner pt)
		{
			super(context);
			mTurner = pt;
			mAdapter = pt.getPTAdapter();

			mRightToLeft = mBookAdapter.isRightToLeft();
			getLayoutInflater().inflate(R.layout.navigationbar, this, true);

			// The seek bar range is 0 to mMaxPage, so for 100 pages the bar runs 0 to 99 and the
			// label shows 1 to 100.
			mMaxPage = mBookAdapter.getPageCount() - 1;
			mCurrentPage = mBookAdapter.getCurrentPageNumber();

			mSeekBar = (SeekBar)findViewById(R.id.navigationbar_seek_bar);
			mSeekBar.setOnSeekBarChangeListener(this);

			// A different layer-list is used if the page progression direction is right-to-left
			if (mRightToLeft)
			{
				Drawable r2l_drawable = getResources().getDrawable(R.drawable.reverse_navibar_layers);
				mSeekBar.setProgressDrawable(r2l_drawable);
			}

			mPositionText = (TextView)findViewById(R.id.navigationbar_position_text);
			mPositionText.setText("1 / " + (mMaxPage + 1));

			mSeekBar.setMax(mMaxPage);
			// Right-to-left books reverse the bar, so page 10 of 100 sits at progress 99 - 10 =
			// 89.
			mSeekBar.setProgress(calculatePagePosition(mCurrentPage));

			pt.setNavigationBar(this);
		}


		/**
		 * Reads the adapter's page number again to move the bar and the label.
		 */
		void updateCurrentPosition()
		{
			mCurrentPage = mBookAdapter.getCurrentPageNumber();
			mSeekBar.setProgress(calculatePagePosition(mCurrentPage));
			mPositionText.setText((mCurrentPage + 1) + " / " + (mMaxPage + 1));
		}

		/**
		 * The mapping is its own inverse, so it converts both page to progress and progress to
		 * page.
		 */
		private int calculatePagePosition(int position)
		{
			return (mRightToLeft) ? mMaxPage - position : position;
		}


		/**
		 * Dragging only updates the label and the pending page; the jump waits for
		 * onStopTrackingTouch.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
		{
			int pagePosition = calculatePagePosition(progress);
			mCurrentPage = pagePosition;
			mPositionText.setText((pagePosition + 1) + " / " + (mMaxPage + 1));
		}


		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}


		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Jumps the adapter, shows the resulting screen, then aligns the new view to the start
			// of the page: notifyLeftPage for right-to-left books, notifyRightPage otherwise.
			mBookAdapter.jumpToPage(mCurrentPage);
			mTurner.setCurrentPage(mBookAdapter.getStartOfCurrentScreen());
			if (mBookAdapter.isRightToLeft()) {
				mTurner.getCurrentView().notifyLeftPage();
			} else {
				mTurner.getCurrentView().notifyRightPage();
			}
		}
	}


	/**
	 * Supplies page views to the page turner and listens for its page changes. It keeps only the
	 * most recently created PageView; destroyItem does nothing, and no state is saved or restored.
	 */
	public class PTAdapter extends PageTurnerAdapter implements PageTurner.OnPageChangeListener {
		private static final String TAG = "DL Reader [PTAdapter]";
		private PageView mPV;

		public View getView() {
			return mPV;
		}

		@Override
		public Object instantiateCurrentItem(View container) {
			// Each call creates a new view for whatever the book adapter's current screen is at
			// that moment.
			mPV = new PageView(ReadActivity.this);
			return mPV;
		}

		@Override
		public void destroyItem(View container, String location, Object object) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}


		/**
		 * isTurning is true for every state except SCROLL_STATE_IDLE.
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			RMLog.d(TAG, "onPageScrollStateChanged() called: ");
        	isTurning = true;
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				RMLog.d(TAG, "state == SCROLL_STATE_IDLE");
				isTurning = false;
				RMLog.d(TAG, "state == SCROLL_STATE_IDLE");
			}
			else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				RMLog.d(TAG, "state == SCROLL_STATE_DRAGGING");
			}
			else if (state == ViewPager.SCROLL_STATE_SETTLING) {
				RMLog.d(TAG, "state == SCROLL_STATE_SETTLING");
			}
			else
				RMLog.d(TAG, "state unknown!!");
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Do nothing
		}

		/**
		 * A newly selected page becomes the last read location, saved with the current pan/zoom,
		 * and any search hit is dropped.
		 */
		@Override
		public void onPageSelected(String location) {
			updateLastReadLocation(location);

			// Wipe out search results so that we don't try to display them on a page!
			clearSearchResult();
			RMLog.d(TAG, "onPageSelected() called, location:" + location);
		}
	}
}
