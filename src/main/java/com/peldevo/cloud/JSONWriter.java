/*
 * Builds the JSON bodies sent to the server: an access token request and a fulfilled book. The
 * book path starts with writeBook for the fields every Book has, then adds the fulfilled-book
 * fields and merges extra links into the "_links" object writeBook may have made. On the book
 * path, empty or null strings, a -1 date and empty metadata are left out rather than written as
 * blanks; the key names match those JSONReader reads.
 */
package com.peldevo.cloud;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class JSONWriter
{

    private static final String TAG = "[DL JSONWriter]";

    /**
     * Key names shared with JSONReader's parsing, so both lists must change together.
     */
    private static final String USER_UUID = "user_uuid";

    private static final String REQUEST_ID = "request_id";

    private static final String CHALLENGE_RESPONSE = "challenge_response";

    private static final String USER_CERT = "user_certificate";

    private static final String AUTH_CERT = "authentication_certificate";

    private static final String USERNAME = "username";

    private static final String METHOD = "method";

    private static final String OS_NAME = "os_name";

    private static final String OS_VERSION = "os_version";

    private static final String DEVICE_ID = "device_id";

    private static final String DEVICE_NAME = "device_name";

    private static final String APP_ID = "app_id";

    private static final String APP_VERSION = "app_version";

    private static final String APP_NAME = "app_name";

    /**
     * Keys for the wrapper that writeBinary builds around the challenge response and certificate
     * strings.
     */
    private static String TYPE = "$type";

    private static String BINARY = "$binary";

    private static String UUID = "uuid";

    private static String DISTRIBUTOR = "distributor";

    private static String RESOURCE = "resource";

    private static String MODIFIED = "modified";

    private static String LINKS = "_links";

    private static String METADATA = "metadata";

    private static String FULFILLMENT = "fulfillment";

    private static String TRANSACTION = "transaction";

    private static String DATE = "$date";

    private static String SELF = "self";

    private static String THUMBNAIL = "thumbnail";

    private static String MEDIA = "media";

    private static String HREF = "href";

    private static String TITLE = "title";

    private static String CREATOR = "creator";

    private static String PUBLISHER = "publisher";

    private static String DESCRIPTION = "description";

    private static String LANGUAGE = "language";

    private static String FORMAT = "format";

    private static String IDENTIFIER = "identifier";

    /**
     * Copies every field of the request into a flat object, wrapping the challenge response and
     * both certificates with writeBinary. Unlike the book writer nothing is filtered: an empty
     * string is written as is, while a null getter result leaves the key out, because Android's
     * JSONObject.put removes a mapping when given null.
     */
    public static JSONObject writeAccessTokenRequest(AccessTokenRequest request)
        throws JSONException
    {
        JSONObject jsonRequest = new JSONObject();
        // A null request fails fast with IllegalArgumentException before any getter is called.
        if (request == null) {
            throw new IllegalArgumentException("Access token request must be non-null.");
        }
        String requestID = request.getRequestID();
        jsonRequest.put(REQUEST_ID, requestID);
        String userUUID = request.getUserUUID();
        jsonRequest.put(USER_UUID, userUUID);
        String challengeResponse = request.getChallengeResponse();
        JSONObject jsonChallengeResponse = writeBinary(challengeResponse);
        jsonRequest.put(CHALLENGE_RESPONSE, jsonChallengeResponse);
        String userCertificate = request.getUserCertificate();
        JSONObject jsonUserCertificate = writeBinary(userCertificate);
        jsonRequest.put(USER_CERT, jsonUserCertificate);
        String authCertificate = request.getAuthenticationCertificate();
        JSONObject jsonAuthCertificate = writeBinary(authCertificate);
        jsonRequest.put(AUTH_CERT, jsonAuthCertificate);
        String username = request.getUsername();
        jsonRequest.put(USERNAME, username);
        String method = request.getMethod();
        jsonRequest.put(METHOD, method);
        String osName = request.getOSName();
        jsonRequest.put(OS_NAME, osName);
        String osVer = request.getOSVersion();
        jsonRequest.put(OS_VERSION, osVer);
        String deviceID = request.getDeviceID();
        jsonRequest.put(DEVICE_ID, deviceID);
        String deviceName = request.getDeviceName();
        jsonRequest.put(DEVICE_NAME, deviceName);
        String appID = request.getApplicationID();
        jsonRequest.put(APP_ID, appID);
        String appVer = request.getApplicationVersion();
        jsonRequest.put(APP_VERSION, appVer);
        String appName = request.getApplicationName();
        jsonRequest.put(APP_NAME, appName);
        return jsonRequest;
    }

    /**
     * The book must be non-null, as writeBook dereferences it at once. Fields shared with any Book
     * come first, then user_uuid, fulfillment and transaction if non-empty, then the thumbnail and
     * media links.
     */
    public static JSONObject writeFulfilledBook(FulfilledBook book)
        throws JSONException
    {
        // Basics
        JSONObject result = writeBook(book);
        // Substantive differences
        String userUUID = book.getUserUUID();
        // TextUtils.isEmpty treats null and "" alike, so either leaves the key out.
        if (!TextUtils.isEmpty(userUUID)) {
            result.put(USER_UUID, userUUID);
        }
        String fulfillment = book.getFulfillment();
        if (!TextUtils.isEmpty(fulfillment)) {
            result.put(FULFILLMENT, fulfillment);
        }
        String transaction = book.getTransaction();
        if (!TextUtils.isEmpty(transaction)) {
            result.put(TRANSACTION, transaction);
        }
        // Messy links
        boolean bookHasLinks = false;
        JSONObject jsonLinks = null;
        // writeBook creates "_links" only when the self link is non-empty, so this lookup succeeds
        // exactly in that case and the catch supplies a fresh object otherwise.
        try {
            jsonLinks = result.getJSONObject(LINKS);
            bookHasLinks = true;
        }
        catch (JSONException jsonx) {
            jsonLinks = new JSONObject();
        }
        // Thumbnail and media go into the same links object as any self link rather than replacing
        // it.
        String thumbnailLink = book.getThumbnailLink();
        if (!TextUtils.isEmpty(thumbnailLink)) {
            JSONObject jsonThumbnail = new JSONObject();
            jsonThumbnail.put(HREF, thumbnailLink);
            jsonLinks.put(THUMBNAIL, jsonThumbnail);
        }
        String mediaLink = book.getMediaLink();
        if (!TextUtils.isEmpty(mediaLink)) {
            JSONObject jsonMedia = new JSONObject();
            jsonMedia.put(HREF, mediaLink);
            jsonLinks.put(MEDIA, jsonMedia);
        }
        // An existing links object is already inside result and was changed in place, so only a
        // new one needs putting, and only if a link was added. With no self link and media "/m/1"
        // the output gains {"_links":{"media":{"href":"/m/1"}}}; with no links at all no "_links"
        // key appears.
        if (jsonLinks.length() > 0) {
            if (!bookHasLinks) {
                result.put(LINKS, jsonLinks);
            }
        }
        return result;
    }

    /**
     * Wraps a string as {"$type": "00", "$binary": data}; the string is stored unchanged, with no
     * encoding done here.
     */
    private static JSONObject writeBinary(String data)
        throws JSONException
    {
        JSONObject binary = new JSONObject();
        binary.put(TYPE, "00");
        binary.put(BINARY, data);
        return binary;
    }

    private static JSONObject writeBook(Book book)
        throws JSONException
    {
        JSONObject result = new JSONObject();
        String uuid = book.getUUID();
        if (!TextUtils.isEmpty(uuid)) {
            result.put(UUID, uuid);
        }
        String distributor = book.getDistributor();
        if (!TextUtils.isEmpty(distributor)) {
            result.put(DISTRIBUTOR, distributor);
        }
        String resource = book.getResource();
        if (!TextUtils.isEmpty(resource)) {
            result.put(RESOURCE, resource);
        }
        long dateModified = book.getDateModified();
        // -1 marks an unset date and is skipped; any other value, including 0, is written as
        // {"modified":{"$date":value}}.
        if (dateModified != -1) {
            JSONObject jsonModified = new JSONObject();
            jsonModified.put(DATE, dateModified);
            result.put(MODIFIED, jsonModified);
        }
        // Sets "_links" to a new object holding only the self link; writeFulfilledBook relies on
        // this being the sole place the key is created.
        String selfLink = book.getSelfLink();
        if (!TextUtils.isEmpty(selfLink)) {
            JSONObject jsonSelfLink = new JSONObject();
            jsonSelfLink.put(HREF, selfLink);
            JSONObject jsonLinks = new JSONObject();
            jsonLinks.put(SELF, jsonSelfLink);
            result.put(LINKS, jsonLinks);
        }
        BookMetadata metadata = book.getMetadata();
        // A null metadata, or one whose fields are all empty, adds no "metadata" key.
        if (metadata != null) {
            JSONObject jsonMetadata = writeBookMetadata(metadata);
            if (jsonMetadata.length() > 0) {
                result.put(METADATA, jsonMetadata);
            }
        }
        return result;
    }

    /**
     * Returns an object with only the non-empty fields, possibly none, which writeBook tests with
     * length().
     */
    private static JSONObject writeBookMetadata(BookMetadata metadata)
        throws JSONException
    {
        JSONObject result = new JSONObject();
        String title = metadata.getTitle();
        if (!TextUtils.isEmpty(title)) {
            result.put(TITLE, title);
        }
        String creator = metadata.getCreator();
        if (!TextUtils.isEmpty(creator)) {
            result.put(CREATOR, creator);
        }
        String publisher = metadata.getPublisher();
        if (!TextUtils.isEmpty(publisher)) {
            result.put(PUBLISHER, publisher);
        }
        String description = metadata.getDescription();
        if (!TextUtils.isEmpty(description)) {
            result.put(DESCRIPTION, description);
        }
        String language = metadata.getLanguage();
        if (!TextUtils.isEmpty(language)) {
            result.put(LANGUAGE, language);
        }
        String format = metadata.getFormat();
        if (!TextUtils.isEmpty(format)) {
            result.put(FORMAT, format);
        }
        String identifier = metadata.getIdentifier();
        if (!TextUtils.isEmpty(identifier)) {
            result.put(IDENTIFIER, identifier);
        }
        return result;
    }

}
