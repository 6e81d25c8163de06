package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Uploads a piece of media to the Stopr service.
 * 
 * <P> The media is described by a content key, a file path, a url path and a {@link ContentType}.
 * The file path is the path to the media on the local device. The allowOverwrite
 * flag instructs the service to overwrite any media already existing in the Stopr server.
 * AllowOverwrite is set to false by default.
 *
 * This upload operation is only available to the users and NOT the default app.
 * 
 */
public class UploadMediaOperation extends RestrictedCloudOperation implements ServiceConnection {

	/** The content key. */
	private String contentKey;
	
	/** The path to the file. */
	private String filePath;
	
	/** The url path. */
	private String urlPath;
	
	/** The content type of the media. */
	private ContentType contentType;
	
	/** The allow overwrite flag that instructs the service to overwrite. */
	private boolean allowOverwrite = false;

	/**
	 * Instantiates a new upload media operation.
	 * 
	 * @param context the context
	 * @param contentKey the content key
	 * @param filePath the file path
	 * @param urlPath the url path
	 * @param contentType the content type
	 */
	public UploadMediaOperation(Context context, String contentKey, String filePath, String urlPath, ContentType contentType) {
		// This uses the receptor-less constructor, so this operation never registers a receptor
		// and sends no ReceptorID extra.
		super(context);
		
		setContentKey(contentKey);
		setFilePath(filePath);
		setUrlPath(urlPath);
		setContentType(contentType);
	}
	
	/**
	 * Sets the content key.
	 * 
	 * @param contentKey the new content key
	 */
	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}
	
	/**
	 * Sets the file path.
	 * 
	 * @param filePath the new file path
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	/**
	 * Sets the url path.
	 * 
	 * @param urlPath the new url path
	 */
	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}
	
	/**
	 * Sets the content type.
	 * 
	 * @param contentType the new content type
	 */
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	/**
	 * Allow overwrite for this media.
	 * 
	 * @param overwrite an allow overwrite flag
	 */
	public void allowOverwrite(boolean overwrite) {
		allowOverwrite = overwrite;
	}

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Unlike the book upload, nothing is read from the binder. Every input travels in the
		// intent, and the media is sent as a file path, not as file contents.
		Intent intent = new Intent(context, CloudService.class);
		// This action string and the extra keys below must match what CloudService reads. A
		// mismatch fails silently rather than at compile time.
		intent.setAction("com.peldevo.cloud.ActionPutBookMedia");

		intent.putExtra("StoprHost", stoprHost);
		intent.putExtra("StoprPort", stoprPort);

		intent.putExtra("StoprToken", stoprToken);
		intent.putExtra("StoprSecret", stoprSecret);
		
		intent.putExtra("ContentKey", contentKey);
		intent.putExtra("FilePath", filePath);
		intent.putExtra("UrlPath", urlPath);
		// This compiles only against the Serializable or Parcelable putExtra overload. The
		// receiving side must read it back with the matching getter.
		intent.putExtra("ContentType", contentType);
		
		intent.putExtra("AllowOverwrite", allowOverwrite);
		
		context.startService(intent);
		context.unbindService(this);
	}
}
