/*
 * Serves three tables (books, bookmarks, vendorIDs) of one SQLite database through content URIs,
 * where each table has a directory URI and an item URI ending in a row id. A UriMatcher turns each
 * URI into a code whose half indexes parallel arrays of table names, content URIs, MIME types and
 * default sort orders, and whose low bit says whether one row is meant. For item URIs, whereFor
 * and argsFor prepend an id condition and its argument, so query, update and delete share one
 * path. Writes notify the content resolver so cursors from query refresh.
 */
package com.rentarel.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.rentarel.provider.DLReaderDataCommon.Bookmarks;
import com.rentarel.provider.DLReaderDataCommon.Books;
import com.rentarel.provider.DLReaderDataCommon.VendorIDs;

/**
 * The content provider behind DLReaderDataCommon.AUTHORITY: books, bookmarks and vendor IDs,
 * kept in an SQLite database.
 */
public class DLReaderDataProvider extends ContentProvider
{
    private static final String DATABASE_NAME = "dlreader.db";
    /**
     * Raising this makes onUpgrade drop and re-create all three tables, so every stored book,
     * bookmark and vendor ID is lost.
     */
    private static final int DATABASE_VERSION = 1;

    /*
     * Match codes: table index * 2, plus 1 for a single row (see the static block).
     */
    private static final int BOOKS = 0;
    /**
     * Codes 4 and 5 (vendorIDs) have no constant, and insert adds no default time for them.
     */
    private static final int BOOKMARKS = 2;

