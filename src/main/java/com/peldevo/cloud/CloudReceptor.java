/*
 * Callback interface through which results of the cloud operations come back: tokens keyed by user
 * UUID, book lists, upload results, media and thumbnail streams tagged with their ContentType, and
 * invalid-token errors with their intent.
 */
package com.peldevo.cloud;

import android.content.Intent;

import java.io.InputStream;
import java.util.List;

public interface CloudReceptor
{

    void receiveAccessToken(String userUUID, AccessToken accessToken);

    void receiveRequestToken(String userUUID, RequestToken requestToken);

    void receiveFulfilledBooks(List<FulfilledBook> fulfilledBooks);

    void receiveUploadBookResult(String fulfilledBookID, FulfilledBook returnedBook);

    void receiveMedia(String contentKey, ContentType contentType, InputStream inStream);

    void receiveThumbnail(String contentKey, ContentType contentType, InputStream inStream);

    void receiveInvalidAccessTokenError(AccessToken accessToken, Intent intent);

}
