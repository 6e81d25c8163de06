/*
 * Runs SToPR cloud requests on the service's single worker thread, one queued intent at a time. A
 * client binds to get the inner Binder, registers a CloudReceptor to get an integer key, stages
 * any fulfilled book or access token request it needs, and then starts the service with one of the
 * ACTION_* intents. That intent carries the host, port, receptor key and the extras for its
 * action. onHandleIntent dispatches on the action to a handler that checks its extras, builds the
 * URL with getUrl, sends a plain or OAuth-signed request, passes parsed results to the registered
 * receptor, and ends with a local broadcast of the matching _FINISHED or _ERROR action. The
 * receptor, book and token-request maps are shared between Binder calls and the worker thread, and
 * a receptor is dropped once its intent has been handled.
 */
package com.peldevo.cloud;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.cloud.stopr.StoprApi;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.id.uuid.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Request;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * As an IntentService, onHandleIntent runs on one background thread and takes intents in arrival
 * order, so the handlers below never overlap each other; only Binder calls from clients run
 * alongside them.
 */
public class CloudService extends IntentService
{
	/**
	 * Every operation has three action strings. The first triggers it; the handler creates its
	 * result broadcast with the _ERROR action and switches it to _FINISHED only on success, so a
	 * handler that runs to its end sends exactly one of the two.
	 */
	public static final String ACTION_REQUEST_TOKEN = "com.peldevo.cloud.ActionRequestToken";
	public static final String ACTION_REQUEST_TOKEN_FINISHED = "com.peldevo.cloud.ActionRequestTokenFinished";
	public static final String ACTION_REQUEST_TOKEN_ERROR = "com.peldevo.cloud.ActionRequestTokenError";
	
	public static final String ACTION_ACCESS_TOKEN = "com.peldevo.cloud.ActionAccessToken";
	public static final String ACTION_ACCESS_TOKEN_FINISHED = "com.peldevo.cloud.ActionAccessTokenFinished";
	public static final String ACTION_ACCESS_TOKEN_ERROR = "com.peldevo.cloud.ActionAccessTokenError";
	
	public static final String ACTION_LIST_BOOKS = "com.peldevo.cloud.ActionListBooks";
	public static final String ACTION_LIST_BOOKS_FINISHED = "com.peldevo.cloud.ActionListBooksFinished";
	public static final String ACTION_LIST_BOOKS_ERROR = "com.peldevo.cloud.ActionListBooksError";
	
	public static final String ACTION_DOWNLOAD_THUMBNAIL = "com.peldevo.cloud.ActionGetThumbnail";
	public static final String ACTION_DOWNLOAD_THUMBNAIL_FINISHED = "com.peldevo.cloud.ActionGetThumbnailFinished";
	public static final String ACTION_DOWNLOAD_THUMBNAIL_ERROR = "com.peldevo.cloud.ActionGetThumbnailError";
	
	public static final String ACTION_UPLOAD_MEDIA = "com.peldevo.cloud.ActionPutBookMedia";
	public static final String ACTION_UPLOAD_MEDIA_FINISHED = "com.peldevo.cloud.ActionPutBookMediaFinished";
	public static final String ACTION_UPLOAD_MEDIA_ERROR = "com.peldevo.cloud.ActionPutBookMediaError";
	
	public static final String ACTION_UPLOAD_BOOK = "com.peldevo.cloud.ActionPutBook";
	public static final String ACTION_UPLOAD_BOOK_FINISHED = "com.peldevo.cloud.ActionPutBookFinished";
	public static final String ACTION_UPLOAD_BOOK_ERROR = "com.peldevo.cloud.ActionPutBookError";
	
	public static final String ACTION_DOWNLOAD_MEDIA = "com.peldevo.cloud.ActionGetBookMedia";
	public static final String ACTION_DOWNLOAD_MEDIA_FINISHED = "com.peldevo.cloud.ActionGetBookMediaFinished";
	public static final String ACTION_DOWNLOAD_MEDIA_ERROR = "com.peldevo.cloud.ActionGetBookMediaError";
	
	//intent extra for the STOPR host name / IP
	public static final String EXTRA_STOPR_HOST = "StoprHost";

	//intent extra for the STOPR port number
	public static final String EXTRA_STOPR_PORT = "StoprPort";
	
	//intent extra for the STOPR token
	public static final String EXTRA_STOPR_TOKEN = "StoprToken";
	
	//intent extra for the STOPR secret
	public static final String EXTRA_STOPR_SECRET = "StoprSecret";
	
	//intent extra for the user UUID
	public static final String EXTRA_USER_UUID = "UserUUID";
	
	//intent extra for the receptor ID
	public static final String EXTRA_RECEPTOR_ID = "ReceptorID";
	
	//intent extra for the request ID
	public static final String EXTRA_REQUEST_ID = "RequestID";
	
	//intent extra for the fulfilled book ID
	public static final String EXTRA_FULFILLED_BOOK_ID = "FulfilledBookID";
	
	//intent extra for the URL path of a media (e.g. cover, media file)
	public static final String EXTRA_URL_PATH = "UrlPath";
	
	//intent extra for the content key of a thumbnail or media
	public static final String EXTRA_CONTENT_KEY = "ContentKey";
	
	//intent extra for the local file path of the media (required for upload)
	public static final String EXTRA_FILE_PATH = "FilePath";
	
	//intent extra to allow overwriting media on the server
	//default is false.
	public static final String EXTRA_ALLOW_OVERWRITE = "AllowOverwrite";

	//intent extra for the content-type of the media (required for upload)
	public static final String EXTRA_CONTENT_TYPE = "ContentType";
	
	//Secure Socket Layer is enabled by default
	//It can be disabled, but doing so is not recommended.  Data transferred over a plain
	//HTTP connection can be intercepted and read by a malicious third party.
	private static boolean sslEnabled = true;
	
	//milliseconds to wait on the initial connection to the STOPR before timing out
	private static int CONNECT_TIMEOUT_MS = 5000;
	
	//milliseconds to wait on data (which can be binary, e.g. EPUBs) before timing out
	private static int READ_TIMEOUT_MS = 60000;
	
	//standard HTTP port number
	private static int DEFAULT_HTTP_PORT = 80;
	
	//standard secure HTTP (HTTPS) port number
	private static int DEFAULT_HTTPS_PORT = 443;
	
	//namespace used to generate fulfilled book UUIDs
	private static final String STOPR_UUID_NAMESPACE = "b54ed53c-f53f-4095-bf1b-c8351f1eba62";

	//STOPR-issued API key (assigned to client software)
	private static final String STOPR_API_KEY = "YOUR_STOPR_API_KEY";

	//STOPR-issued API secret (assigned to client software)
	private static final String STOPR_API_SECRET = "YOUR_STOPR_API_SECRET";
	
	//tag for logging
	private static final String TAG = "[DL CloudService]";
	
	//HTTP header name -> accept
	private static final String HTTP_ACCEPT = "Accept";
	
	//HTTP header name -> content-type
	private static final String HTTP_CONTENT_TYPE = "Content-Type";
	
	//HTTP header name -> location
	private static final String HTTP_LOCATION = "Location";
	
	//MIME type for JSON
	private static final String CONTENT_TYPE_JSON = "application/json";

	//MIME type for EPUB
	private static final String CONTENT_TYPE_EPUB = "application/epub+zip";
	
	//MIME type for PDF
	private static final String CONTENT_TYPE_PDF = "application/pdf";
	
	//MIME type for JPEG images
	private static final String CONTENT_TYPE_JPEG = "image/jpeg";
	
	//MIME type for GIF images
	private static final String CONTENT_TYPE_GIF = "image/gif";
	
	//MIME type for PNG images
	private static final String CONTENT_TYPE_PNG = "image/png";
	
	//URI path fragment to request-token service
	private static final String PATH_REQUEST_TOKEN = "auth/request_token/";
	
	//URI path fragment to access-token service
	private static final String PATH_ACCESS_TOKEN = "auth/access_token/";
	
	//URI path fragment to fulfilled-book service
	private static final String PATH_BOOKS_FULFILLED = "books/fulfilled/";
	
	//Returns whether SSL is enabled
	public static boolean sslIsEnabled()
	{
		return sslEnabled;
	}
	
