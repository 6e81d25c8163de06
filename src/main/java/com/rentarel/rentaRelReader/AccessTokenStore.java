package com.rentarel.rentaRelReader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.cloud.AccessToken;

/**
 * A static class for helping tie access tokens to user names.
 * 
 * <p>
 * Allows for user identifiers, access tokens and access secrets to be
 * persisted to shared preferences and recalled. As a convenience, the
 * access tokens can be wrapped in an AccessToken on recall (instead
 * of simply keeping them as Strings).
 * <p>
 * Basic use of this class might look something like this:
 * </p>
 * <pre>
 * String username = ...;
 * AccessToken token = null;
 * 
 * // Retrieve a token by username
 * token = AccessTokenStore.getToken(context, username);
 * 
 * // Token found or not?
 * if (token != null) {
 *     // Use the token as desired.
 * } else {
 *     // Save a token for later...
 *     token = new AccessToken(...);
 *     AccessTokenStore.addToken(context, username, token);
 * }
 * </pre>
 */
public class AccessTokenStore {

    /*
     * Class constants.
     */
    private static final String TAG = "DL Reader [AccessTokenStore]";

    /*
     * Preferences constants.
     */
    private static String preferencesName = "AccessTokens";
    /**
     * Token and secret are stored as one string joined by this separator, so neither may contain
     * it. Changing it leaves values already stored unsplittable. getToken would then log a missing
     * delimiter and return null, or split at the wrong place.
     */
    private static String delimiter = ":";

    /*
     * Private constructor to prevent instantiation.
     */
    private AccessTokenStore() {}

    /**
     * Adds (or replaces) an access token to the set of persisted tokens
     * for a user ID.
     * 
     * @param context  The application context for storing the access tokens
     * in shared preferences
     * 
     * @param userID   A unique identifier for the user (i.e., user name)
     * 
     * @param token    The access token to persist
     */
    public static void addToken(Context context, String userID, AccessToken token) {
        // Validate the access token.
        if (token == null) {
            // A null token is rejected before its fields are read.
            throw new IllegalArgumentException("Token must be non-null.");
        }

        // Add the access token
        addToken(context, userID, token.getToken(), token.getSecret());
    }

    /**
     * Adds (or replaces) an access token to the set of persisted tokens
     * for a user ID.
     * 
     * @param context  The application context for storing the access tokens
     * in shared preferences.
     * 
     * @param userID   A unique identifier for the user (i.e., user name)
     * 
     * @param token    An access token
     * 
     * @param secret   An access secret
     */
    public static void addToken(Context context, String userID, String token, String secret) {
        // Validate the user ID
        if (TextUtils.isEmpty(userID)) {
            // The user ID is the preference key, so a null or empty ID is rejected rather than
            // stored under an empty key.
            throw new IllegalArgumentException("userID must be non-empty.");
        }

        // Validate the access token and secret.
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("token must be non-empty.");
        } else if(TextUtils.isEmpty(secret)) {
            // The checks run in order: empty token, empty secret, then the delimiter in either
            // part. Only the first failure is reported.
            throw new IllegalArgumentException("secret must be non-empty.");
        } else if (token.contains(delimiter)) {
            // Make sure the token doesn't contain the delimiter.
            throw new IllegalArgumentException(
                String.format("token contains illegal character sequence \"%s\"", delimiter));
        } else if (secret.contains(delimiter)) {
            // Make sure the secret doesn't contain the delimiter.
            throw new IllegalArgumentException(
                String.format("secret contains illegal character sequence \"%s\"", delimiter));
        }

        // Prepare to store the access token and secret.
        SharedPreferences preferences =
                context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // The value is stored under the user ID as token, delimiter, secret. For example, token
        // "abc" and secret "xyz" become "abc:xyz". A second call for the same ID replaces the
        // earlier value.
        SharedPreferences.Editor editor = preferences.edit();

        // First, serialize the token and secret as a single string.
        String value = String.format("%s%s%s", token, delimiter, secret);

