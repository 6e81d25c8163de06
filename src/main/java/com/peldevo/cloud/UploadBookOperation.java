package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The Class UploadBookOperation.
 * 
 * Use this class to upload a book to the Stopr service and send the results
 * to a CloudReceptor. 
 * 
 * <P> The book is specified by a FulfilledBook object with the corresponding fulfilled book id.
 * The allowOverwrite flag instructs the service to overwrite any book already in the Stopr server.
 * The CloudReceptor, if any, is registered with the service to receive the result of the operation.
 * Allow Overwrite is set to false by default.</P>
 * 
 * This upload operation is only available to the users and NOT the default app.
 * 
 */
public class UploadBookOperation extends RestrictedCloudOperation implements ServiceConnection {
	
	/** The fulfilled book id. */
	private String fulfilledBookID;
	
	/** The fulfilledBook Object. */
	private FulfilledBook fulfilledBook;
	
	/** The allow overwrite flag. */
	private boolean allowOverwrite = false;
	
	/**
	 * Instantiates a new upload book operation.
	 * 
	 * @param context the Android {@link Context} in which to attempt to bind to the {@link CloudService}
	 * @param receptor the {@link CloudReceptor} to receive the result of this operation
	 * @param fulfilledBookID the fulfilled book id
	 * @param fulfilledBook the stopr book
	 */
	public UploadBookOperation(Context context, CloudReceptor receptor, String fulfilledBookID, FulfilledBook fulfilledBook) {
		super(context, receptor);
		setFulfilledBook(fulfilledBookID, fulfilledBook);
	}
	
	/**
	 * Set this {@link FulfilledBook} as the source of the upload request.
	 *   
	 * @param fulfilledBookID the fulfilled book id
	 * @param fulfilledBook the fulfilled book
	 */
	public void setFulfilledBook(String fulfilledBookID, FulfilledBook fulfilledBook) {
		this.fulfilledBookID = fulfilledBookID;
		this.fulfilledBook = fulfilledBook;
	}
	
	/**
	 * allows the book to overwrite the a previous existing book in the Stopr server.
	 * 
	 * @param overwrite the overwrite
	 */
	public void allowOverwrite(boolean overwrite) {
		allowOverwrite = overwrite;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// This cast holds only for the binder CloudService hands back in the same process. Any
		// other binder throws ClassCastException.
		CloudService.Binder serviceBinder = (CloudService.Binder) service;
		
		Intent intent = new Intent(context, CloudService.class);
		
		intent.setAction("com.peldevo.cloud.ActionPutBook");

		intent.putExtra("StoprHost", stoprHost);
		intent.putExtra("StoprPort", stoprPort);

		intent.putExtra("StoprToken", stoprToken);
		intent.putExtra("StoprSecret", stoprSecret);
		
		intent.putExtra("AllowOverwrite", allowOverwrite);

		// The book object is staged on the binder, not put in the intent. Only its ID travels as
		// an extra, so the ID here must be the same one the book was staged under. Staging runs
		// before startService so the book is already there when the intent arrives.
		serviceBinder.stageFulfilledBook(fulfilledBookID, fulfilledBook);
		intent.putExtra("FulfilledBookID", fulfilledBookID);
		
		if (receptor != null) {
			// Only the integer ID from registration crosses in the intent. With no receptor, no
			// ReceptorID extra is added.
			int receptorId = serviceBinder.registerCloudReceptor(receptor);
			intent.putExtra("ReceptorID", receptorId);
		}
		
		context.startService(intent);
		
		// Unbinding comes after startService, so the started service still handles the intent. The
		// binding was needed only to stage the book and register the receptor.
		context.unbindService(this);
	}
}