	//Enables or disables SSL.
	//SSL is enabled by default.
	//Disabling it is strongly discouraged: all data, including the user's
	//credentials, would be sent over a plain HTTP connection.
	public static void enableSSL(boolean enable)
	{
		// Only getUrl reads this static flag, so it changes the scheme and default port of every
		// URL built afterwards by any instance. Redirect targets are not affected, because they
		// are requested exactly as given in the Location header.
		sslEnabled = enable;
	}
	
	//the UUID prefix specified by RFC 4122
	//For example, a valid UUID defined in RFC 4122 looks like this:
	//	urn:uuid:91512ea6-5e23-4962-89cb-098c50c7dde7
	public static String PREFIX_URN_UUID = "urn:uuid:";
	
	//Remove a prefix from an input if the input starts with the prefix.
	//Otherwise, do nothing and return the input string.
	public static String removePrefix(String input, String prefix)
	{
		// The input must be non-null, because startsWith is called on it. For example,
		// "urn:uuid:91512ea6-5e23-4962-89cb-098c50c7dde7" with PREFIX_URN_UUID yields
		// "91512ea6-5e23-4962-89cb-098c50c7dde7", while a string without the prefix comes back
		// unchanged.
		String output = input;

		if (input.startsWith(prefix))
			output = input.substring(prefix.length());
		
		return output;
	}
	
	//Add the prefix if it does not already exist
	public static String addPrefix(String input, String prefix)
	{
		// A string that already starts with the prefix is returned as is, so calling this twice
		// never doubles the prefix. Like removePrefix, it needs a non-null input.
		String output = input;
		
		if (!input.startsWith(prefix))
			output = prefix + input;
		
		return output;
	}
	
	//Calculates the name-based (SHA1) UUID of a fulfilled book from its distributor ID,
	//resource ID and user ID.
	public static String calculateFulfilledBookUUID(String distributorID, String resourceID, String userID)
	{
		// All three IDs are checked before any hashing, so a missing or empty ID fails at once
		// with an exception that names it, instead of producing a UUID from an incomplete name.
		if (TextUtils.isEmpty(distributorID))
		{
			throw new IllegalArgumentException("Distributor ID must be non-empty.");
		}
		
		if (TextUtils.isEmpty(resourceID))
		{
			throw new IllegalArgumentException("Resource ID must be non-empty.");
		}
		
		if (TextUtils.isEmpty(userID))
		{
			throw new IllegalArgumentException("User ID must be non-empty.");
		}
		
		// The urn:uuid: prefix is stripped from the distributor and user IDs but not from the
		// resource ID, so prefixed and bare forms of those two IDs give the same UUID. Example:
		// distributor "urn:uuid:d1", resource "r7" and user "u2" give the name "d1&r7&u2".
		String name = String.format("%s&%s&%s", removePrefix(distributorID, PREFIX_URN_UUID), resourceID, removePrefix(userID, PREFIX_URN_UUID));
		// Because the namespace is fixed, the result is deterministic: the same three IDs always
		// map to the same UUID on every device.
		UUID namespace = new UUID(STOPR_UUID_NAMESPACE);
		
		// The "SHA1" argument selects the SHA-1 name-based form, which hashes the namespace
		// together with the name built above.
		return UUID.nameUUIDFromString(name, namespace, "SHA1").toString();
	}
	
    // CloudReceptors receive the results of the cloud requests.
    // They are registered through the Binder and referred to by their key.
    private static int lastReceptorKey = 0;
    /**
     * Keyed by the int returned from registerCloudReceptor. onHandleIntent removes a receptor
     * once its intent is handled. Binder calls write these maps while the worker thread reads
     * them, so they are synchronized.
     */
    private Map<Integer, CloudReceptor> receptors = Collections.synchronizedMap(new HashMap<Integer, CloudReceptor>());

    //fulfilled books staged for upload, by fulfilled book ID
    private Map<String, FulfilledBook> booksToUpload = Collections.synchronizedMap(new HashMap<String, FulfilledBook>());

    //access token requests staged for sending, by request ID
    private Map<String, AccessTokenRequest> accessTokenRequests = Collections.synchronizedMap(new HashMap<String, AccessTokenRequest>());

    private static String getUrl(String address, int port, String path)
	{
    	final String scheme;
    	final int defaultPort;
    	String result;
    	
    	if (sslIsEnabled())
    	{
    		scheme = "https";
    		defaultPort = DEFAULT_HTTPS_PORT;
    	}
    	else
    	{
    		scheme = "http";
    		defaultPort = DEFAULT_HTTP_PORT;
    	}
    	
    	//remove a leading forward slash
    	if (TextUtils.isEmpty(path))
    	{
    		path = "";
    	}
    	else if (path.startsWith("/"))
    	{
    		// Only one leading slash is removed, because the format below already puts one between
    		// host and path; a path such as "//x" would still become "host//x".
    		path = path.substring(1);
    	}
    	
    	//omit the port number when it is the scheme's default
    	if (port != defaultPort)
    	{
    		result = String.format("%s://%s:%d/%s", scheme, address, port, path);
    	}
    	else
    	{
    		result = String.format("%s://%s/%s", scheme, address, path);
    	}
    	
    	return result;
	}
    
    /**
     * Called when sending a request fails and the cause is an IOException. It rebuilds the token
     * the caller sent from the intent's user UUID, token and secret extras, any of which may be
     * null, and hands it to the receptor together with the intent. Nothing happens when the key
     * does not name a registered receptor.
     */
    private void deliverInvalidAccessTokenError(int receptorID, Intent outgoing)
    {
    	CloudReceptor receptor = receptors.get(receptorID);
    	
    	if ((receptor != null) && (outgoing != null))
    	{
    		String userUUID = outgoing.getStringExtra(EXTRA_USER_UUID);
    		String accessTokenValue = outgoing.getStringExtra(EXTRA_STOPR_TOKEN);
    		String accessTokenSecret = outgoing.getStringExtra(EXTRA_STOPR_SECRET);
    		AccessToken invalidAccessToken = new AccessToken(userUUID, accessTokenValue, accessTokenSecret, "user");
    		
    		receptor.receiveInvalidAccessTokenError(invalidAccessToken, outgoing);
    	}
    }
    
	public CloudService()
	{
		//name of the worker thread
		super("CloudService");
	}
	
    /**
     * onBind creates a new Binder for each bind, but every Binder is an inner instance of this
     * service and writes the service's own maps. That makes receptors and staged items registered
     * through any binder visible to the worker thread.
     */
    public class Binder extends android.os.Binder
    {
    	//Registers a cloud receptor and returns its key
        public int registerCloudReceptor(CloudReceptor receptor)
    	{
    		if (receptor == null)
    		{
    			throw new IllegalArgumentException("Null CloudReceptor!");
    		}
    		
    		// The counter is static, so keys keep increasing across service instances in the same
    		// process. After Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE and keys
    		// run negative until they reach 0, which is skipped. 0 is the value getInt returns for
    		// a missing EXTRA_RECEPTOR_ID, so an intent without a key never matches a receptor.
    		++lastReceptorKey;
    		
    		// 0 is never used as a key
    		if (lastReceptorKey == 0)
    			++lastReceptorKey;
    		
        	int key = lastReceptorKey;
        	// Registering the same receptor twice gives it two keys, and each key is removed on
        	// its own when the intent that carries it is handled.
        	receptors.put(key, receptor);
        	
        	return key;
    	}

        //Stages a book for upload.
    	//Prior to asking the cloud server to store its books,
    	//a cloud client must "stage" a book for upload.
		public void stageFulfilledBook(String bookUUID, FulfilledBook book)
		{
    		// uploadBook later looks the book up by the EXTRA_FULFILLED_BOOK_ID extra, so the ID
    		// given here must match that extra exactly, urn:uuid: prefix included.
    		if (book == null)
    		{
    			throw new IllegalArgumentException("Null FulfilledBook!");
    		}
        			
			// Staging again under the same ID replaces the earlier book; nothing in this service
			// removes staged books from the map.
			booksToUpload.put(bookUUID, book);
		}
		
