/*
 * Shows every bookmark and highlight row stored for one book and lets the user open, delete or
 * edit them. onActivityCreated resolves the book Uri from the constructor, from saved state, or by
 * a file-name lookup of the application's current book. It then queries that book's bookmarks and
 * binds them to the list through a custom ViewBinder. A long press queries the pressed row before
 * the context menu is built, filling lastBookmarkRequested, lastBookmarkType and note. The chosen
 * menu item then deletes that remembered Uri or re-queries the row for editing. Taps and edits are
 * handed to the hosting BookmarkListActivity, so this fragment must run inside that activity.
 */
package com.rentarel.rentaRelReader;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.rentarel.provider.DLReaderDataCommon.Bookmarks;
import com.rentarel.provider.DLReaderDataCommon.Books;

import java.text.DateFormat;
import java.util.Date;

/*
 * This fragment contains the full list of bookmarks and highlights
 * for the currently-open book, or for the book Uri it was initialized with.
 */
public class BookmarkList extends ListFragment {

    private static final String TAG = "DL Reader [BookmarkList Fragment]";
    /**
     * Bundle key under which mBookUri is saved and restored across recreation;
     * BookmarkListActivity uses the same "uri" string for its intent extra.
     */
    public static final String URI = "uri";
    /**
     * Columns read from the bookmarks provider; the list query and the edit query both use it, and
     * the edit dialog's values are read by these names.
     */
    private static final String[] PROJECTION = {
            "_id",
            "book_id",
            "bookmark_type",
            "content",
            "date_last_modified",
            "start_location",
            "end_location",
            "page_number",
            "color",
            "note" };

    Uri mBookUri = null;
    /**
     * Set in queryContextMenuInfo each time a context menu opens and used later by the delete
     * action, so delete acts on the row pressed most recently.
     */
    Uri lastBookmarkRequested = null;
    /**
     * Note text of the last row queried for a context menu, read from the "note" column.
     */
    String note = null;
    /**
     * Only overwritten when the pressed row's query returns exactly one row; otherwise the value
     * from an earlier menu remains.
     */
    String lastBookmarkType = null;
    ListView bookmarkList = null;

    public static final int MENU_ITEM_DELETE = Menu.FIRST;
    public static final int MENU_ITEM_EDIT = Menu.FIRST + 1;
    
    public static final int EDIT_BOX = 1;
    
    DLReaderApplication dlreader;
    
    /**
     * With this constructor mBookUri stays null until saved state or the current-book lookup in
     * onActivityCreated fills it.
     */
    public BookmarkList() {
        // we can get the current book's URI from the Reader through the Application
    }
    
    /**
     * When the platform recreates a fragment it calls the no-argument constructor, so a Uri given
     * here survives only through onSaveInstanceState.
     */
    public BookmarkList(Uri bookURI) {
        mBookUri = bookURI;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_bookmarklist, container, false);
        bookmarkList = (ListView) contentView.findViewById(android.R.id.list);
        // Together with the listener set in onActivityCreated, this routes long presses on list
        // rows to this fragment's onCreateContextMenu.
        registerForContextMenu(bookmarkList);
        return contentView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dlreader = (DLReaderApplication) getActivity().getApplication();
        
        // On recreation the Uri stored by onSaveInstanceState replaces whatever the constructor
        // set.
        if (savedInstanceState != null) {
            // restore the current book's Uri
            mBookUri = (Uri) savedInstanceState.getParcelable(URI);
        }
        
        // Register the ListView for context menu
        bookmarkList.setOnCreateContextMenuListener(this);

        // Fallback: match the application's current book by the file name taken from its path, so
        // a current book must exist whenever no Uri was supplied.
        if (mBookUri == null) {
            // try to get it from the Application context
            String filename = DLReaderApplication.getBookFilenameFromPath(dlreader.currentBook.getFileUrl());
            
            String[] selectionArgs = {
                    filename
            };
            Cursor booksCursor = getActivity().getContentResolver().query(Books.CONTENT_URI, 
                    new String[] {"_id"}, "file_name=?", selectionArgs, null);
            // Only the first matching row is used; its _id is appended to the books content Uri.
            booksCursor.moveToFirst();
            mBookUri = ContentUris.withAppendedId(Books.CONTENT_URI,
                    booksCursor.getInt(booksCursor.getColumnIndex("_id")));
            booksCursor.close();
        }
        
        // The book id is the trailing path segment, so a Uri ending in /7 queries bookmarks with
        // book_id = "7".
        String bookId = mBookUri.getLastPathSegment();

        Cursor cursor = getActivity().getContentResolver().query(Bookmarks.CONTENT_URI,
                PROJECTION, "book_id=?", new String[]{bookId}, null);
        // The activity manages this cursor's lifecycle, so the fragment never closes it itself.
        getActivity().startManagingCursor(cursor);

        String [] fromColumns = new String[] {
                "content",
                "page_number",
                "date_last_modified",
                "bookmark_type",
                "note"
        };
        
