package com.peldevo.cloud;

import android.content.Context;
import android.content.ServiceConnection;

/**
 * A subclass of {@link CloudOperation} providing support for instances that must authenticate with
 * the Stopr server with an access token tied to a userID, rather than use the default app token.
 * 
 * <p>
 * A restricted cloud operation is an operation that can only be executed by a registered user and
 * not an anonymous user. Therefore, restricted operations require an access token and secret to be
 * supplied for user-specific authentication. This class provides methods to set the access
 * token to use for the operation.
 * 
 */
public abstract class RestrictedCloudOperation extends CloudOperation implements ServiceConnection {

	/**
	 * Access token for the user.
	 */
	protected String stoprToken;
	
	/**
	 * Access secret for the user.
	 */
	protected String stoprSecret;

	/* (non-Javadoc)
	 * @see com.peldevo.cloud.CloudOperation#CloudOperation(android.content.Context)
	 */
	protected RestrictedCloudOperation(Context context) {
		// Passes a null receptor. The upload operations register a receptor only when one is set,
		// so no result is routed back for operations built this way.
		this(context, null);
	}
	
	/**
	 * Instantiates a new restricted cloud operation.
	 * 
	 * @param context the Android {@link Context}
	 * @param receptor a {@link CloudReceptor} to receive the result of this operation
	 */
	protected RestrictedCloudOperation(Context context, CloudReceptor receptor) {
		super(context, receptor);
	}
	
	/**
	 * Sets the access token for this operation.
	 * 
	 * @param token the access token
	 * @param secret the access secret
	 */
	public void setStoprAccessToken(String token, String secret) {
		// Stored as given, with no validation. Both fields stay null until a setter runs, and
		// subclasses put them into the service intent unchanged.
		stoprToken = token;
		stoprSecret = secret;
	}
	
	/**
	 * Sets the access token for this operation.
	 * 
	 * @param token an AccessToken containing the access token and access secret
	 */
	public void setStoprAccessToken(AccessToken token) {
		// A null AccessToken throws NullPointerException here, before either field changes.
		stoprToken = token.getToken();
		stoprSecret = token.getSecret();
	}
}
