/*
 * Mirrors the results of cloud service callbacks into the local books content provider, the
 * on-device thumbnail and digital editions folders, and the access token store. Fulfilled-book
 * lists are merged with existing book rows keyed by cloud UUID, while upload results, thumbnails
 * and media update the rows matching a single UUID. A request token starts DRM work on the RM SDK
 * executor: the activation records are refreshed and the challenge is signed. If an activation
 * with credentials matches the user, an AccessTokenRequest is built and parked in a map that
 * getAccessTokenRequest reads later, so that lookup only finds something after receiveRequestToken
 * has finished. Received access tokens are stored, and invalid-token errors evict them.
 */
package com.rentarel.rentaRelReader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.peldevo.cloud.AccessToken;
import com.peldevo.cloud.AccessTokenRequest;
import com.peldevo.cloud.CloudReceptor;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.ContentType;
import com.peldevo.cloud.FulfilledBook;
import com.peldevo.cloud.RequestToken;
import com.rentarel.rentaRelReader.jni.RMActivationRecord;
import com.rentarel.rentaRelReader.jni.RMLog;
import com.rentarel.provider.DLReaderDataCommon;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class CloudContentAdapter implements CloudReceptor {
  
  private final static String TAG = "DL Reader [CloudContentAdapter]";

  /* Application state */
  private Context context;
  private ContentResolver resolver;
  /**
   * Requests waiting to be collected, keyed by the user UUID the request token carried.
   * generateAccessTokenRequest fills it, and getAccessTokenRequest reads it or removes from it.
   */
  private HashMap<String, AccessTokenRequest> pendingAccessTokenRequests;

  public CloudContentAdapter(Context context) {
    this.context = context;
    this.resolver = context.getContentResolver();
    this.pendingAccessTokenRequests = new HashMap<String, AccessTokenRequest>();
  }

  /**
   * Strips PREFIX_URN_UUID before the lookup, so the key has to equal the user UUID stored by
   * generateAccessTokenRequest. With clearAfterReturn true the entry is removed and a second call
   * returns null; with false it stays. Returns null when nothing is pending for that user.
   */
  public AccessTokenRequest getAccessTokenRequest(String cloudUserUUID,
      boolean clearAfterReturn) {
    cloudUserUUID = CloudService.removePrefix(cloudUserUUID,
        CloudService.PREFIX_URN_UUID);
    AccessTokenRequest request;
    if (clearAfterReturn) {
      request = pendingAccessTokenRequests.remove(cloudUserUUID);
    } else {
      request = pendingAccessTokenRequests.get(cloudUserUUID);
    }
    return request;
  }

  /**
   * Loads every local row that has a cloud UUID into three maps keyed by that UUID. Unknown cloud
   * books are then queued for one bulk insert, and known ones are updated only when the server
   * copy is strictly newer. A UUID that appears twice in the list and is absent locally is queued
   * twice, because currentBookIDs is not updated inside the loop.
   */
  @Override
  public void receiveFulfilledBooks(List<FulfilledBook> fulfilledBooks) {
    // First get a collection of book UUIDs we already have in our library.
    String[] fields = { "_id", "cloud_status", "cloud_uuid",
        "cloud_date_last_modified" };
    // Rows without a cloud UUID are never matched, so a cloud book whose UUID is missing locally
    // is always treated as new.
    String selection = String.format("%s IS NOT NULL", "cloud_uuid");
    Cursor cursor = resolver.query(DLReaderDataCommon.Books.CONTENT_URI,
        fields, selection, null, null);
    HashMap<String, Long> currentBookIDs = new HashMap<String, Long>();
    HashMap<String, Long> currentBooksLastModified = new HashMap<String, Long>();
    HashMap<String, Integer> currentBookStatuses = new HashMap<String, Integer>();
    if (cursor != null) {
      while (cursor.moveToNext()) {
        String uuid = cursor.getString(cursor.getColumnIndex("cloud_uuid"));
        long bookID = cursor.getLong(cursor.getColumnIndex("_id"));
        long bookModifiedDate = cursor.getLong(cursor
            .getColumnIndex("cloud_date_last_modified"));
        int bookStatus = cursor.getInt(cursor
            .getColumnIndex("cloud_status"));
        // The three maps get the same keys in the same pass, so a UUID found in currentBookIDs can
        // safely be unboxed from the other two maps below. If the cursor holds duplicate UUIDs,
        // the last row wins.
        currentBookIDs.put(uuid, bookID);
        currentBooksLastModified.put(uuid, bookModifiedDate);
        currentBookStatuses.put(uuid, bookStatus);
      }
      cursor.close();
    }

    // Now loop through all received fulfilled books to update the book cache.
    // If we have a book we don't know about yet, add it to a list so we can
    // bulk insert all of the new records at once.
    ArrayList<ContentValues> cloudBooksToInsert = new ArrayList<ContentValues>();
    for (FulfilledBook cloudBook : fulfilledBooks) {
      long cloudBookModifiedDate = cloudBook.getDateModified();
      // Convert to a content values object first, and then we'll insert or
      // update as necessary.
      ContentValues cv = new ContentValues();
      cv.put("cloud_date_last_modified", cloudBookModifiedDate);
      cv.put("cloud_url", cloudBook.getSelfLink());
      cv.put("cloud_thumbnail_url", cloudBook.getThumbnailLink());
      cv.put("cloud_media_url", cloudBook.getMediaLink());
      cv.put("dc_title", cloudBook.getMetadata().getTitle());
      cv.put("dc_creator", cloudBook.getMetadata().getCreator());
      cv.put("dc_publisher", cloudBook.getMetadata().getPublisher());
      cv.put("dc_description", cloudBook.getMetadata().getDescription());
      cv.put("dc_language", cloudBook.getMetadata().getLanguage());
      cv.put("dc_format", cloudBook.getMetadata().getFormat());
      cv.put("dc_identifier", cloudBook.getMetadata().getIdentifier());

      String uuid = cloudBook.getUUID();
      Long bookID = currentBookIDs.get(uuid);
      if (bookID == null) {
        // New book. Add it to our collection of records to bulk insert.
        cv.put("cloud_status", DLReaderDataCommon.CloudStatus.CLOUD);
        // New rows store the user id with the urn:uuid prefix added, which is the form
        // receiveRequestToken matches against activation user IDs.
        String cloudUserID = CloudService.addPrefix(
            cloudBook.getUserUUID(), CloudService.PREFIX_URN_UUID);
        cv.put("cloud_uuid", uuid);
        cv.put("cloud_user_id", cloudUserID);
        cloudBooksToInsert.add(cv);
      } else {
        // If a book with this UUID is already in our library, check to see if
        // the cloud repo has updated records for it.
        int status = currentBookStatuses.get(uuid);
        // The status change is only put into cv. It reaches the database only if the date check
        // below passes, so a device-only book whose cloud date is not newer keeps its DEVICE
        // status.
        if (status == DLReaderDataCommon.CloudStatus.DEVICE) {
          // Books stored with cloud status 0 are set to status 2.
          cv.put("cloud_status", DLReaderDataCommon.CloudStatus.CLOUD_AND_DEVICE);
        }
        long lastModified = currentBooksLastModified.get(uuid);
        // Strictly greater: local 1000 with cloud 1000 leaves the row untouched, while cloud 1500
        // rewrites every field in cv.
        if (cloudBookModifiedDate > lastModified) {
          // Server has newer data. Update our values with the server's.
          Uri bookUri = ContentUris.withAppendedId(
              DLReaderDataCommon.Books.CONTENT_URI, bookID);
          RMLog.d(TAG, String.format(
              "Updating book ID %d with new cloud data.", bookID));
          resolver.update(bookUri, cv, null, null);
        }
      }
    }
    // Skips the provider call when every received book already exists locally, and also when the
    // list is empty.
    if (!cloudBooksToInsert.isEmpty()) {
      ContentValues[] valuesArray = new ContentValues[cloudBooksToInsert.size()];
      valuesArray = cloudBooksToInsert.toArray(valuesArray);
      resolver.bulkInsert(DLReaderDataCommon.Books.CONTENT_URI, valuesArray);
    }
  }

  @Override
  public void receiveThumbnail(String bookUUID, ContentType type,
      InputStream thumbnailStream) {
    // Only the three image types are saved; any other type is logged and the stream is left
    // unread.
    switch (type) {
      case JPEG:
      case GIF:
      case PNG:
        // Only save the thumbnail if the storage is writable.
        StorageUtil su = new StorageUtil();
        if (su.isWritable()) {
          // For a book UUID "abc" this gives "<thumbnails folder>/abc.<ext>", with the extension
          // taken from the content type.
          String filename = String.format("%s/%s.%s",
              su.getThumbnailsFolder(), bookUUID, type.fileExtension());
          if (DLReaderApplication.downloadFileFromStream(
              filename, thumbnailStream)) {
            RMLog.d(TAG, "Saved thumbnail to " + filename);
            // Need to update the content through the ContentProvider.
            RMLog.d(TAG, String.format(
                "Updating book %s with new thumbnail.", bookUUID));
            ContentValues cv = new ContentValues();
            // Writes the local file path into thumbnail_url, which is separate from the
            // cloud_thumbnail_url that the sync code sets.
            cv.put("thumbnail_url", filename);
            String where = String.format("(%s=?)", "cloud_uuid");
            String[] whereArgs = { bookUUID };
            resolver.update(DLReaderDataCommon.Books.CONTENT_URI, cv, where,
                whereArgs);
          } else {
            // If storage is not writable, nothing is logged and the row keeps its previous
            // thumbnail.
            Log.e(TAG, "Error saving thumbnail to " + filename);
          }
        }
        break;
      default:
        RMLog.w(TAG, String.format(
            "Received unexpected thumbnail content type %s for book %s",
            type, bookUUID));
    }
  }

  @Override
  public void receiveUploadBookResult(String origUUID,
      FulfilledBook updatedBook) {
    // A null or empty UUID skips the update entirely and only logs an error naming the original
    // upload UUID.
    String uuid = updatedBook.getUUID();
    if (!TextUtils.isEmpty(uuid)) {
      // Update the cached record for this UUID with the uploaded book's data.
      ContentValues cv = new ContentValues();
      cv.put("cloud_status", DLReaderDataCommon.CloudStatus.CLOUD_AND_DEVICE);
      // The row's cloud_uuid is replaced by the server's UUID, so later calls to
      // receiveFulfilledBooks match the row under that new value.
      cv.put("cloud_uuid", uuid);
      // Stored as returned, without the prefix that receiveFulfilledBooks adds to new rows.
      cv.put("cloud_user_id", updatedBook.getUserUUID());
      cv.put("cloud_date_last_modified", updatedBook.getDateModified());
      cv.put("cloud_url", updatedBook.getSelfLink());
      cv.put("cloud_thumbnail_url", updatedBook.getThumbnailLink());
      cv.put("cloud_media_url", updatedBook.getMediaLink());
      cv.put("dc_title", updatedBook.getMetadata().getTitle());
      cv.put("dc_creator", updatedBook.getMetadata().getCreator());
      cv.put("dc_publisher", updatedBook.getMetadata().getPublisher());
      cv.put("dc_description", updatedBook.getMetadata().getDescription());
      cv.put("dc_language", updatedBook.getMetadata().getLanguage());
      cv.put("dc_format", updatedBook.getMetadata().getFormat());
      cv.put("dc_identifier", updatedBook.getMetadata().getIdentifier());

      // Matches on origUUID, the UUID the upload was asked for, since the server may return
      // another. Only rows that already have a local file are updated, so a record without
      // file_name is left as is.
      String whereClause = String.format("(%s=?) AND (%s IS NOT NULL)",
          "cloud_uuid", "file_name");
      String[] whereArgs = { origUUID };
      int numRowsUpdated = resolver.update(DLReaderDataCommon.Books.CONTENT_URI,
          cv, whereClause, whereArgs);

      // Any count other than one, including two or more matching rows, is logged as a failure. The
      // assert runs only when assertions are enabled.
      if (numRowsUpdated == 1) {
        RMLog.d(TAG,
            String.format("Updated book %s with new cloud data", uuid));
      } else {
        RMLog.w(TAG,
            String.format("Failed to update book %s with cloud data.", uuid));
        assert (numRowsUpdated == 0);
      }
    } else {
      Log.e(TAG, String.format("Received fulfilled book with null UUID? "
          + "Upload request for %s", origUUID));
    }
  }

  @Override
  public void receiveMedia(String bookUUID, ContentType type,
      InputStream mediaStream) {
    // Only EPUB and PDF media are saved; other types are logged and ignored.
    switch (type) {
      case EPUB:
      case PDF:
        // Only save the media if the storage is writable.
        StorageUtil su = new StorageUtil();
        if (su.isWritable()) {
          // file_name keeps just "uuid.ext", relative to the digital editions folder, while
          // filepath is the full location actually written.
          String filename = String.format("%s.%s", bookUUID, type.fileExtension());
          String filepath = String.format("%s/%s", su.getDigitalEditionsFolder(), filename);
          if (DLReaderApplication.downloadFileFromStream(filepath, mediaStream)) {
            RMLog.d(TAG, "Saved book media to " + filepath);
            // Need to update the content through the ContentProvider.
            RMLog.d(TAG, String.format(
                "Updating book %s with new media.", bookUUID));
            ContentValues cv = new ContentValues();
            // Marks the book as present both in the cloud and on the device, with nothing left to
            // download or fulfil, for every row carrying this cloud UUID.
            cv.put("cloud_status", DLReaderDataCommon.CloudStatus.CLOUD_AND_DEVICE);
            cv.put("cloud_download_status", DLReaderDataCommon.CloudDownloadStatus.NOMINAL);
            cv.put("cloud_has_media", 1);
            cv.put("file_name", filename);
            cv.put("fulfillment_status", DLReaderDataCommon.FulfillmentStatus.NOT_NEEDED);
            String where = String.format("(%s=?)", "cloud_uuid");
            String[] whereArgs = { bookUUID };
            resolver.update(DLReaderDataCommon.Books.CONTENT_URI, cv, where,
                whereArgs);
          } else {
            Log.e(TAG, "Error saving media to " + filepath);
          }
        }
        break;
      default:
        RMLog.w(TAG, String.format("Received unexpected media content type %s for book %s", type, bookUUID));
    }
  }

  /**
   * Both DRM tasks go to the RM SDK executor before this thread blocks, so signing can start while
   * the activations are being refreshed. The request is only stored when a matching activation
   * exists and signing returns bytes; otherwise getAccessTokenRequest later yields null for this
   * user.
   */
  @Override
  public void receiveRequestToken(String userUUID,
      final RequestToken requestToken) {
    final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();

    // Ensure the activations list is up to date.
    Runnable updateActivationsTask = new Runnable() {
      @Override
      public void run() {
        drmClient.updateActivationRecords();
      }
    };
    Future<?> activationsUpdated = DLReaderApplication
        .submitRMSDKOperation(updateActivationsTask);

    final String challenge = requestToken.getChallenge();
    final String userUUIDWithPrefix = CloudService.addPrefix(
        userUUID, CloudService.PREFIX_URN_UUID);

    // Issue a request to sign the challenge string for this user.
    Callable<byte[]> signChallengeTask = new Callable<byte[]>() {
      @Override
      public byte[] call() throws Exception {
        return drmClient.signChallenge(userUUIDWithPrefix, challenge);
      }
    };
    Future<byte[]> signChallengeResult = DLReaderApplication
        .submitRMSDKOperation(signChallengeTask);

    // Ensure the activations update task is finished:
    try {
      // Waits for the refresh so that the activation list read below reflects it. Failures are
      // only logged, so the lookup still runs on whatever records exist.
      activationsUpdated.get();
    } catch (InterruptedException e) {
      Log.w(TAG, "Interrupted while updating activations.");
    } catch (ExecutionException e) {
      Log.w(TAG, "Error updating activations.", e.getCause());
    }

    // Let's see if we have an activation to work with:
    RMActivationRecord matchingActivation = null;
    List<RMActivationRecord> activations = drmClient
        .getActivationsWithCredentials();
    if (activations != null) {
      for (RMActivationRecord activation : activations) {
        // Activation user IDs are compared against the prefixed UUID, so a stored ID without the
        // urn:uuid prefix never matches.
        if (activation.getUserID().equals(userUUIDWithPrefix)) {
          matchingActivation = activation;
          break;
        }
      }
    }

    // Get the result of the async challenge signing request if we have
    // an activation record to work with.
    byte[] challengeResponse = null;
    // Without a matching activation, the signing future is never read and its result is dropped.
    if (matchingActivation != null) {
      try {
        // An interrupt or a signing exception leaves challengeResponse null, so no request is
        // generated.
        challengeResponse = signChallengeResult.get();
      } catch (InterruptedException e) {
        Log.e(TAG, "Interrupted while signing challenge.");
      } catch (ExecutionException e) {
        Log.e(TAG, "Error signing challenge.", e.getCause());
      }

      if (challengeResponse != null) {
        // Make the access token request.
        generateAccessTokenRequest(requestToken, challengeResponse, matchingActivation);
      }
    }
  }

  @Override
  public void receiveAccessToken(String userUUID, AccessToken token) {
    // Tokens are stored under the prefixed user UUID.
    userUUID = CloudService.addPrefix(userUUID,
        CloudService.PREFIX_URN_UUID);
    RMLog.d(TAG, "Storing a new access token for " + userUUID);
    AccessTokenStore.addToken(context, userUUID, token);
  }
  
  /**
   * Removes by the token's own user UUID exactly as given, with no prefix added. When that UUID is
   * empty, every stored token is cleared because the right one cannot be identified.
   */
  @Override
  public void receiveInvalidAccessTokenError(AccessToken accessToken, 
      Intent intent) {
    // Clear the bad access token from the store.
    String userUUID = accessToken.getUserUUID();
    if (!TextUtils.isEmpty(userUUID)) {
      RMLog.w(TAG, String.format("Stored access token for user %s may be "
          + "invalid -- removing it.", userUUID));
      AccessTokenStore.removeToken(context, userUUID);
    } else {
      RMLog.w(TAG, "Stored access token may be invalid -- clearing "
          + "entire cache.");
      AccessTokenStore.clearTokens(context);
    }
  }

  /**
   * Combines three sources into one request: the request token's id and user, the activation's
   * certificates, username and auth provider, and the device fingerprint plus the application
   * identity. Each binary value is Base64-encoded with NO_WRAP, giving a single line with no
   * newlines.
   */
  private void generateAccessTokenRequest(RequestToken requestToken,
      byte[] challengeResponseBin, RMActivationRecord activation) {
    // Create the access token request object.
    AccessTokenRequest tokenRequest = new AccessTokenRequest();
    tokenRequest.setRequestID(requestToken.getRequestID());

    String userUUID = requestToken.getUserUUID();
    tokenRequest.setUserUUID(userUUID);

    String challengeResponse = Base64.encodeToString(challengeResponseBin,
        Base64.NO_WRAP);
    tokenRequest.setChallengeResponse(challengeResponse);

    // Convert the certificates to a base-64 encoded string.
    byte[] userCertBin = activation.getUserCertificate();
    String userCert = Base64.encodeToString(userCertBin, Base64.NO_WRAP);
    tokenRequest.setUserCertificate(userCert);

    byte[] authCertBin = activation.getAuthenticationCertificate();
    String authCert = Base64.encodeToString(authCertBin, Base64.NO_WRAP);
    tokenRequest.setAuthenticationCertificate(authCert);

    tokenRequest.setUsername(activation.getUsername());
    tokenRequest.setMethod(activation.getAuthProvider());

    byte[] fingerprintBin = DRMProcessorClient.getInstance()
        .getDeviceFingerprint();
    String fingerprint = Base64.encodeToString(fingerprintBin, Base64.NO_WRAP);
    tokenRequest.setDeviceID(fingerprint);
    tokenRequest.setApplicationID(context.getPackageName());
    tokenRequest.setApplicationVersion(context.getResources().
        getString(R.string.productVersionNum));
    tokenRequest.setApplicationName(context.getResources().
        getString(R.string.app_name));

    // Replaces any request still pending for the same user, so only the most recent one can be
    // collected.
    pendingAccessTokenRequests.put(userUUID, tokenRequest);
  }
}