        int [] toFields = new int[] {
                R.id.bookmark_content,
                R.id.bookmark_page_number,
                R.id.bookmark_date_modified,
                R.id.bookmark_type
        };


        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.bookmarkslistitem, cursor, fromColumns, toFields);
        // Called for each mapped view of each row. Returning true means the view was filled here;
        // returning false lets SimpleCursorAdapter apply its default text binding for that column.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (cursor == null) return false;
                
                String bookmarkType = cursor.getString(cursor.getColumnIndex("bookmark_type"));
                
                switch(view.getId()) {
                // Bookmarks show their note, and highlights show their note or, if it is empty,
                // their highlighted text. When no text results, the case returns false and the
                // default binding shows the content column.
                case R.id.bookmark_content: 
                if (bookmarkType.equals("bookmark")) {
                    String note = getNote(cursor);
                    if (!TextUtils.isEmpty(note)) {
                        ((TextView)view).setText(note);
                        return true;
                    } 
                } else if (bookmarkType.equals("highlight")) {
                    String noteOrContent = getNoteOrContent(cursor);
                    if (!TextUtils.isEmpty(noteOrContent)) {
                        ((TextView)view).setText(noteOrContent);
                        return true;
                    }
                    
                } 
                
                return false;
                    
                case R.id.bookmark_page_number:
                    // The displayed page is one more than the stored value, so a stored 0 shows as
                    // "1".
                    String pageNumber = Integer.toString(cursor.getInt(cursor.getColumnIndex("page_number")) + 1);
                    ((TextView)view).setText(pageNumber);
                    return true;
                case R.id.bookmark_date_modified:
                    // The column holds epoch milliseconds as text. It is parsed to a long and
                    // formatted in the default locale's date-and-time style.
                    Date dateLastModified = new Date(Long.valueOf(cursor.getString(columnIndex)));
                    ((TextView)view).setText(DateFormat.getDateTimeInstance().format(dateLastModified));
                    return true;
                case R.id.bookmark_type:
                    String type = "";
                    // Raw type strings become localized labels; any value other than the two known
                    // ones shows an empty label.
                    if (bookmarkType.equals("bookmark")) {
                        type = BookmarkList.this.getString(R.string.bookmark);
                    } else if (bookmarkType.equals("highlight")) {
                        type = BookmarkList.this.getString(R.string.highlight);
                    }
                    ((TextView)view).setText(type);
                    return true;
                }
                
                return false;
            }
            
        });
        bookmarkList.setAdapter(adapter);
        
        bookmarkList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // For a cursor adapter the item is the shared cursor positioned at the tapped row.
                // Its start_location goes back to the activity, which finishes with it as the
                // result.
                Cursor bookmarkCursor = (Cursor) bookmarkList.getAdapter().getItem(position);
                String bookmarkLocation = bookmarkCursor.getString(bookmarkCursor.getColumnIndex("start_location"));
                ((BookmarkListActivity)getActivity()).navigateToLocationAndFinish(bookmarkLocation);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated when the system recreates this fragment.
        outState.putParcelable(URI, mBookUri);
    }

    /**
     * Looks up the single bookmark row whose id the adapter reported for the pressed item, and
     * remembers its Uri, type and note for the menu that follows.
     */
    protected void queryContextMenuInfo(AdapterView.AdapterContextMenuInfo contextMenuInfo) {
        lastBookmarkRequested = ContentUris.withAppendedId(Bookmarks.CONTENT_URI, contextMenuInfo.id);
        Cursor cursor = getActivity().getContentResolver().query(lastBookmarkRequested, null, null, null, null);
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            ContentValues vals = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, vals);
            lastBookmarkType = cursor.getString(cursor.getColumnIndex("bookmark_type"));
            note = getNote(cursor);
        }
        cursor.close();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Without adapter info the lookup is skipped, and the menu is built from the type and Uri
        // left by a previous press.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
         
            queryContextMenuInfo(contextMenuInfo);
        } else {
            Log.e(TAG, "Expected AdapterContextMenuInfo; got something else!");
        }
        
        menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.delete);
        // A null, empty or non-highlight type gets the bookmark title and edit label; only
        // "highlight" gets the highlight ones.
        if (TextUtils.isEmpty(lastBookmarkType) || !lastBookmarkType.equals("highlight")) {
            menu.setHeaderTitle(getString(R.string.bookmark_options));
            menu.add(Menu.NONE, MENU_ITEM_EDIT, Menu.NONE, R.string.edit_bookmark);
        } else {
            menu.setHeaderTitle(getString(R.string.highlight_options));
            menu.add(Menu.NONE, MENU_ITEM_EDIT, Menu.NONE, R.string.edit_highlight);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
                // Deletes the Uri remembered when the menu was created rather than re-reading the
                // menu info.
                getActivity().getContentResolver().delete(lastBookmarkRequested, null, null);
                break;

            case MENU_ITEM_EDIT:
                // Edit re-queries the row by the menu's id and passes its projection values to the
                // activity's edit dialog.
                AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                Cursor cursor = getActivity().getContentResolver().query(
                        Bookmarks.CONTENT_URI.buildUpon().appendPath(String.valueOf(contextMenuInfo.id)).build(), 
                        PROJECTION, null, null, null);
                cursor.moveToFirst();
                ContentValues vals = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, vals);
                ((BookmarkListActivity)getActivity()).showEditDialog(
                        vals.getAsString("book_id"),
                        vals.getAsString("bookmark_type"),
                        vals.getAsString("content"),
                        vals.getAsString("note"),
                        vals.getAsString("start_location"),
                        vals.getAsString("end_location")
                );
                cursor.close();
                break;
            default:
                super.onContextItemSelected(item);
                break;
        }
        
        // Every selection, including ones forwarded to the superclass, is reported as handled.
        return true;
    }
    
    private String getNote(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("note"));
    }

    /**
     * Prefers the note and falls back to content when the note is null or empty.
     */
    private String getNoteOrContent(Cursor cursor) {
        String contentOrNote = cursor.getString(cursor.getColumnIndex("note"));
        if (TextUtils.isEmpty(contentOrNote)) {
            contentOrNote = cursor.getString(cursor.getColumnIndex("content"));
        }
        return contentOrNote;
    }
}
