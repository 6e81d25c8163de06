/*
 * Exercises DLReaderDataProvider through a ContentResolver: change notifications on insert,
 * update, delete and bulk insert, item URIs whose id is combined with the caller's selection,
 * defaults for unwritten columns, the vendor ID sort order, MIME types and rejected URIs. setUp
 * registers the provider under DLReaderDataCommon.AUTHORITY, so the resolver reaches it, and
 * tearDown shuts it down. CountingObserver counts onChange calls and insertBook adds a Books row
 * holding only a file name.
 */
package com.rentarel.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.rentarel.provider.DLReaderDataCommon.Bookmarks;
import com.rentarel.provider.DLReaderDataCommon.Books;
import com.rentarel.provider.DLReaderDataCommon.VendorIDs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DLReaderDataProviderTest
{
    private DLReaderDataProvider provider;
    private ContentResolver resolver;

    @Before
    public void setUp()
    {
        provider = Robolectric.setupContentProvider(DLReaderDataProvider.class,
                DLReaderDataCommon.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown()
    {
        provider.shutdown();
    }

    private static class CountingObserver extends ContentObserver
    {
        int changes;

        CountingObserver()
        {
            // A null Handler makes onChange run as the change is dispatched, so a count can be
            // asserted right after the call that caused it.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            changes++;
        }
    }

    private Uri insertBook(String fileName)
    {
        ContentValues values = new ContentValues();
        values.put(Books.FILE_NAME, fileName);
        return resolver.insert(Books.CONTENT_URI, values);
    }

    @Test
    public void booksCrudNotifiesALoaderCursor()
    {
        Cursor list = resolver.query(Books.CONTENT_URI, null, null, null, null);
        CountingObserver observer = new CountingObserver();
        // Observing the list cursor, as a loader does, shows whether each change reaches that
        // cursor: insert, update and delete should bring the count to 1, 2 and 3.
        list.registerContentObserver(observer);

        Uri row = insertBook("a.epub");
        // The returned URI is the Books directory URI followed by the new row's id.
        assertEquals(Books.CONTENT_URI + "/" + ContentUris.parseId(row), row.toString());
        assertEquals(1, observer.changes);

        ContentValues values = new ContentValues();
        values.put(Books.LOCATION_LAST_READ, "loc42");
        // An update through an item URI touches exactly that one row.
        assertEquals(1, resolver.update(row, values, null, null));
        assertEquals(2, observer.changes);

        Cursor c = resolver.query(row, new String[] { Books.LOCATION_LAST_READ }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("loc42", c.getString(0));
        c.close();

        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(3, observer.changes);
        // A deleted row gives an empty cursor, not null.
        c = resolver.query(row, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        list.close();
    }

    @Test
    public void itemUriCombinesIdWithTheGivenWhere()
    {
        Uri first = insertBook("a.epub");
        insertBook("b.pdf");
        ContentValues values = new ContentValues();
        values.put(Books.CLOUD_STATUS, 2);

        // The id from the URI and the caller's where clause must both hold: naming the other file
        // matches nothing, so 0 rows change, while naming this file changes 1.
        assertEquals(0, resolver.update(first, values, "file_name=?", new String[] { "b.pdf" }));
        assertEquals(1, resolver.update(first, values, "file_name=?", new String[] { "a.epub" }));
        Cursor c = resolver.query(Books.CONTENT_URI, new String[] { Books.FILE_NAME },
                "cloud_status=?", new String[] { "2" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("a.epub", c.getString(0));
        c.close();
    }

    @Test
    public void unwrittenColumnsGetDefaultsTheAppSelectsOn()
    {
        // Captured first so the date defaults can be checked as no earlier than the insert.
        long before = System.currentTimeMillis();
        Uri book = insertBook("a.epub");
        // Numeric defaults compare with string arguments, as the app's selections bind them.
        Cursor c = resolver.query(book, null, "(cloud_status=?) AND (has_drm=?) AND (cloud_has_media=?)"
                + " AND (fulfillment_status=?) AND (cloud_download_status=?)",
                new String[] { "0", "0", "0", "0", "0" }, null);
        // Finding the row proves all five numeric columns default to 0.
        assertTrue(c.moveToFirst());
        assertEquals("", c.getString(c.getColumnIndex(Books.DC_TITLE)));
        assertEquals("", c.getString(c.getColumnIndex(Books.DC_FORMAT)));
        // DATE_LAST_READ defaults to the insert time; CLOUD_UUID has no default and stays null.
        assertTrue(c.getLong(c.getColumnIndex(Books.DATE_LAST_READ)) >= before);
        assertNull(c.getString(c.getColumnIndex(Books.CLOUD_UUID)));
        c.close();

        ContentValues mark = new ContentValues();
        // A bookmark is given only its book id and type; its modified date must be filled in.
        mark.put(Bookmarks.BOOK_ID, ContentUris.parseId(book));
        mark.put(Bookmarks.BOOKMARK_TYPE, "bookmark");
        resolver.insert(Bookmarks.CONTENT_URI, mark);
        c = resolver.query(Bookmarks.CONTENT_URI, null, "book_id=?",
                new String[] { book.getLastPathSegment() }, null);
        assertTrue(c.moveToFirst());
        // The modified date comes back as text here, so it is parsed before the comparison.
        assertTrue(Long.valueOf(c.getString(c.getColumnIndex(Bookmarks.DATE_LAST_MODIFIED))) >= before);
        c.close();
    }

    @Test
    public void bulkInsertNotifiesAndQueriesUseTheDefaultSortOrder()
    {
        CountingObserver observer = new CountingObserver();
        // true also counts changes to URIs below the directory, such as item URIs.
        resolver.registerContentObserver(VendorIDs.CONTENT_URI, true, observer);
        ContentValues[] rows = new ContentValues[3];
        String[] names = { "beta", "Alpha", "gamma" };
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(VendorIDs.DISPLAY_NAME, names[i]);
            rows[i].put(VendorIDs.METHOD, "m" + i);
        }
        assertEquals(3, resolver.bulkInsert(VendorIDs.CONTENT_URI, rows));
        // Three rows give three notifications, one per row.
        assertEquals(3, observer.changes);

        Cursor c = resolver.query(VendorIDs.CONTENT_URI, new String[] { VendorIDs.DISPLAY_NAME },
                null, null, null);
        StringBuilder order = new StringBuilder();
        while (c.moveToNext()) {
            order.append(c.getString(0)).append(' ');
        }
        c.close();
        // Rows were inserted as beta, Alpha, gamma, so this order shows the default sort on
        // display name.
        assertEquals("Alpha beta gamma ", order.toString());

        // m0 and m2 are deleted in one call, which adds a single notification, bringing the count
        // to 4.
        assertEquals(2, resolver.delete(VendorIDs.CONTENT_URI, "method!=?", new String[] { "m1" }));
        assertEquals(4, observer.changes);
    }

    @Test
    public void typesAndRejectedUris()
    {
        // A directory URI gets the list type and a URI ending in an id gets the item type.
        assertEquals(Books.CONTENT_TYPE, resolver.getType(Books.CONTENT_URI));
        assertEquals(Bookmarks.CONTENT_ITEM_TYPE,
                resolver.getType(ContentUris.withAppendedId(Bookmarks.CONTENT_URI, 3)));
        assertEquals(VendorIDs.CONTENT_ITEM_TYPE,
                resolver.getType(ContentUris.withAppendedId(VendorIDs.CONTENT_URI, 1)));
        try {
            // Inserting through an item URI and querying an unknown path must both throw
            // IllegalArgumentException.
            resolver.insert(ContentUris.withAppendedId(Books.CONTENT_URI, 1), new ContentValues());
            fail("insert into an item URI");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.query(Uri.parse("content://" + DLReaderDataCommon.AUTHORITY + "/shelves"),
                    null, null, null, null);
            fail("unknown URI");
        } catch (IllegalArgumentException expected) {
        }
    }
}
