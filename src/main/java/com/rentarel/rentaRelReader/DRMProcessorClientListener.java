package com.rentarel.rentaRelReader;

import android.net.Uri;

import java.util.Set;

/**
 * Receives the results of DRMProcessorClient operations. Every errors set is non-null and holds
 * "S_CODE data" strings; it is empty when the operation succeeded.
 */
public interface DRMProcessorClientListener {

	void onActivationFinished(Set<String> errors);

	void onDeactivationFinished(Set<String> errors);

	/** fulfilledFileUri is the file Uri of the fulfilled book, or Uri.EMPTY when fulfillment failed. */
	void onFulfillmentFinished(Set<String> errors, Uri fulfilledFileUri);

	/** joinAccountsUri is the page where the accounts are joined, or Uri.EMPTY on failure. */
	void onJoinAccountsFinished(Set<String> errors, Uri joinAccountsUri);
}