        // Write the access token and access secret as key/value pair.
        boolean committed = editor.putString(userID, value).commit();
        // commit() writes synchronously and returns false when the write fails. The failure is
        // only logged, and the caller is not told.
        if (!committed) {
            // The edits were not commited to disk (yet). For now log a warning.
            // The best way to handle this condition is still undetermined.
            Log.w(TAG, "Error adding access token for user ID, " + userID);
        }
    }

    /**
     * Gets the access token (if any) persisted for a specified
     * user ID.
     * 
     * @param context   The application context for accessing stored
     * tokens in shared preferences.
     * 
     * @param userID    A unique identifier for the user (i.e., user name)
     * 
     * @return          An access token with the specified user ID, if
     * found; null if no such token was found
     */
    public static AccessToken getToken(Context context, String userID) {
        // Stays null when there is no entry, when the stored value is not a string, or when the
        // delimiter is missing. Callers see null in all three cases.
        AccessToken accessToken = null;

        // Validate the user ID
        if (TextUtils.isEmpty(userID)) {
            throw new IllegalArgumentException("userID must be non-empty.");
        }

        // Prepare to access the token preferences
        SharedPreferences preferences =
                context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        // Retrieve value for specified user ID
        String value = null;
        try {
            // A non-string value under this key throws ClassCastException. It is caught below and
            // handled as if no token were stored.
            value = preferences.getString(userID, null);
        } catch (ClassCastException e) {
            // The value at this key was not a string.
            // The best way to handle this condition is still undetermined.
            Log.e(TAG, String.format("Unexpected value for key, %s", userID), e);
        }

        if (value != null) {
            // Attempt to parse the string into a token and secret.
            int index = value.indexOf(delimiter);
            // A value without the delimiter is logged and yields null rather than a token with no
            // secret.
            if (index == -1) {
                // The delimiter is missing.
                // The best way to handle this condition is still undetermined.
                Log.e(TAG, String.format("Missing delimiter for key, %s", userID));
            } else {
                // Parse the serialized token and secret.
                String token = value.substring(0, index);
                // The split is at the first delimiter, and the secret takes the rest. For
                // "abc:xyz", index is 3, so the token is "abc" and the secret is "xyz". addToken
                // rejects the delimiter in both parts, so its values hold exactly one.
                String secret = value.substring(index + 1, value.length());

                // Create an access token from the serialized token and secret.
                accessToken = new AccessToken(token, secret);
            }
        }

        return accessToken;
    }

    /**
     * Removes the access token (if any) persisted for a specified
     * user ID.
     * 
     * @param context   The application context for accessing stored
     * tokens in shared preferences.
     * 
     * @param userID    A unique identifier for the user (i.e., user name)
     */
    public static void removeToken(Context context, String userID) {
        // Validate the user ID
        if (TextUtils.isEmpty(userID)) {
            throw new IllegalArgumentException("userID must be non-empty.");
        }

        // Prepare to access the token preferences
        SharedPreferences preferences =
                context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Removing an ID with no stored token is not an error. Only a failed commit is logged.
        SharedPreferences.Editor editor = preferences.edit();

        // Remove any access token persisted for the user ID
        boolean committed = editor.remove(userID).commit();
        if (!committed) {
            // The edits were not commited to disk (yet). For now log a warning.
            // The best way to handle this condition is still undetermined.
            Log.w(TAG, "Error removing access token for user ID, " + userID);
        }
    }

    /**
     * Removes all persisted access tokens.
     * 
     * @param context   The application context for accessing stored
     * tokens in shared preferences.
     */
    public static void clearTokens(Context context) {
        // Prepare to access the token preferences
        SharedPreferences preferences =
                context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // This clears every entry in this preferences file, whichever code wrote it.
        SharedPreferences.Editor editor = preferences.edit();

        // Clear the shared preferences of all access tokens
        boolean committed = editor.clear().commit();
        // As in addToken, a failed commit is only logged and the caller is not told.
        if (!committed) {
            // The edits were not commited to disk (yet). For now log a warning.
            // The best way to handle this condition is still undetermined.
            Log.w(TAG, "Error clearing access tokens.");
        }
    }
}