        //Stages an access token request for a later access token acquisition.
        //All required attributes must be set; returns the request ID under which
        //the request was staged.
    	public String stageAccessTokenRequest(AccessTokenRequest request)
    	{
    		String result = null;
    		
    		if (request == null)
			{
				throw new IllegalArgumentException("Null AccessTokenRequest!");
			}
    		
    		// When the request is incomplete, the message lists each checked attribute whose
    		// getter returned null. For example, with the username and device ID missing it ends
    		// in " username deviceID".
    		if (!request.isComplete())
    		{
    			StringBuilder missingAttributes = new StringBuilder();
    			
    			if (request.getRequestID() == null)
    				missingAttributes.append(" requestID");
    			
    			if (request.getUserUUID() == null)
    				missingAttributes.append(" userUUID");
    			
    			if (request.getChallengeResponse() == null)
    				missingAttributes.append(" challengeResponse");
    			
    			if (request.getUserCertificate() == null)
    				missingAttributes.append(" userCertificate");
    			
    			if (request.getAuthenticationCertificate() == null)
    				missingAttributes.append(" authenticationCertificate");
    			
    			if (request.getUsername() == null)
    				missingAttributes.append(" username");
    			
    			if (request.getMethod() == null)
    				missingAttributes.append(" method");
    			
    			if (request.getDeviceID() == null)
    				missingAttributes.append(" deviceID");
    			
    			if (request.getApplicationID() == null)
    				missingAttributes.append(" applicationID");
    			
    			if (request.getApplicationVersion() == null)
    				missingAttributes.append(" applicationVersion");
    			
    			if (request.getApplicationName() == null)
    				missingAttributes.append(" applicationName");
    			
    			throw new IllegalArgumentException("AccessTokenRequest is incomplete! Required attributes are missing:" + missingAttributes);
    		}
    		
    		// The request's own ID is the map key, so the caller passes this return value as
    		// EXTRA_REQUEST_ID when it starts ACTION_ACCESS_TOKEN. Staging a second request with
    		// the same ID replaces the first.
    		result = request.getRequestID();
    		
    		accessTokenRequests.put(result, request);
    		
    		return result;
    	}
    }
    
	@Override
	public IBinder onBind(Intent intent)
	{
		return new Binder();
	}
	
	@Override
	protected void onHandleIntent(Intent workerIntent)
	{
		Log.v(TAG, "Entered onHandleIntent()");
		
		// The action is compared with equals against each constant. A null or unknown action
		// matches no branch, so no broadcast is sent, but the receptor named in the intent is
		// still removed below.
		String action = workerIntent.getAction();
		
		if (ACTION_REQUEST_TOKEN.equals(action))
		{
			acquireRequestToken(workerIntent);
		}
		else if (ACTION_ACCESS_TOKEN.equals(action))
		{
			acquireAccessToken(workerIntent);
		}
		else if (ACTION_LIST_BOOKS.equals(action))
		{
			listBooks(workerIntent);
		}
		else if (ACTION_DOWNLOAD_THUMBNAIL.equals(action))
		{
			downloadThumbnail(workerIntent);
		}
		else if (ACTION_UPLOAD_MEDIA.equals(action))
		{
			uploadMedia(workerIntent);
		}
		else if (ACTION_UPLOAD_BOOK.equals(action))
		{
			uploadBook(workerIntent);
		}
		else if (ACTION_DOWNLOAD_MEDIA.equals(action))
		{
			downloadMedia(workerIntent);
		}
		// Each receptor is registered for one intent, so it is released once that intent is handled.
		receptors.remove(workerIntent.getIntExtra(EXTRA_RECEPTOR_ID, 0));
		
		Log.v(TAG, "Exiting onHandleIntent()");
	}
	