    /**
     * These five arrays are indexed by match / 2 and must stay in the same table order; adding a
     * table means adding an entry to each, since the static block registers URIs for every TABLES
     * entry.
     */
    private static final String[] TABLES = { "books", "bookmarks", "vendorIDs" };
    private static final Uri[] CONTENT_URIS = { Books.CONTENT_URI, Bookmarks.CONTENT_URI,
            VendorIDs.CONTENT_URI };
    private static final String[] DIR_TYPES = { Books.CONTENT_TYPE, Bookmarks.CONTENT_TYPE,
            VendorIDs.CONTENT_TYPE };
    private static final String[] ITEM_TYPES = { Books.CONTENT_ITEM_TYPE,
            Bookmarks.CONTENT_ITEM_TYPE, VendorIDs.CONTENT_ITEM_TYPE };
    private static final String[] SORT_ORDERS = { Books.DEFAULT_SORT_ORDER,
            Bookmarks.DEFAULT_SORT_ORDER, VendorIDs.DEFAULT_SORT_ORDER };

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        for (int i = 0; i < TABLES.length; i++)
        {
            // E.g. i = 1 registers "bookmarks" as 2 and "bookmarks/#" as 3; the # matches only a
            // number, so an item URI's last segment is numeric.
            sUriMatcher.addURI(DLReaderDataCommon.AUTHORITY, TABLES[i], 2 * i);
            sUriMatcher.addURI(DLReaderDataCommon.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // AUTOINCREMENT keeps the id of a deleted book from being reused, since bookmarks
            // refer to books by id and are not deleted with them. Numeric columns are INTEGER so
            // that selection arguments bound as strings compare as numbers.
            db.execSQL("CREATE TABLE books ("
                    + Books._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Books.PASSWORD_REQUIRED + " INTEGER,"
                    + Books.DC_IDENTIFIER + " TEXT,"
                    + Books.DC_FORMAT + " TEXT DEFAULT '',"
                    + Books.DC_CREATOR + " TEXT,"
                    + Books.DC_TITLE + " TEXT DEFAULT '',"
                    + Books.DC_DESCRIPTION + " TEXT,"
                    + Books.DC_LANGUAGE + " TEXT,"
                    + Books.DC_PUBLISHER + " TEXT,"
                    + Books.FILE_NAME + " TEXT,"
                    + Books.THUMBNAIL_URL + " TEXT,"
                    + Books.DATE_LAST_READ + " INTEGER,"
                    + Books.LOCATION_LAST_READ + " TEXT,"
                    + Books.HAS_DRM + " INTEGER DEFAULT 0,"
                    + Books.HAS_ERRORS + " INTEGER,"
                    + Books.ZOOM_LEVEL + " REAL,"
                    + Books.PAN_X + " INTEGER,"
                    + Books.PAN_Y + " INTEGER,"
                    + Books.CLOUD_STATUS + " INTEGER DEFAULT 0,"
                    + Books.CLOUD_HAS_MEDIA + " INTEGER DEFAULT 0,"
                    + Books.CLOUD_UUID + " TEXT,"
                    + Books.CLOUD_URL + " TEXT,"
                    + Books.CLOUD_THUMBNAIL_URL + " TEXT,"
                    + Books.CLOUD_MEDIA_URL + " TEXT,"
                    + Books.CLOUD_DATE_LAST_MODIFIED + " INTEGER,"
                    + Books.CLOUD_USER_ID + " TEXT,"
                    + Books.RESOURCE_ID + " TEXT,"
                    + Books.DISTRIBUTOR_ID + " TEXT,"
                    + Books.FULFILLMENT_STATUS + " INTEGER DEFAULT 0,"
                    + Books.FULFILLMENT_ERROR + " TEXT,"
                    + Books.CLOUD_DOWNLOAD_STATUS + " INTEGER DEFAULT 0,"
                    + Books.CLOUD_DOWNLOAD_ERROR + " TEXT,"
                    + Books.REFLOW_ENABLED + " INTEGER,"
                    + Books.FILE_URL + " TEXT,"
                    + Books.NEEDS_FULFILLMENT + " INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE bookmarks ("
                    + Bookmarks._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Bookmarks.BOOK_ID + " INTEGER,"
                    + Bookmarks.BOOKMARK_TYPE + " TEXT,"
                    + Bookmarks.PAGE_NUMBER + " INTEGER,"
                    + Bookmarks.START_LOCATION + " TEXT,"
                    + Bookmarks.END_LOCATION + " TEXT,"
                    + Bookmarks.CONTENT + " TEXT,"
                    + Bookmarks.COLOR + " TEXT,"
                    + Bookmarks.NOTE + " TEXT,"
                    + Bookmarks.DATE_LAST_MODIFIED + " INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE vendorIDs ("
                    + VendorIDs._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + VendorIDs.DISPLAY_NAME + " TEXT,"
                    + VendorIDs.TYPE + " TEXT,"
                    + VendorIDs.METHOD + " TEXT,"
                    + VendorIDs.NODE_ID + " TEXT"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Existing rows are not migrated; the old tables are dropped before onCreate rebuilds
            // them empty.
            db.execSQL("DROP TABLE IF EXISTS books");
            db.execSQL("DROP TABLE IF EXISTS bookmarks");
            db.execSQL("DROP TABLE IF EXISTS vendorIDs");
            onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate()
    {
        // Only builds the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Closes the database. Android never calls this; unit tests do.
     */
    @Override
    public void shutdown()
    {
        mOpenHelper.close();
    }

    private static int match(Uri uri)
    {
        // Turning NO_MATCH into an exception means every public method rejects an unknown URI
        // before touching the database.
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isItem(int match)
    {
        // Item codes are the odd ones, 2 * i + 1.
        return (match % 2) == 1;
    }

    /**
     * Restricts the selection to the row of an item URI, keeping any given selection.
     */
    private static String whereFor(int match, String selection)
    {
        if (!isItem(match)) {
            return selection;
        }
        if (TextUtils.isEmpty(selection)) {
            return Books._ID + "=?";
        }
        // For bookmarks/12 with selection "x=?" this gives Books._ID + "=? AND (x=?)"; the
        // parentheses keep an OR in the caller's selection from escaping the id test. The id
        // column name is taken from Books for every table.
        return Books._ID + "=? AND (" + selection + ")";
    }

    private static String[] argsFor(int match, Uri uri, String[] selectionArgs)
    {
        if (!isItem(match)) {
            return selectionArgs;
        }
        // The row id goes first because whereFor puts its placeholder before the caller's
        // selection; for bookmarks/12 with args {"red"} the result is {"12", "red"}, and null args
        // give just {"12"}.
        int count = (selectionArgs == null) ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private void notifyChange(Uri uri)
    {
        // A null observer means no observer is left out, including the one that made the change.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri)
    {
        int match = match(uri);
        // E.g. books/7 matches 1, an item of table 0, so ITEM_TYPES[0] is returned; books matches
        // 0 and gets DIR_TYPES[0].
        return isItem(match) ? ITEM_TYPES[match / 2] : DIR_TYPES[match / 2];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        int match = match(uri);
        // A null or empty sortOrder falls back to the table's default order.
        String orderBy = TextUtils.isEmpty(sortOrder) ? SORT_ORDERS[match / 2] : sortOrder;
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLES[match / 2], projection, whereFor(match, selection),
                argsFor(match, uri, selectionArgs), null, null, orderBy);
        // Loaders watching this cursor are told when the rows under the URI change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        int match = match(uri);
        if (isItem(match)) {
            // Rows get their id from SQLite, so an insert URI must name a table, not a row.
            throw new IllegalArgumentException("Cannot insert into URI " + uri);
        }
        // Copying keeps the caller's ContentValues unchanged when the default time is added.
        ContentValues values = (initialValues != null) ? new ContentValues(initialValues)
                : new ContentValues();
        // The app sets these times on updates only; a new row starts at the time it is added.
        if ((match == BOOKMARKS) && !values.containsKey(Bookmarks.DATE_LAST_MODIFIED)) {
            values.put(Bookmarks.DATE_LAST_MODIFIED, System.currentTimeMillis());
        } else if ((match == BOOKS) && !values.containsKey(Books.DATE_LAST_READ)) {
            values.put(Books.DATE_LAST_READ, System.currentTimeMillis());
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // nullColumnHack lets an empty ContentValues insert a row of defaults.
        long rowId = db.insert(TABLES[match / 2], Books._ID, values);
        // SQLiteDatabase.insert reports failure as -1 instead of throwing, so it is turned into an
        // exception here.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + CONTENT_URIS[match / 2]);
        }
        // Observers of the table's directory URI are notified; the returned URI, e.g. books/42,
        // names the new row.
        notifyChange(CONTENT_URIS[match / 2]);
        return ContentUris.withAppendedId(CONTENT_URIS[match / 2], rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int match = match(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(TABLES[match / 2], values, whereFor(match, selection),
                argsFor(match, uri, selectionArgs));
        // Only a change that touched at least one row is announced, and it goes to the URI as
        // passed, item or directory.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int match = match(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.delete(TABLES[match / 2], whereFor(match, selection),
                argsFor(match, uri, selectionArgs));
        // Deletes touch only the table of the URI, so bookmarks pointing at a deleted book remain;
        // observers hear of it only when a row was removed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
