package com.rentarel.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Common definitions for the data provider.
 */
public final class DLReaderDataCommon
{
    /**
     * The authority we use to access our data provider.
     */
    public static final String AUTHORITY = "com.rentarel.provider.DLReaderDataProvider";

    /**
     * This class cannot be instantiated.
     */
    private DLReaderDataCommon() {}

    /**
     * Provides definitions for data related to e-books.
     */
    public static final class Books implements BaseColumns
    {
        /**
         * Whether a password is required to open the book.
         */
        public static final String PASSWORD_REQUIRED = "password_required";

        /**
         * The content:// style URL for the Books table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +
                "/books");

        /**
         * The MIME type for a directory of Books.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.book";

        /**
         * The MIME type for a single Book.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.book";
        
        /**
         * The DC_IDENTIFIER for a book.
         * <P>Type: TEXT</P>
         */
        public static final String DC_IDENTIFIER = "dc_identifier";
        
        /**
         * The DC_FORMAT for a book.
         * <P>Type: TEXT</P>
         */
        public static final String DC_FORMAT = "dc_format";
        
        /**
         * The DC_CREATOR for a book.
         * <P>Type: TEXT</P>
         */
        public static final String DC_CREATOR = "dc_creator";
        
        /**
         * The DC_TITLE for a book.
         * <P>Type: TEXT</P>
         */
        public static final String DC_TITLE = "dc_title";
        
        /**
         * The DC_DESCRIPTION for a book. May be too long to display on a device.
         * <P>Type: TEXT</P>
         */
        public static final String DC_DESCRIPTION = "dc_description";
        
        /**
         * The DC_LANGUAGE for a book.
         * <P>Type: TEXT</P>
         */
        public static final String DC_LANGUAGE = "dc_language";
    
        /**
         * The DC_PUBLISHER for a book.
         * <P>Type: TEXT</P>
         */
        public static final String DC_PUBLISHER = "dc_publisher";

        /**
         * The file name of the book's file on disk.
         * <P>Type: TEXT</P>
         */
        public static final String FILE_NAME = "file_name";

        /**
         * A URL identifying the thumbnail image associated with this book.
         * <P>Type: TEXT</P>
         */
        public static final String THUMBNAIL_URL = "thumbnail_url";

        /**
         * The date and time of the last page read, in the form of a long suitable for
         * passing into new Date(long).
         * <P>Type: INTEGER</P>
         */
        public static final String DATE_LAST_READ = "date_last_read";
        
        /**
         * The location in the book of the last page read.
         * <P>Type: TEXT</P>
         */
        public static final String LOCATION_LAST_READ = "location_last_read";

        /**
         * Whether this book has DRM applied to it.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String HAS_DRM = "has_drm";

        /**
         * Whether this book is known to have errors.
         * <P>Type: INTEGER (0 or 1)</P>
         */
        public static final String HAS_ERRORS = "has_errors";

        /**
         * Zoom level of the last page viewed.
         * <P>Type: INTEGER</P>
         */
        public static final String ZOOM_LEVEL = "zoom_level";

        /**
         * Horizontal position of the last page viewed.
         * <P>Type: INTEGER</P>
         */
        public static final String PAN_X = "pan_x";

        /**
         * Vertical position of the last page viewed.
         * <P>Type: INTEGER</P>
         */
        public static final String PAN_Y = "pan_y";
        
        /**
         * Where the book is known to be stored, as a CloudStatus value.
         * <P>Type: INTEGER</P>
         */
        public static final String CLOUD_STATUS = "cloud_status";
        
        /**
         * Indicates whether a book is known to have an associated media collection.
         */
        public static final String CLOUD_HAS_MEDIA = "cloud_has_media";

        /**
         * The DocumentID or UUID of the book in the cloud.
         * <P>Type: TEXT</P>
         */
        public static final String CLOUD_UUID = "cloud_uuid";

        /**
         * A URL identifying the cloud entity associated with this book.
         * <P>Type: TEXT</P>
         */
        public static final String CLOUD_URL = "cloud_url";
        
        /**
         * A URL identifying the cloud thumbnail for this book.
         * <P>Type: TEXT</P>
         */
        public static final String CLOUD_THUMBNAIL_URL = "cloud_thumbnail_url";

        /**
         * A URL identifying an additional piece of cloud media for this book.
         * <P>Type: TEXT</P>
         */
        public static final String CLOUD_MEDIA_URL = "cloud_media_url";

        /**
         * A datestamp indicating the date the cloud data was last modified, taken from
         * the cloud data.
         * <P>Type: INTEGER</P>
         */
        public static final String CLOUD_DATE_LAST_MODIFIED = "cloud_date_last_modified";

        /**
         * The user id of the user in the cloud for whom this book record was cached.
         * <P>Type: TEXT</P>
         */
        public static final String CLOUD_USER_ID = "cloud_user_id";

        /**
         * The resource ID of the book.
         */
        public static final String RESOURCE_ID = "resource_id";