	private void acquireRequestToken(Intent workerIntent)
	{
		Log.v(TAG, "Entered acquireRequestToken().");
		
		// The intent must carry an extras bundle, since getString is called on it right away.
		// Missing string extras read as null and missing int extras as 0.
		final Bundle extras = workerIntent.getExtras();
		final String incomingHost = extras.getString(EXTRA_STOPR_HOST);
		final int incomingPort = extras.getInt(EXTRA_STOPR_PORT);
		final String incomingUserUUID = extras.getString(EXTRA_USER_UUID);
		// getInt yields 0 when the key is absent, and 0 is never a registered key, so the receptor
		// lookup then finds nothing and only the broadcast reports the outcome.
		final Integer incomingReceptorID = extras.getInt(EXTRA_RECEPTOR_ID);
		
		// Port 0 counts as missing, because it is what getInt returns for an absent port extra.
		final boolean hasParameters = !(TextUtils.isEmpty(incomingHost) || (incomingPort == 0) || TextUtils.isEmpty(incomingUserUUID));

		// The urn:uuid: prefix is stripped once, here, so the payload and the broadcast extra
		// carry the same bare UUID.
		String userUUID = incomingUserUUID;
		if (userUUID != null)
		{
			userUUID = removePrefix(userUUID, PREFIX_URN_UUID);
		}
		
		Intent broadcastIntent = new Intent(ACTION_REQUEST_TOKEN_ERROR);
		broadcastIntent.putExtra(EXTRA_USER_UUID, userUUID);
		
		if (!hasParameters)
		{
			Log.e(TAG, "Could not acquire request token. Missing required argument(s).");
		}
		else
		{
			// For user "urn:uuid:91512ea6-5e23-4962-89cb-098c50c7dde7" the body is {"user_uuid":
			// "91512ea6-5e23-4962-89cb-098c50c7dde7"}. The value goes in through String.format
			// with no JSON escaping.
			final String payload = String.format("{\"user_uuid\": \"%s\"}", userUUID);

			final String targetUrl = getUrl(incomingHost, incomingPort, PATH_REQUEST_TOKEN);
			// This is a plain scribe Request with no OAuth signature, unlike the calls that take
			// EXTRA_STOPR_TOKEN, which are signed with the access token.
			final Request request = new Request(Verb.POST, targetUrl);
			request.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			request.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			request.addHeader(HTTP_ACCEPT, CONTENT_TYPE_JSON);
			request.addHeader(HTTP_CONTENT_TYPE, CONTENT_TYPE_JSON);
			request.addPayload(payload);

			// A connection failure leaves response null, which skips all response handling and
			// leaves the broadcast on the error action.
			Response response = null;
			try
			{
				response = request.send();
			}
			catch (OAuthConnectionException ex)
			{
				Log.e(TAG, "Error sending request to SToPR.", ex);
			}
			
			if (response != null)
			{
				int statusCode = response.getCode();
				String responseJSON = response.getBody();
				
				Log.d(TAG, "Received status from SToPR: " + statusCode);
				
				// Any 2xx status counts as success. Other codes only log the body, and only if it
				// is non-empty.
				if ((200 <= statusCode) && (statusCode < 300))
				{
					RequestToken reqToken = null;
					
					try
					{
						reqToken = JSONReader.readRequestToken(responseJSON);
					}
					catch (JSONException ex)
					{
						//the response holds the request token, so it is not logged
						Log.e(TAG, "Error reading JSON from SToPR.", ex);
					}
					
					if (reqToken != null)
					{
						// The receptor is called before the broadcast is sent, so a listener that
						// sees _FINISHED can rely on the receptor already holding the token. The
						// same order holds in every handler.
						CloudReceptor receptor = receptors.get(incomingReceptorID);
						if (receptor != null)
						{
							receptor.receiveRequestToken(userUUID, reqToken);
						}
						
						broadcastIntent.setAction(ACTION_REQUEST_TOKEN_FINISHED);
					}
				}
				else if (!TextUtils.isEmpty(responseJSON))
				{
					Log.e(TAG, "SToPR error: " + responseJSON);
				}
			}
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

		Log.v(TAG, "Exiting acquireRequestToken().");
	}
	
	private void acquireAccessToken(Intent workerIntent)
	{
		Log.v(TAG, "Entered acquireAccessToken().");
		
		final Bundle extras = workerIntent.getExtras();
		final String incomingHost = extras.getString(EXTRA_STOPR_HOST);
		final int incomingPort = extras.getInt(EXTRA_STOPR_PORT);
		final String incomingRequestID = extras.getString(EXTRA_REQUEST_ID);
		final Integer incomingReceptorID = extras.getInt(EXTRA_RECEPTOR_ID);
		
		// The request ID must name an AccessTokenRequest staged through the Binder; host and port
		// come from the intent, the credentials from the staged object.
		boolean hasParameters = !(TextUtils.isEmpty(incomingHost) || (incomingPort == 0) || TextUtils.isEmpty(incomingRequestID));
		
		AccessTokenRequest request = null;
		String userUUID = null;
		
		if (hasParameters)
		{
			// The staged request is read but not removed, so another intent with the same request
			// ID sends it again.
			request = accessTokenRequests.get(incomingRequestID);
			
			if (request == null)
			{
				Log.e(TAG, "Could not acquire access token. No AccessTokenRequest staged for request ID " + incomingRequestID);
				hasParameters = false;
			}
			else if (!request.isComplete())
			{
				Log.e(TAG, String.format("Could not acquire access token. Request ID %s is incomplete.", incomingRequestID));
				hasParameters = false;
			}
			else
			{
				//The OS version and device name default to this device's values when the caller did not set them.
				
				userUUID = request.getUserUUID();
				// The bare user UUID is written back into the staged request, so the serialized
				// payload and the receptor callback both use it.
				userUUID = removePrefix(userUUID, PREFIX_URN_UUID);
				request.setUserUUID(userUUID);
				
				//set the Android version if the caller did not specify a value
				if (TextUtils.isEmpty(request.getOSVersion()))
				{
					String androidVersion = Build.VERSION.RELEASE;
					request.setOSVersion(androidVersion);
				}
				
				//create a device name from the manufacturer and model if the caller did not specify a value
				if (TextUtils.isEmpty(request.getDeviceName()))
				{
					String deviceName = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
					request.setDeviceName(deviceName);
				}
			}
		}
		
		// Unlike the request-token path, userUUID is still null when the staged request was
		// missing or incomplete, so the error broadcast then carries a null user UUID extra.
		Intent broadcastIntent = new Intent(ACTION_ACCESS_TOKEN_ERROR);
		broadcastIntent.putExtra(EXTRA_USER_UUID, userUUID);
		
		if (!hasParameters)
		{
			Log.e(TAG, "Could not acquire access token. Missing required argument(s).");
		}
		else
		{
			String payloadJSON = null;
			
			try
			{
				JSONObject json = JSONWriter.writeAccessTokenRequest(request);
				// toString(2) indents with two spaces, and org.json writes '/' as '\/'. The
				// replace turns those back into plain slashes, so a field holding "a/b" is sent as
				// a/b rather than a\/b.
				payloadJSON = json.toString(2);
				payloadJSON = payloadJSON.replace("\\/","/");
			}
			catch (JSONException ex)
			{
				//This would indicate that the JSON structure of the cloud client request changed.
				Log.e(TAG, "Error serializing JSON. Has the access token request definition changed?");
			}
			
			final String targetUrl = getUrl(incomingHost, incomingPort, PATH_ACCESS_TOKEN);
			// The access token request is an unsigned plain Request as well; the staged request
			// object supplies the credentials inside the JSON body.
			final Request httpRequest = new Request(Verb.POST, targetUrl);
			httpRequest.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			httpRequest.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			httpRequest.addHeader(HTTP_ACCEPT, CONTENT_TYPE_JSON);
			httpRequest.addHeader(HTTP_CONTENT_TYPE, CONTENT_TYPE_JSON);
			httpRequest.addPayload(payloadJSON);

			Response response = null;
			try
			{
				response = httpRequest.send();
			}
			catch (OAuthConnectionException ex)
			{
				Log.e(TAG, "Error sending request to SToPR.", ex);
			}
			
			if (response != null)
			{
				final int statusCode = response.getCode();
				final String responseJSON = response.getBody();
				
				Log.d(TAG, "Received status from SToPR: " + statusCode);
				
				// As in the request-token path, any 2xx is success. The parsed AccessToken goes to
				// the receptor before the broadcast switches to _FINISHED.
				if ((200 <= statusCode) && (statusCode < 300))
				{
					AccessToken accessToken = null;
					
					try
					{
						accessToken = JSONReader.readAccessToken(responseJSON);
					}
					catch (JSONException ex)
					{
						//the response holds the access token and its secret, so it is not logged
						Log.e(TAG, "Error reading JSON from SToPR.", ex);
					}
					
					if (accessToken != null)
					{
						CloudReceptor receptor = receptors.get(incomingReceptorID);
						if (receptor != null)
						{
							receptor.receiveAccessToken(userUUID, accessToken);
						}
						
						broadcastIntent.setAction(ACTION_ACCESS_TOKEN_FINISHED);
					}
				}
				else if (!TextUtils.isEmpty(responseJSON))
				{
					Log.e(TAG, "SToPR error: " + responseJSON);
				}
			}
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

		Log.v(TAG, "Exiting acquireAccessToken().");
	}
	
	private void listBooks(Intent workerIntent)
	{
		Log.v(TAG, "Entered listBooks().");
		
		final Bundle extras = workerIntent.getExtras();
		final String incomingHost = extras.getString(EXTRA_STOPR_HOST);
		final int incomingPort = extras.getInt(EXTRA_STOPR_PORT);
		final String incomingAccessToken = extras.getString(EXTRA_STOPR_TOKEN);
		final String incomingAccessSecret = extras.getString(EXTRA_STOPR_SECRET);
		final Integer incomingReceptorID = extras.getInt(EXTRA_RECEPTOR_ID);
		
		// Listing needs both the access token and its secret, because the GET below is
		// OAuth-signed with them.
		final boolean hasParameters = !(TextUtils.isEmpty(incomingHost)
										|| (incomingPort == 0)
										|| TextUtils.isEmpty(incomingAccessToken)
										|| TextUtils.isEmpty(incomingAccessSecret));
		
		final Intent broadcastIntent = new Intent(ACTION_LIST_BOOKS_ERROR);
		
		if (!hasParameters)
		{
			Log.e(TAG, "Could not list books. Missing required argument(s).");
		}
		else
		{
			final String targetUrl = getUrl(incomingHost, incomingPort, PATH_BOOKS_FULFILLED);
			// The service built here combines the client's API key and secret with the user's
			// token. The request's method and URL are set before signRequest because the OAuth
			// signature covers them.
			final StoprApi api = new StoprApi(incomingHost, incomingPort);
	
			OAuthService service = new ServiceBuilder()
			.provider(api)
			.apiKey(STOPR_API_KEY)
			.apiSecret(STOPR_API_SECRET)
			.build();
	
			Token token = new Token(incomingAccessToken, incomingAccessSecret);
			
			OAuthRequest request = new OAuthRequest(Verb.GET, targetUrl);
			request.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			request.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			request.addHeader(HTTP_ACCEPT, CONTENT_TYPE_JSON);
	
			service.signRequest(token, request);
			
			Response response = null;
			try
			{
				response = request.send();
			}
			catch (OAuthConnectionException ex)
			{
				Log.e(TAG, "Error sending request to SToPR.", ex);
				
				// An OAuthConnectionException whose cause is an IOException is also reported to
				// the receptor as an invalid access token, in addition to the error broadcast.
				// Other causes are only logged.
				if ((ex.getCause() instanceof IOException) && (incomingReceptorID != null))
				{
					deliverInvalidAccessTokenError(incomingReceptorID, workerIntent);
				}
			}
			
			if (response != null)
			{
				final int statusCode = response.getCode();
				final String responseJSON = response.getBody();
				
				Log.d(TAG, "Received status from SToPR: " + statusCode);
				
				if ((200 <= statusCode) && (statusCode < 300))
				{
					try
					{
						// If parsing throws, the receptor is not called, the whole body is logged
						// and the broadcast stays _ERROR.
						List<FulfilledBook> fbList = JSONReader.readFulfilledBooks(responseJSON);
						CloudReceptor receptor;
						
						//log the cloud books pulled from the server
						for (FulfilledBook book : fbList)
						{
							Log.d(TAG, String.format("Found cloud book: %s: %s", book.getUUID(), book.getMetadata().getTitle()));
						}
						
						receptor = receptors.get(incomingReceptorID);
						if (receptor != null)
						{
							receptor.receiveFulfilledBooks(fbList);
						}
						
						broadcastIntent.setAction(ACTION_LIST_BOOKS_FINISHED);
					}
					catch (JSONException ex)
					{
						Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", responseJSON), ex);
					}
				}
				else if (!TextUtils.isEmpty(responseJSON))
				{
					Log.e(TAG, "SToPR error: " + responseJSON);
				}
			}
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		
		Log.v(TAG, "Exiting listBooks().");
	}
	
	/**
	 * Fetches a cover image with a signed GET and automatic redirects turned off, so a 3xx is
	 * handled below. The Location header is followed once with an unsigned request, and a second
	 * redirect counts as failure.
	 */
	private void downloadThumbnail(Intent workerIntent)
	{
		Log.v(TAG, "Entered downloadThumbnail().");
		
		final Bundle extras = workerIntent.getExtras();
		final String incomingHost = extras.getString(EXTRA_STOPR_HOST);
		final int incomingPort = extras.getInt(EXTRA_STOPR_PORT);
		final String incomingURL = extras.getString(EXTRA_URL_PATH);
		String incomingAccessToken = extras.getString(EXTRA_STOPR_TOKEN);
		String incomingAccessSecret = extras.getString(EXTRA_STOPR_SECRET);
		String incomingCoverID = extras.getString(EXTRA_CONTENT_KEY);
		final Integer incomingReceptorID = extras.getInt(EXTRA_RECEPTOR_ID);
		
		final boolean hasParameters = !(TextUtils.isEmpty(incomingHost)
										|| (incomingPort == 0) 
										|| TextUtils.isEmpty(incomingAccessToken)
										|| TextUtils.isEmpty(incomingAccessSecret)
										|| TextUtils.isEmpty(incomingURL)
										|| TextUtils.isEmpty(incomingCoverID));
		
		final Intent broadcastIntent = new Intent(ACTION_DOWNLOAD_THUMBNAIL_ERROR);
		
		if (!hasParameters)
		{
			Log.e(TAG, "Could not download thumbnail. Missing required argument(s).");
		}
		else
		{
			final String targetUrl = getUrl(incomingHost, incomingPort, incomingURL);
	    	final StoprApi api = new StoprApi(incomingHost, incomingPort);
	
	    	OAuthService service = new ServiceBuilder()
	                .provider(api)
	                .apiKey(STOPR_API_KEY)
	                .apiSecret(STOPR_API_SECRET)
	                .build();
	
			Token token = new Token(incomingAccessToken, incomingAccessSecret);
			
			OAuthRequest request = new OAuthRequest(Verb.GET, targetUrl);
			request.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			request.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			request.addHeader(HTTP_ACCEPT, String.format("%s, %s, %s, %s", CONTENT_TYPE_JSON, CONTENT_TYPE_JPEG, CONTENT_TYPE_GIF, CONTENT_TYPE_PNG));
			// With automatic redirects off, a 3xx response reaches the branch below, which makes
			// the follow-up request itself.
			request.setFollowRedirects(false);
	
			service.signRequest(token, request);
			
			Response response = null;
			try
			{
				response = request.send();
			}
			catch (OAuthConnectionException ex)
			{
				Log.e(TAG, "Error sending request to SToPR.", ex);
				
				if ((ex.getCause() instanceof IOException) && (incomingReceptorID != null))
				{
					deliverInvalidAccessTokenError(incomingReceptorID, workerIntent);
				}
			}
			
			if (response != null)
			{
				//get the status code
				final int statusCode = response.getCode();
				
				Log.d(TAG, "Received status from SToPR: " + statusCode);
				
				if ((200 <= statusCode) && (statusCode < 300))
				{
					if (handleThumbnailResponse(response, incomingCoverID, incomingReceptorID))
					{
						broadcastIntent.setAction(ACTION_DOWNLOAD_THUMBNAIL_FINISHED);
					}
				}
				else if ((300 <= statusCode) && (statusCode < 400))
				{
					String forwardURL = null;
					
					// Header names are compared case-insensitively, so "location" and "Location"
					// both match. Null or empty keys are skipped and the first match wins.
					Map<String, String> headers = response.getHeaders();
					for (String key : headers.keySet())
					{
						if (!TextUtils.isEmpty(key) && (key.toLowerCase().equals(HTTP_LOCATION.toLowerCase())))
						{
							forwardURL = headers.get(key);
							break;
						}
					}
					
					if (!TextUtils.isEmpty(forwardURL))
					{
						//see if the re-directed thumbnail is available
						final Request forwardRequest = new Request(Verb.GET, forwardURL);
						forwardRequest.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
						forwardRequest.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
						forwardRequest.addHeader(HTTP_ACCEPT, String.format("%s, %s, %s, %s", CONTENT_TYPE_JSON, CONTENT_TYPE_JPEG, CONTENT_TYPE_GIF, CONTENT_TYPE_PNG));
						forwardRequest.setFollowRedirects(false);
				
						Response forwardResponse = null;
						try
						{
							forwardResponse = forwardRequest.send();
						}
						catch (OAuthConnectionException ex)
						{
							Log.e(TAG, "Error sending request to SToPR.", ex);
							
							if ((ex.getCause() instanceof IOException) && (incomingReceptorID != null))
							{
								deliverInvalidAccessTokenError(incomingReceptorID, workerIntent);
							}
						}
						
						if (forwardResponse != null)
						{
							int forwardStatusCode = forwardResponse.getCode();
							
							// Only a 2xx on the redirected request succeeds. Another 3xx falls
							// into the else branch and is logged, not followed.
							if ((200 <= forwardStatusCode) && (forwardStatusCode < 300))
							{
								if (handleThumbnailResponse(forwardResponse, incomingCoverID, incomingReceptorID))
								{
									broadcastIntent.setAction(ACTION_DOWNLOAD_THUMBNAIL_FINISHED);
								}
							}
							else
							{
								final String responseJSON = forwardResponse.getBody();
								if (!TextUtils.isEmpty(responseJSON))
								{
									Log.e(TAG, "SToPR error: " + responseJSON);
								}
							}
						}
					}
				}
				else
				{
					// A 4xx or 5xx on the first request ends here with the body logged and the
					// broadcast left on _ERROR.
					final String responseJSON = response.getBody();
					if (!TextUtils.isEmpty(responseJSON))
					{
						Log.e(TAG, "SToPR error: " + responseJSON);
					}
				}
			}
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		
		Log.v(TAG, "Exiting downloadThumbnail().");
	}
	
	/**
	 * Finds the Content-Type header case-insensitively and maps it to a ContentType by exact
	 * string match. A value with parameters, such as "image/png; charset=binary", is therefore
	 * rejected as unexpected. On a match the body stream goes to the receptor and is closed as
	 * soon as receiveThumbnail returns, so the receptor must read it within that call. Returns
	 * true once the type matched, even when no receptor is registered.
	 */
	private boolean handleThumbnailResponse(Response response, String coverID, Integer receptorID)
	{
		boolean success = false;
		
		String contentType = null;
		
		Map<String, String> headers = response.getHeaders();
		for (String key : headers.keySet())
		{
			if (!TextUtils.isEmpty(key) && (key.toLowerCase().equals(HTTP_CONTENT_TYPE.toLowerCase())))
			{
				contentType = headers.get(key);
				break;
			}
		}
		
		if (!TextUtils.isEmpty(contentType))
		{
			ContentType cType = null;
			
			if (contentType.equals(CONTENT_TYPE_JPEG))
			{
				cType = ContentType.JPEG;
			}
			else if (contentType.equals(CONTENT_TYPE_GIF))
			{
				cType = ContentType.GIF;
			}
			else if (contentType.equals(CONTENT_TYPE_PNG))
			{
				cType = ContentType.PNG;
			}
			else
			{
				Log.e(TAG, "Unexpected thumbnail content-type: " + contentType);
			}
			
			if (cType != null)
			{
				Log.d(TAG, "Received thumbnail; format: " + contentType);
				
				InputStream inputStream = response.getStream();
				
				CloudReceptor receptor = receptors.get(receptorID);
				if (receptor != null)
				{
					receptor.receiveThumbnail(coverID, cType, inputStream);
				}
				
				try
				{
					inputStream.close();
				}
				catch (IOException ex)
				{
					Log.w(TAG, "Error closing thumbnail input stream.");
				}
				
				success = true;
			}
		}
		else
		{
			Log.e(TAG, "SToPR error: content-type not specified");
		}
		
		return success;
	}
	
	/**
	 * Uploads a local EPUB or PDF file with a signed PUT. Unless EXTRA_ALLOW_OVERWRITE is true, it
	 * first sends a signed HEAD to the same URL and skips the upload when that returns 200.
	 */
	private void uploadMedia(Intent workerIntent)
	{
		Log.v(TAG, "Entered uploadMedia().");
		
		final Bundle extras = workerIntent.getExtras();
		final String incomingHost = extras.getString(EXTRA_STOPR_HOST);
		final int incomingPort = extras.getInt(EXTRA_STOPR_PORT);
		String incomingAccessToken = extras.getString(EXTRA_STOPR_TOKEN);
		String incomingAccessSecret = extras.getString(EXTRA_STOPR_SECRET);
		String incomingMediaKey = extras.getString(EXTRA_CONTENT_KEY);
		String incomingPath = extras.getString(EXTRA_FILE_PATH);
		String incomingURL = extras.getString(EXTRA_URL_PATH);
		// The caller must put a ContentType value as a Serializable extra. If the extra is missing
		// the result is null, which fails the parameter check.
		ContentType contentType = (ContentType)extras.getSerializable(EXTRA_CONTENT_TYPE);
		// getBoolean defaults to false, so the existence check runs unless the caller asks to
		// overwrite.
		final boolean allowOverwrite = extras.getBoolean(EXTRA_ALLOW_OVERWRITE);
		
		boolean hasParameters = !(TextUtils.isEmpty(incomingHost)
				|| (incomingPort == 0) 
				|| TextUtils.isEmpty(incomingAccessToken)
				|| TextUtils.isEmpty(incomingAccessSecret)
				|| TextUtils.isEmpty(incomingMediaKey)
				|| TextUtils.isEmpty(incomingPath)
				|| TextUtils.isEmpty(incomingURL)
				|| (contentType == null));

		if (contentType != null)
		{
			// Only EPUB and PDF pass. Any other ContentType, such as JPEG, marks the arguments
			// invalid.
			switch (contentType)
			{
			case EPUB:
			case PDF:
				break;
			default:
				//unsupported content type
				Log.e(TAG, "Unexpected content type: " + contentType);
				hasParameters = false;
				break;
			}
		}
		
		final Intent broadcastIntent = new Intent(ACTION_UPLOAD_MEDIA_ERROR);
		broadcastIntent.putExtra(EXTRA_CONTENT_KEY, incomingMediaKey);

		if (!hasParameters)
		{
			Log.e(TAG, "Could not upload media. Invalid argument(s).");
		}
		else
		{
			// The file name is built from the content key and the type's extension: URL path
			// "/media/" with key "abc" gives "/media/?filename=abc." followed by fileExtension().
			// The HEAD and the PUT both use this same URL.
			final String absoluteURL = String.format("%s?filename=%s.%s", incomingURL, incomingMediaKey, contentType.fileExtension());
			final String targetUrl = getUrl(incomingHost, incomingPort, absoluteURL);
	    	final StoprApi api = new StoprApi(incomingHost, incomingPort);
	
	    	OAuthService service = new ServiceBuilder()
	                .provider(api)
	                .apiKey(STOPR_API_KEY)
	                .apiSecret(STOPR_API_SECRET)
	                .build();
	
			Token token = new Token(incomingAccessToken, incomingAccessSecret);
			
			boolean uploadMedia = true;
			
			if (!allowOverwrite)
			{
				//first, see if media is available on server
				final OAuthRequest headRequest = new OAuthRequest(Verb.HEAD, targetUrl);
				headRequest.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				headRequest.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				headRequest.addHeader(HTTP_ACCEPT, String.format("%s, %s, %s", CONTENT_TYPE_JSON, CONTENT_TYPE_EPUB, CONTENT_TYPE_PDF));
		
				service.signRequest(token, headRequest);
				
				Response headResponse = null;
				try
				{
					headResponse = headRequest.send();
				}
				catch (OAuthConnectionException ex)
				{
					Log.e(TAG, "Error sending request to SToPR.", ex);
				}
				
				if (headResponse != null)
				{
					//make sure the media was NOT found
					int statusCode = headResponse.getCode();
					Log.d(TAG, "Received status from SToPR: " + statusCode);
					
					// Only an exact 200 means the media is already present; the operation then
					// reports _FINISHED without uploading. Any other code, including 404 or 500,
					// lets the upload go ahead.
					switch (statusCode)
					{
					case 200:
						//media exists on server: do NOT upload
						uploadMedia = false;
						Log.i(TAG, String.format("Media for %s is on the server. Override is disabled. Aborting upload.", incomingMediaKey));
						broadcastIntent.setAction(ACTION_UPLOAD_MEDIA_FINISHED);
						break;
					default:
						break;
					}
				}
				else
				{
					//SToPR did not respond, so abort media upload
					uploadMedia = false;
					Log.e(TAG, "Response not received. Aborting media upload.");
				}
			}
			
			if (uploadMedia)
			{
				final OAuthRequest putRequest = new OAuthRequest(Verb.PUT, targetUrl);
				putRequest.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				putRequest.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				putRequest.addHeader(HTTP_ACCEPT, CONTENT_TYPE_JSON);
				putRequest.addHeader(HTTP_CONTENT_TYPE, contentType.mime());
				// Redirects are off so that the 303 the server answers with is checked below
				// rather than followed.
				putRequest.setFollowRedirects(false);
				
				byte[] payload = null;
				try
				{
					// The whole file is read into memory first. A missing or unreadable file is
					// logged and leaves payload null, so nothing is sent and the broadcast stays
					// _ERROR.
					payload = fileToByteArray(incomingPath);
				}
				catch (FileNotFoundException ex)
				{
					Log.e(TAG, String.format("Error uploading media file for %s -- file not at [%s]", incomingMediaKey, incomingPath));
				}
				catch (IOException ex)
				{
					Log.e(TAG, String.format("Error uploading media file for %s", incomingMediaKey), ex);
				}
				
				if (payload != null)
				{
					putRequest.addPayload(payload);
			
					service.signRequest(token, putRequest);
					
					Response putResponse = null;
					try
					{
						putResponse = putRequest.send();
					}
					catch (OAuthConnectionException ex)
					{
						Log.e(TAG, "Error sending request to SToPR.", ex);
					}
					
					if (putResponse != null)
					{
						//disregard the actual response if the SToPR gave us the code we expected
						//(303: upload successful, see the "other" URL)
						int statusCode = putResponse.getCode();
						
						Log.d(TAG, "Received status from SToPR: " + statusCode);
						
						// Only an exact 303 counts as success here; a 200 or 201 goes to the else
						// branch, is logged, and leaves the broadcast on _ERROR.
						if (statusCode == 303)
						{
							Log.d(TAG, "Uploaded media to SToPR for " + incomingMediaKey);
							broadcastIntent.setAction(ACTION_UPLOAD_MEDIA_FINISHED);
						}
						else
						{
							final String responseJSON = putResponse.getBody();
							if (!TextUtils.isEmpty(responseJSON))
							{
								Log.e(TAG, "SToPR error: " + responseJSON);
							}
						}
					}
				}
			}
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

		Log.v(TAG, "Exiting uploadMedia().");
	}
	
	/**
	 * Uploads, as JSON, the FulfilledBook staged under EXTRA_FULFILLED_BOOK_ID to books/fulfilled/
	 * followed by the book's UUID. The staged object's user and distributor IDs are stripped of
	 * urn:uuid: in place before it is serialized. Without EXTRA_ALLOW_OVERWRITE it first GETs that
	 * URL and, on 200, delivers the server's copy instead of uploading; after a 2xx PUT it
	 * delivers the book the server returned.
	 */
	private void uploadBook(Intent workerIntent)
	{
		Log.v(TAG, "Entered uploadBook().");
		
		final Bundle extras = workerIntent.getExtras();
		final String incomingHost = extras.getString(EXTRA_STOPR_HOST);
		final int incomingPort = extras.getInt(EXTRA_STOPR_PORT);
		String incomingAccessToken = extras.getString(EXTRA_STOPR_TOKEN);
		String incomingAccessSecret = extras.getString(EXTRA_STOPR_SECRET);
		String incomingBookID = extras.getString(EXTRA_FULFILLED_BOOK_ID);
		final boolean allowOverwrite = extras.getBoolean(EXTRA_ALLOW_OVERWRITE);
		final Integer incomingReceptorID = extras.getInt(EXTRA_RECEPTOR_ID);
		
		boolean hasParameters = !(TextUtils.isEmpty(incomingHost)
				|| (incomingPort == 0) 
				|| TextUtils.isEmpty(incomingAccessToken)
				|| TextUtils.isEmpty(incomingAccessSecret)
				|| TextUtils.isEmpty(incomingBookID));
		
		String userUUID = null;
		String distributorID = null;
		String bookUUID = null;
		FulfilledBook fb = null;
		
		if (incomingBookID != null)
		{
			//if the client staged a book with the specified ID, we will have valid data.
			fb = booksToUpload.get(incomingBookID);
			
			if (fb == null)
			{
				//no book was staged for this fulfilled book ID
				Log.e(TAG, "Cannot upload book. No fulfilled book is staged for " + incomingBookID);
				hasParameters = false;
			}
			else
			{
				userUUID = fb.getUserUUID();
				
				if (!TextUtils.isEmpty(userUUID))
				{
					userUUID = removePrefix(userUUID, PREFIX_URN_UUID);
					fb.setUserUUID(userUUID);
				}
				else
				{
					Log.e(TAG, "Cannot upload book. User UUID was not provided for " + incomingBookID);
					hasParameters = false;
				}
				
				distributorID = fb.getDistributor();
				
				if (hasParameters && !TextUtils.isEmpty(distributorID))
				{
					distributorID = removePrefix(distributorID, PREFIX_URN_UUID);
					fb.setDistributor(distributorID);
				}
				else
				{
					Log.e(TAG, "Cannot upload book. Distributor ID was not provided for " + incomingBookID);
					hasParameters = false;
				}
				
				// The book's own UUID, not the staging ID, forms the URL. The staging ID is what
				// the broadcast extra and receiveUploadBookResult report back.
				bookUUID = fb.getUUID();
				
				if (hasParameters && TextUtils.isEmpty(bookUUID))
				{
					Log.e(TAG, "Cannot upload book. UUID was not provided for " + incomingBookID);
					hasParameters = false;
				}
			}
		}
		
		final Intent broadcastIntent = new Intent(ACTION_UPLOAD_BOOK_ERROR);
		broadcastIntent.putExtra(EXTRA_FULFILLED_BOOK_ID, incomingBookID);
		
		if (!hasParameters)
		{
			Log.e(TAG, "Could not upload book. Invalid argument(s).");
		}
		else
		{
			// Example: book UUID "91512ea6-5e23-4962-89cb-098c50c7dde7" gives the path
			// "books/fulfilled/91512ea6-5e23-4962-89cb-098c50c7dde7", with no trailing slash.
			final String absoluteURL = String.format("%s%s", PATH_BOOKS_FULFILLED, bookUUID);
			final String targetUrl = getUrl(incomingHost, incomingPort, absoluteURL);
	    	final StoprApi api = new StoprApi(incomingHost, incomingPort);
	
	    	OAuthService service = new ServiceBuilder()
	                .provider(api)
	                .apiKey(STOPR_API_KEY)
	                .apiSecret(STOPR_API_SECRET)
	                .build();
	
			Token token = new Token(incomingAccessToken, incomingAccessSecret);
			
			boolean uploadBook = true;
			
			if (!allowOverwrite)
			{
				//first, see if the book was already uploaded to the server
				final OAuthRequest getRequest = new OAuthRequest(Verb.GET, targetUrl);
				getRequest.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				getRequest.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				getRequest.addHeader(HTTP_ACCEPT, CONTENT_TYPE_JSON);
		
				service.signRequest(token, getRequest);
				
				Response getResponse = null;
				try
				{
					getResponse = getRequest.send();
				}
				catch (OAuthConnectionException ex)
				{
					Log.e(TAG, "Error sending request to SToPR.", ex);
					
					if ((ex.getCause() instanceof IOException) && (incomingReceptorID != null))
					{
						deliverInvalidAccessTokenError(incomingReceptorID, workerIntent);
					}
				}
				
				if (getResponse != null)
				{
					//make sure the book does not exist
					int statusCode = getResponse.getCode();
					Log.d(TAG, "Received status from SToPR: " + statusCode);
					
					// A 200 means the book already exists. The server copy is parsed and passed to
					// the receptor as the upload result, and the broadcast becomes _FINISHED; any
					// other status goes on to the PUT. If that body fails to parse, nothing is
					// uploaded and the broadcast stays _ERROR.
					switch (statusCode)
					{
					case 200:
						//the book exists on the server: do NOT upload
						uploadBook = false;
						Log.i(TAG, String.format("Book for %s is on the server. Override is disabled. Aborting upload.", incomingBookID));
						final String responseJSON = getResponse.getBody();
						
						//read the server-side copy of the book and hand it to the receptor
						FulfilledBook modifiedBook = null;
						
						try
						{
							modifiedBook = JSONReader.readFulfilledBook(responseJSON);
						}
						catch (JSONException ex)
						{
							Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", responseJSON), ex);
						}
						
						if (modifiedBook != null)
						{
							CloudReceptor receptor = receptors.get(incomingReceptorID);
							if (receptor != null)
							{
								receptor.receiveUploadBookResult(incomingBookID, modifiedBook);
							}
							
							broadcastIntent.setAction(ACTION_UPLOAD_BOOK_FINISHED);
						}
						break;
					default:
						break;
					}
				}
				else
				{
					//SToPR did not respond, so abort book upload
					uploadBook = false;
					Log.e(TAG, "Response not received. Aborting book upload.");
				}
			}
			
			if (uploadBook)
			{
				// The PUT goes to the same URL as the existence check, so a book is stored under
				// the address it was looked up by.
				final OAuthRequest putRequest = new OAuthRequest(Verb.PUT, targetUrl);
				putRequest.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				putRequest.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				putRequest.addHeader(HTTP_ACCEPT, CONTENT_TYPE_JSON);
				putRequest.addHeader(HTTP_CONTENT_TYPE, CONTENT_TYPE_JSON);
				
				String payload = null;
				try
				{
					// fb is non-null here, because hasParameters can only still be true when the
					// staged lookup found a book.
					JSONObject root = JSONWriter.writeFulfilledBook(fb);
					payload = root.toString(2);
					payload = payload.replace("\\/", "/"); //unescape forward slashes
				}
				catch (JSONException ex)
				{
					Log.e(TAG, String.format("Error uploading book for %s -- JSON serialization error", incomingBookID, ex));
				}
				
				if (payload != null)
				{
					putRequest.addPayload(payload);
			
					service.signRequest(token, putRequest);
					
					Response putResponse = null;
					try
					{
						putResponse = putRequest.send();
					}
					catch (OAuthConnectionException ex)
					{
						Log.e(TAG, "Error sending request to SToPR.", ex);
						
						if ((ex.getCause() instanceof IOException) && (incomingReceptorID != null))
						{
							deliverInvalidAccessTokenError(incomingReceptorID, workerIntent);
						}
					}
					
					if (putResponse != null)
					{
						int statusCode = putResponse.getCode();
						Log.d(TAG, "Received status from SToPR: " + statusCode);
						
						// Any 2xx is accepted for the book, unlike the media upload, which accepts
						// only 303.
						if ((200 <= statusCode) && (statusCode < 300))
						{
							final String responseJSON = putResponse.getBody();
							FulfilledBook modifiedBook = null;

							//read the returned JSON, since the server may have altered the book
							try
							{
								// The returned JSON is parsed rather than reusing fb, so the
								// receptor gets the book as the server stored it.
								modifiedBook = JSONReader.readFulfilledBook(responseJSON);
							}
							catch (JSONException ex)
							{
								Log.e(TAG, String.format("Error reading JSON from SToPR:\n%s", responseJSON), ex);
							}
							
							if (modifiedBook != null)
							{
								CloudReceptor receptor = receptors.get(incomingReceptorID);
								if (receptor != null)
								{
									receptor.receiveUploadBookResult(incomingBookID, modifiedBook);
								}
								
								broadcastIntent.setAction(ACTION_UPLOAD_BOOK_FINISHED);
							}
						}
						else
						{
							final String responseJSON = putResponse.getBody();
							if (!TextUtils.isEmpty(responseJSON))
							{
								Log.e(TAG, "SToPR error: " + responseJSON);
							}
						}
					}
				}
			}
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

		Log.v(TAG, "Exiting uploadBook().");
	}
	
	/**
	 * Works like downloadThumbnail but for book files: a signed GET that accepts JSON, EPUB or
	 * PDF, one manual unsigned redirect hop, and handleMediaResponse for the body. The content key
	 * is echoed in the broadcast so listeners can tell which download finished.
	 */
	private void downloadMedia(Intent workerIntent)
	{
		Log.v(TAG, "Entered downloadMedia().");
		
		final Bundle extras = workerIntent.getExtras();
		final String incomingHost = extras.getString(EXTRA_STOPR_HOST);
		final int incomingPort = extras.getInt(EXTRA_STOPR_PORT);
		final String incomingURL = extras.getString(EXTRA_URL_PATH);
		String incomingAccessToken = extras.getString(EXTRA_STOPR_TOKEN);
		String incomingAccessSecret = extras.getString(EXTRA_STOPR_SECRET);
		String incomingMediaKey = extras.getString(EXTRA_CONTENT_KEY);
		final Integer incomingReceptorID = extras.getInt(EXTRA_RECEPTOR_ID);

		final boolean hasParameters = !(TextUtils.isEmpty(incomingHost)
				|| (incomingPort == 0) 
				|| TextUtils.isEmpty(incomingAccessToken)
				|| TextUtils.isEmpty(incomingAccessSecret)
				|| TextUtils.isEmpty(incomingURL)
				|| TextUtils.isEmpty(incomingMediaKey));
		
		final Intent broadcastIntent = new Intent(ACTION_DOWNLOAD_MEDIA_ERROR);
		broadcastIntent.putExtra(EXTRA_CONTENT_KEY, incomingMediaKey);
		
		if (!hasParameters)
		{
			Log.e(TAG, "Could not download media. Missing required argument(s).");
		}
		else
		{
			final String targetUrl = getUrl(incomingHost, incomingPort, incomingURL);
			final StoprApi api = new StoprApi(incomingHost, incomingPort);
	
			OAuthService service = new ServiceBuilder()
			.provider(api)
			.apiKey(STOPR_API_KEY)
			.apiSecret(STOPR_API_SECRET)
			.build();
	
			Token token = new Token(incomingAccessToken, incomingAccessSecret);
			
			OAuthRequest request = new OAuthRequest(Verb.GET, targetUrl);
			request.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			request.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			request.addHeader(HTTP_ACCEPT, String.format("%s, %s, %s", CONTENT_TYPE_JSON, CONTENT_TYPE_EPUB, CONTENT_TYPE_PDF));
			request.setFollowRedirects(false);
	
			service.signRequest(token, request);
			
			Response response = null;
			try
			{
				response = request.send();
			}
			catch (OAuthConnectionException ex)
			{
				Log.e(TAG, "Error sending request to SToPR.", ex);
				
				if ((ex.getCause() instanceof IOException) && (incomingReceptorID != null))
				{
					deliverInvalidAccessTokenError(incomingReceptorID, workerIntent);
				}
			}
			
			if (response != null)
			{
				//get the status code
				final int statusCode = response.getCode();
				
				Log.d(TAG, "Received status from SToPR: " + statusCode);
				
				if ((200 <= statusCode) && (statusCode < 300))
				{
					if (handleMediaResponse(response, incomingMediaKey, incomingReceptorID))
					{
						broadcastIntent.setAction(ACTION_DOWNLOAD_MEDIA_FINISHED);
					}
				}
				else if ((300 <= statusCode) && (statusCode < 400))
				{
					String forwardURL = null;
					
					Map<String, String> headers = response.getHeaders();
					for (String key : headers.keySet())
					{
						if (!TextUtils.isEmpty(key) && (key.toLowerCase().equals(HTTP_LOCATION.toLowerCase())))
						{
							forwardURL = headers.get(key);
							break;
						}
					}
					
					// With no Location header, or an empty one, nothing is requested and the
					// broadcast stays _ERROR.
					if (!TextUtils.isEmpty(forwardURL))
					{
						//see if the re-directed media is available
						final Request forwardRequest = new Request(Verb.GET, forwardURL);
						forwardRequest.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
						forwardRequest.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
						forwardRequest.addHeader(HTTP_ACCEPT, String.format("%s, %s, %s", CONTENT_TYPE_JSON, CONTENT_TYPE_EPUB, CONTENT_TYPE_PDF));
						forwardRequest.setFollowRedirects(false);
				
						Response forwardResponse = null;
						try
						{
							forwardResponse = forwardRequest.send();
						}
						catch (OAuthConnectionException ex)
						{
							Log.e(TAG, "Error sending request to SToPR.", ex);
							
							if ((ex.getCause() instanceof IOException) && (incomingReceptorID != null))
							{
								deliverInvalidAccessTokenError(incomingReceptorID, workerIntent);
							}
						}
						
						if (forwardResponse != null)
						{
							int forwardStatusCode = forwardResponse.getCode();
							
							Log.d(TAG, String.format("Re-directed to: %s; received status from SToPR: %s", forwardURL, forwardStatusCode));
							
							if ((200 <= forwardStatusCode) && (forwardStatusCode < 300))
							{
								if (handleMediaResponse(forwardResponse, incomingMediaKey, incomingReceptorID))
								{
									broadcastIntent.setAction(ACTION_DOWNLOAD_MEDIA_FINISHED);
								}
							}
							else
							{
								final String responseJSON = forwardResponse.getBody();
								if (!TextUtils.isEmpty(responseJSON))
								{
									Log.e(TAG, "SToPR error: " + responseJSON);
								}
							}
						}
					}
				}
				else
				{
					final String responseJSON = response.getBody();
					if (!TextUtils.isEmpty(responseJSON))
					{
						Log.e(TAG, "SToPR error: " + responseJSON);
					}
				}
			}
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		
	
		Log.v(TAG, "Exiting downloadMedia().");
	}
	
	/**
	 * Uses the same header lookup and exact-match mapping as handleThumbnailResponse, limited to
	 * EPUB and PDF. "application/epub+zip" maps to EPUB, while "application/octet-stream" is
	 * logged and gives false. The stream is closed right after receiveMedia returns, so the
	 * receptor must consume the whole file within that call.
	 */
	private boolean handleMediaResponse(Response response, String mediaID, Integer receptorID)
	{
		boolean success = false;
		
		String contentType = null;
		
		Map<String, String> headers = response.getHeaders();
		for (String key : headers.keySet())
		{
			if (!TextUtils.isEmpty(key) && (key.toLowerCase().equals(HTTP_CONTENT_TYPE.toLowerCase())))
			{
				contentType = headers.get(key);
				break;
			}
		}
		
		if (!TextUtils.isEmpty(contentType))
		{
			ContentType cType = null;
			
			if (contentType.equals(CONTENT_TYPE_EPUB))
			{
				cType = ContentType.EPUB;
			}
			else if (contentType.equals(CONTENT_TYPE_PDF))
			{
				cType = ContentType.PDF;
			}
			else
			{
				Log.e(TAG, "Unexpected media content-type: " + contentType);
			}
			
			if (cType != null)
			{
				Log.d(TAG, "Received media; format: " + contentType);
				
				InputStream inputStream = response.getStream();
				
				CloudReceptor receptor = receptors.get(receptorID);
				if (receptor != null)
				{
					receptor.receiveMedia(mediaID, cType, inputStream);
				}
				
				try
				{
					inputStream.close();
				}
				catch (IOException ex)
				{
					Log.w(TAG, "Error closing media input stream.");
				}
				
				success = true;
			}
		}
		else
		{
			Log.e(TAG, "SToPR error: content-type not specified");
		}
		
		return success;
	}

	//Gets a byte array from a given file.
	//
	//@param filePath the absolute path and file name
	//
	//@throws FileNotFoundException if the file cannot be found
	//@throws IOException for all other file I/O errors
	private static byte [] fileToByteArray(String filePath) throws FileNotFoundException, IOException
	{
		// Reads the file in 1024-byte chunks into an in-memory buffer and returns all of it. A
		// read of 0 bytes just loops again, and only -1 ends the loop. An empty file gives an
		// empty array, not null, and an exception during reading propagates after the finally
		// block has closed the streams.
		FileInputStream in = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] ret = null;
		
		try
		{
			in = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			int len;
			
			while(true)
			{
				len = in.read(buffer);
				if (len >0)
				{
					bos.write(buffer, 0, len);
				}
				
				if (len ==-1)
				{
					break;
				}
			}
			
			ret = bos.toByteArray();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
					Log.w(TAG, "Error closing input stream.", ex);
				}
			}
			
			// Closing a ByteArrayOutputStream has no effect; its bytes were already copied out by
			// toByteArray.
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (IOException ex)
				{
					Log.w(TAG, "Error closing output stream.", ex);
				}
			}
		}
		
		return ret;
	}
}
