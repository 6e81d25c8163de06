package com.rentarel.rentaRelReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.rentarel.provider.DLReaderDataCommon.Bookmarks;
import com.rentarel.provider.DLReaderDataCommon.Books;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EditBookmarkDialog shown by BookmarkListActivity, and PrivacyFragment shown by LibraryActivity on
 * its first start.
 */
@RunWith(RobolectricTestRunner.class)
public class EditBookmarkAndPrivacyDialogTest {

	private static final String EDIT_TAG = "fragment_editbookmark";
	private static final String PRIVACY_TAG = "fragment_privacy";

	@Test
	public void savingABookmarkStoresItsEditedText() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		addMark(resolver, "bookmark", "30", null, "Page 2", null);
		BookmarkListActivity list = startBookmarkList();

		list.showEditDialog("7", "bookmark", "Page 2", null, "30", null);
		DialogFragment dialog = shownDialog(list, EDIT_TAG);
		((EditText) dialog.getView().findViewById(R.id.bookmark_edit_text)).setText("Storm begins");
		dialog.getView().findViewById(R.id.save_btn).performClick();

		assertEquals("Storm begins|null", mark(resolver, "bookmark"));
	}

	@Test
	public void decliningThePrivacyPolicyClosesTheLibrary() {
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		DialogFragment privacy = shownDialog(library, PRIVACY_TAG);

		privacy.getView().findViewById(R.id.decline_eula).performClick();

		assertTrue(library.isFinishing());
		SharedPreferences prefs = library.getSharedPreferences(DLReaderApplication.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean(DLReaderApplication.PREF_ACCEPTED_PRIVACY_EULA, false));
	}

	private static BookmarkListActivity startBookmarkList() {
		Intent intent = new Intent().putExtra("uri", ContentUris.withAppendedId(Books.CONTENT_URI, 7));
		return Robolectric.buildActivity(BookmarkListActivity.class, intent).setup().get();
	}

	private static DialogFragment shownDialog(FragmentActivity activity, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		activity.getSupportFragmentManager().executePendingTransactions();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void addMark(ContentResolver resolver, String type, String start, String end,
			String content, String note) {
		ContentValues values = new ContentValues();
		values.put("book_id", "7");
		values.put("bookmark_type", type);
		values.put("start_location", start);
		values.put("end_location", end);
		values.put("content", content);
		values.put("note", note);
		resolver.insert(Bookmarks.CONTENT_URI, values);
	}

	/** "content|note" of the book's only row of that type */
	private static String mark(ContentResolver resolver, String type) {
		Cursor c = resolver.query(Bookmarks.CONTENT_URI, new String[] { "content", "note" },
				"book_id=? AND bookmark_type=?", new String[] { "7", type }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String row = c.getString(0) + "|" + c.getString(1);
		c.close();
		return row;
	}
}