        /**
         * The distributor associated with the book, if any.
         * <P>Type: INTEGER or NULL</P>
         */
        public static final String DISTRIBUTOR_ID = "distributor_id";

        /**
         * The status of a book's fulfillment, as a FulfillmentStatus value.
         * <P>Type: INTEGER</P>
         */
        public static final String FULFILLMENT_STATUS = "fulfillment_status";

        /**
         * Any error indicated as part of fulfilling the book.
         * <P>Type: TEXT or NULL</P>
         */
        public static final String FULFILLMENT_ERROR = "fulfillment_error";
        
        /**
         * The progress of download for a book, as a CloudDownloadStatus value.
         * <P>Type: INTEGER</P>
         */
        public static final String CLOUD_DOWNLOAD_STATUS = "cloud_download_status";

        /**
         * Any error which occurred during a book's download.
         * <P>Type: TEXT</P>
         */
        public static final String CLOUD_DOWNLOAD_ERROR = "cloud_download_error";

        /**
         * Whether this book can be reflowed, as a REFLOW_DB_VALUE value.
         * <P>Type: INTEGER</P>
         */
        public static final String REFLOW_ENABLED = "reflow_enabled";
    
        /**
         * Default sort order -- reverse chronological order of last read.
         */
        public static final String DEFAULT_SORT_ORDER = DATE_LAST_READ + " DESC";

        /**
         * A cache of the URL at which this book can be downloaded.
         * <P>Type: TEXT</P>
         */
        protected static final String FILE_URL = "file_url";

        /**
         * Whether this book needs to be fulfilled by DRM.
         * <P>Type: INTEGER</P>
         */
        protected static final String NEEDS_FULFILLMENT = "needs_fulfillment";

        /**
         * This class cannot be instantiated.
         */
        private Books() {}
    }

    /**
     * Bookmark-type definitions
     */
    public static final class BookmarkType
    {
        // Bookmark types.
        public static final String BOOKMARK = "bookmark";
        /**
         * These strings are compared as exact text. Where they are written to a TEXT column such
         * as Bookmarks.BOOKMARK_TYPE, changing the spelling or case of a literal means rows saved
         * with the old text no longer match either type. Treat the values as persisted data and
         * not as display labels.
         */
        public static final String HIGHLIGHT = "highlight";
    }

    /**
     * Bookmark definitions
     */
    public static final class Bookmarks implements BaseColumns
    {
        /**
         * The content:// style URL for the Bookmarks table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +
                "/bookmarks");

        /**
         * The MIME type for a directory of Bookmarks.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.peldevo.bookmark";

        /**
         * The MIME type for a single Bookmark.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.peldevo.bookmark";
        
        /**
         * Bookmark type.
         * <P>Type: TEXT</P>
         */
        public static final String BOOKMARK_TYPE = "bookmark_type";

        /**
         * The ID of the book in which this bookmark is located.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String BOOK_ID = "book_id";

        /**
         * The page number of the page in which this bookmark is located.
         * <P>Type: INTEGER</P>
         */
        public static final String PAGE_NUMBER = "page_number";

        /**
         * The string representation of the start location of the bookmark.
         * <P>Type: TEXT</P>
         */
        public static final String START_LOCATION = "start_location";

        /**
         * The string representation of the end location of the bookmark.
         * <P>Type: TEXT</P>
         */
        public static final String END_LOCATION = "end_location";

        /**
         * The content of (text at) the bookmark.
         * <P>Type: TEXT</P>
         */
        public static final String CONTENT = "content";

        /**
         * The color of the bookmark.
         * <P>Type: TEXT</P>
         */
        public static final String COLOR = "color";

        /**
         * The note associated with the bookmark.
         * <P>Type: TEXT</P>
         */
        public static final String NOTE = "note";

        /**
         * The date and time at which the state of the bookmark last changed,
         * in the form of a long suitable for passing into new Date(long).
         * <P>Type: INTEGER</P>
         */
        public static final String DATE_LAST_MODIFIED = "date_last_modified";

        /**
         * Default sort order -- grouped by book, then page, forward in the book.
         */
        public static final String DEFAULT_SORT_ORDER = BOOK_ID + " ASC, " +
                PAGE_NUMBER + " ASC";

        /**
         * This class cannot be instantiated.
         */
        private Bookmarks() {}
    }

    /**
     * VendorID definitions
     */
    public static final class VendorIDs implements BaseColumns
    {
        /**
         * The content:// style URL for the VendorIDs table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +
                "/vendorIDs");

        /**
         * The MIME type for a directory of VendorIDs.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.peldevo.vendorID";

        /**
         * The MIME type for a single VendorID.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.peldevo.vendorID";

        /**
         * The display name for this vendor account.
         * <P>Type: TEXT</P>
         */
        public static final String DISPLAY_NAME = "display_name";

        /**
         * The type of vendor account.
         * <P>Type: TEXT</P>
         */
        public static final String TYPE = "type";

        /**
         * A method of authentication supported by this vendor account.
         * <P>Type: TEXT</P>
         */
        public static final String METHOD = "method";

