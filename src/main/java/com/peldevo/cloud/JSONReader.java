/*
 * Turns JSON text from the server into FulfilledBook, RequestToken and AccessToken objects. Each
 * public method parses the text into a JSONObject and throws only if that parse, or the top-level
 * books array lookup, fails; every field is read in its own try block, so a missing or unreadable
 * field is logged and left unset while the rest still load. Book documents go through a private
 * reader that also fills nested links and metadata, and the list reader runs each array element
 * through it.
 */
package com.peldevo.cloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class JSONReader
{

    /**
     * Log tag for the warnings written when a field is absent.
     */
    private static final String TAG = "[DL JSONReader]";

    /**
     * Key names in the server's documents; JSONWriter declares the same strings, so a rename must
     * be made in both.
     */
    private static final String METADATA = "metadata";

    private static final String IDENTIFIER = "identifier";

    private static final String FORMAT = "format";

    private static final String LANGUAGE = "language";

    private static final String DESCRIPTION = "description";

    private static final String PUBLISHER = "publisher";

    private static final String CREATOR = "creator";

    private static final String TITLE = "title";

    private static final String MEDIA = "media";

    private static final String THUMBNAIL = "thumbnail";

    private static final String HREF = "href";

    private static final String SELF = "self";

    private static final String LINKS = "_links";

    /**
     * Dates arrive as an object wrapping the number under this key, e.g. {"$date": 1400000000000}
     * under "modified".
     */
    private static final String DATE = "$date";

    private static final String MODIFIED = "modified";

    private static final String RESOURCE = "resource";

    private static final String DISTRIBUTOR = "distributor";

    private static final String UUID = "uuid";

    private static final String REALM = "realm";

    private static final String SECRET = "secret";

    private static final String TOKEN = "token";

    private static final String USER_UUID = "user_uuid";

    private static final String CHALLENGE = "challenge";

    private static final String REQUEST_ID = "request_id";

    private static final String FULFILLED_BOOKS = "fulfilled_books";

    private static final String FULFILLMENT = "fulfillment";

    private static final String TRANSACTION = "transaction";

    /**
     * Reads the "fulfilled_books" array from the top-level object; bad text or a missing array
     * throws, but a bad element is only skipped. For [{"uuid":"a"}, 5, {"uuid":"b"}] the 5 fails
     * getJSONObject, is logged, and the result holds two books.
     */
    public static List<FulfilledBook> readFulfilledBooks(String jsonText)
        throws JSONException
    {
        List<FulfilledBook> fulfilledBooks = new ArrayList<FulfilledBook>();
        JSONObject jsonContainer = new JSONObject(jsonText);
        // getJSONArray throws if the key is absent or holds a non-array, aborting the whole call
        // with no partial list.
        JSONArray jsonArray = jsonContainer.getJSONArray(FULFILLED_BOOKS);
        int nBooks = jsonArray.length();
        Log.d(TAG, String.format("Found %d books in the cloud.", nBooks));
        for (int i = 0; i < nBooks; ++i) {
            // Stays null only if the element is not an object, since the private reader catches
            // its own field errors; the null check keeps such elements out of the list.
            FulfilledBook book = null;
            try {
                JSONObject jsonBook = jsonArray.getJSONObject(i);
                book = readFulfilledBook(jsonBook);
            }
            catch (JSONException jx) {
                Log.w(TAG, "Error parsing JSON from SToPR; expected FulfilledBook document.", jx);
            }
            if (book != null) {
                fulfilledBooks.add(book);
            }
        }
        return fulfilledBooks;
    }

    /**
     * Parses a single book document; throws only when the text is not a JSON object, as field
     * errors are caught below.
     */
    public static FulfilledBook readFulfilledBook(String jsonText)
        throws JSONException
    {
        JSONObject jsonContainer = new JSONObject(jsonText);
        return readFulfilledBook(jsonContainer);
    }

    /**
     * Builds a RequestToken from user_uuid, request_id, challenge and modified.$date; a field that
     * is absent or unreadable is logged and its setter never called, so the token keeps whatever
     * value it was constructed with.
     */
    public static RequestToken readRequestToken(String jsonText)
        throws JSONException
    {
        RequestToken result = new RequestToken();
        // A parse failure here propagates to the caller; no JSON lookup after this point can throw
        // out of the method.
        JSONObject jsonRequestToken = new JSONObject(jsonText);
        try {
            String userUUID = jsonRequestToken.getString(USER_UUID);
            result.setUserUUID(userUUID);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("RequestToken missing \"%s\"", USER_UUID));
        }
        try {
            String requestID = jsonRequestToken.getString(REQUEST_ID);
            result.setRequestID(requestID);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("RequestToken missing \"%s\"", REQUEST_ID));
        }
        try {
            String challenge = jsonRequestToken.getString(CHALLENGE);
            result.setChallenge(challenge);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("RequestToken missing \"%s\"", CHALLENGE));
        }
        // The date is nested: the outer key must hold an object whose "$date" is a number, e.g.
        // {"modified":{"$date":42}} sets 42; one catch covers either level missing.
        try {
            JSONObject jsonModified = jsonRequestToken.getJSONObject(MODIFIED);
            long modified = jsonModified.getLong(DATE);
            result.setDateModified(modified);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("RequestToken missing \"%s.%s\"", MODIFIED, DATE));
        }
        return result;
    }

    /**
     * Builds an AccessToken from user_uuid, token, secret and realm, each read independently; an
     * empty object {} still returns a token, with no setter called.
     */
    public static AccessToken readAccessToken(String jsonText)
        throws JSONException
    {
        AccessToken result = new AccessToken();
        JSONObject jsonAccessToken = new JSONObject(jsonText);
        try {
            String userUUID = jsonAccessToken.getString(USER_UUID);
            result.setUserUUID(userUUID);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("AccessToken missing \"%s\"", USER_UUID));
        }
        try {
            String token = jsonAccessToken.getString(TOKEN);
            result.setToken(token);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("AccessToken missing \"%s\"", TOKEN));
        }
        try {
            String secret = jsonAccessToken.getString(SECRET);
            result.setSecret(secret);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("AccessToken missing \"%s\"", SECRET));
        }
        try {
            String realm = jsonAccessToken.getString(REALM);
            result.setRealm(realm);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("AccessToken missing \"%s\"", REALM));
        }
        return result;
    }

    /**
     * Reads every known book field in its own try block; each lookup's JSONException is caught
     * here, so any object, even {}, yields a FulfilledBook with only the fields present set.
     */
    private static FulfilledBook readFulfilledBook(JSONObject jsonFulfilledBook)
        throws JSONException
    {
        FulfilledBook result = new FulfilledBook();
        try {
            String uuid = jsonFulfilledBook.getString(UUID);
            result.setUUID(uuid);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("FulfilledBook missing \"%s\"", UUID));
        }
        try {
            String distributor = jsonFulfilledBook.getString(DISTRIBUTOR);
            result.setDistributor(distributor);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("FulfilledBook missing \"%s\"", DISTRIBUTOR));
        }
        try {
            String resource = jsonFulfilledBook.getString(RESOURCE);
            result.setResource(resource);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("FulfilledBook missing \"%s\"", RESOURCE));
        }
        try {
            // Same nested date layout as request tokens: "modified" must be an object holding a
            // numeric "$date".
            JSONObject jsonModified = jsonFulfilledBook.getJSONObject(MODIFIED);
            long dateModified = jsonModified.getLong(DATE);
            result.setDateModified(dateModified);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("FulfilledBook missing \"%s.%s\"", MODIFIED, DATE));
        }
        // A present "_links" object is handed to readLinks, which sets the link fields on this
        // same book instead of returning a value.
        try {
            JSONObject jsonLinks = jsonFulfilledBook.getJSONObject(LINKS);
            readLinks(jsonLinks, result);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("FulfilledBook missing \"%s\"", LINKS));
        }
        // Metadata is built separately and attached only when the "metadata" key holds an object.
        try {
            JSONObject jsonMetadata = jsonFulfilledBook.getJSONObject(METADATA);
            BookMetadata metadata = readMetadata(jsonMetadata);
            result.setMetadata(metadata);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("FulfilledBook missing \"%s\"", METADATA));
        }
        try {
            String userUUID = jsonFulfilledBook.getString(USER_UUID);
            result.setUserUUID(userUUID);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("FulfilledBook missing \"%s\"", USER_UUID));
        }
        try {
            String fulfillment = jsonFulfilledBook.getString(FULFILLMENT);
            result.setFulfillment(fulfillment);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("FulfilledBook missing \"%s\"", FULFILLMENT));
        }
        try {
            String transaction = jsonFulfilledBook.getString(TRANSACTION);
            result.setTransaction(transaction);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("FulfilledBook missing \"%s\"", TRANSACTION));
        }
        return result;
    }

    /**
     * Fills a BookMetadata from seven optional string keys; never throws, and returns an object
     * even when none are present.
     */
    private static BookMetadata readMetadata(JSONObject jsonMetadata)
    {
        BookMetadata result = new BookMetadata();
        try {
            String title = jsonMetadata.getString(TITLE);
            result.setTitle(title);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("Book metadata missing \"%s\"", TITLE));
        }
        try {
            String creator = jsonMetadata.getString(CREATOR);
            result.setCreator(creator);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("Book metadata missing \"%s\"", CREATOR));
        }
        try {
            String publisher = jsonMetadata.getString(PUBLISHER);
            result.setPublisher(publisher);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("Book metadata missing \"%s\"", PUBLISHER));
        }
        try {
            String description = jsonMetadata.getString(DESCRIPTION);
            result.setDescription(description);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("Book metadata missing \"%s\"", DESCRIPTION));
        }
        try {
            String language = jsonMetadata.getString(LANGUAGE);
            result.setLanguage(language);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("Book metadata missing \"%s\"", LANGUAGE));
        }
        try {
            String format = jsonMetadata.getString(FORMAT);
            result.setFormat(format);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("Book metadata missing \"%s\"", FORMAT));
        }
        try {
            String identifier = jsonMetadata.getString(IDENTIFIER);
            result.setIdentifier(identifier);
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("Book metadata missing \"%s\"", IDENTIFIER));
        }
        return result;
    }

    /**
     * Sets the self, thumbnail and media links from the "href" inside each named object. The two
     * try levels tell a missing link object apart from one lacking "href", and each link is
     * independent: {"self":{"href":"/b/1"},"media":{}} sets only the self link, logs thumbnail as
     * missing from "_links" and media as missing "href".
     */
    private static void readLinks(JSONObject jsonLinks, FulfilledBook targetBook)
    {
        try {
            // A missing "self" object throws here and jumps to the outer catch, so the inner
            // lookup never runs.
            JSONObject jsonSelf = jsonLinks.getJSONObject(SELF);
            try {
                String href = jsonSelf.getString(HREF);
                targetBook.setSelfLink(href);
            }
            catch (JSONException jx) {
                Log.w(TAG, String.format("\"%s\" missing \"%s\"", SELF, HREF));
            }
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("\"%s\" missing \"%s\"", LINKS, SELF));
        }
        try {
            JSONObject jsonThumbnail = jsonLinks.getJSONObject(THUMBNAIL);
            try {
                String href = jsonThumbnail.getString(HREF);
                targetBook.setThumbnailLink(href);
            }
            catch (JSONException jx) {
                Log.w(TAG, String.format("\"%s\" missing \"%s\"", THUMBNAIL, HREF));
            }
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("\"%s\" missing \"%s\"", LINKS, THUMBNAIL));
        }
        try {
            JSONObject jsonMedia = jsonLinks.getJSONObject(MEDIA);
            try {
                String href = jsonMedia.getString(HREF);
                targetBook.setMediaLink(href);
            }
            catch (JSONException jx) {
                Log.w(TAG, String.format("\"%s\" missing \"%s\"", MEDIA, HREF));
            }
        }
        catch (JSONException jx) {
            Log.w(TAG, String.format("\"%s\" missing \"%s\"", LINKS, MEDIA));
        }
    }

}