        /**
         * The node ID associated with the vendor account.
         * <P>Type: TEXT</P>
         */
        public static final String NODE_ID = "node_ID";

        /**
         * Default sort order -- display name, ignoring case.
         */
        public static final String DEFAULT_SORT_ORDER = DISPLAY_NAME + " COLLATE NOCASE ASC";

        /**
         * This class cannot be instantiated.
         */
        private VendorIDs() {}
    }

    /**
     * Collection of constants for use with the CLOUD_STATUS field.
     */
    public static final class CloudStatus
    {
        /**
         * The book is known to be a device-only book.
         */
        public static final int DEVICE = 0;

        /**
         * The book is known to be on a cloud server, but not on the device.
         */
        public static final int CLOUD = 1;

        /**
         * The book is known to be on both a cloud server and on the device.
         */
        public static final int CLOUD_AND_DEVICE = 2;

        /**
         * Returns true if the status is DEVICE or CLOUD_AND_DEVICE, false if it is CLOUD.
         *
         * @throws IllegalArgumentException if the status is not a CloudStatus value.
         */
        public static boolean isOnDevice(int status)
        {
            // The switch accepts exactly the three CloudStatus values, 0, 1 and 2, and rejects
            // everything else rather than quietly treating it as false. A status of 3 or -1, read
            // from a damaged row or added to CloudStatus without a matching case here, fails at
            // once instead of hiding a book from the device list. If a new CloudStatus constant is
            // introduced, both this method and isInCloud need a case for it, or every book
            // carrying that status will make them throw.
            switch (status)
            {
                // CLOUD_AND_DEVICE has no return of its own and falls through to the DEVICE
                // return, so both values share one true result. Putting a statement between the
                // two labels would split that shared result.
                case CloudStatus.CLOUD_AND_DEVICE:
                case CloudStatus.DEVICE:
                    return true;
                // CLOUD is the only valid status that reports the book as absent from the device.
                // Code that decides whether to open a local file or start a download can rely on
                // this one value.
                case CloudStatus.CLOUD:
                    return false;
                // The default branch is the only way this method fails. A throw is used because
                // returning false would make an unknown value look like CLOUD.
                default:
                    throw new IllegalArgumentException("Status must be a CloudStatus value.");
            }
        }

        /**
         * Returns true if the status is CLOUD or CLOUD_AND_DEVICE, false if it is DEVICE.
         *
         * @throws IllegalArgumentException if the status is not a CloudStatus value.
         */
        public static boolean isInCloud(int status)
        {
            // This mirrors isOnDevice, and the two together cover every valid status: DEVICE (0)
            // gives on device true and in cloud false, CLOUD (1) gives false and true, and
            // CLOUD_AND_DEVICE (2) gives true for both. No valid status makes both methods return
            // false, so a caller that checks both never sees a book that is nowhere. Keep the
            // cases here in step with isOnDevice so that this pairing stays true.
            switch (status)
            {
                // CLOUD falls through to the CLOUD_AND_DEVICE return, so both values give true.
                // The order of these two labels does not matter, because they share a single
                // return.
                case CloudStatus.CLOUD:
                case CloudStatus.CLOUD_AND_DEVICE:
                    return true;
                // DEVICE is the only valid status that reports the book as absent from the cloud.
                case CloudStatus.DEVICE:
                    return false;
                // This rejects the same out-of-range values as isOnDevice with the same message,
                // so the two checks fail in the same way on the same bad input.
                default:
                    throw new IllegalArgumentException("Status must be a CloudStatus value.");
            }
        }
    }

    /**
     * Collection of constants for use with the FULFILLMENT_STATUS field.
     * Fulfillment is the process of associating rights with a book.
     */
    public static final class FulfillmentStatus
    {
        /**
         * No further fulfillment is needed.
         */
        public static final int NOT_NEEDED = 0;

        /**
         * The book needs fulfillment.  Setting the status to this value does NOT initiate
         * fulfillment.
         */
        public static final int NEEDED = 1;

        /**
         * Fulfillment of this book is in progress -- a fulfillment attempt has been initiated
         * and has not been completed.
         */
        public static final int IN_PROGRESS = 2;
    }

    /**
     * Collection of constants for use with the CLOUD_DOWNLOAD_STATUS field.
     * Download is the process of a file being downloaded to the device
     */
    public static final class CloudDownloadStatus
    {
        /**
         * The cloud download is not active.
         */
        public static final int NOMINAL = 0;

        /**
         * Download of this book is in progress -- a download attempt has been initiated and has not
         * yet been completed.
         */
        public static final int IN_PROGRESS = 1;

        /**
         * An attempt to download this book failed with an error.
         */
        public static final int ERROR = 2;
    }
    
    /**
     * Values of the REFLOW_ENABLED database field.
     */
    public static final class REFLOW_DB_VALUE {
        
        /**
         * Disables reflow.
         */
        public static final int DISABLED = 0;
        
        /**
         * Enables reflow.
         */
        public static final int ENABLED = 1;
    }
}
