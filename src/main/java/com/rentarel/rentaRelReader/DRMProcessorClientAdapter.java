package com.rentarel.rentaRelReader;

import android.net.Uri;

import java.util.Set;

/**
 * A DRMProcessorClientListener that ignores every result; subclasses override what they need.
 */
public class DRMProcessorClientAdapter implements DRMProcessorClientListener {

	@Override
	public void onActivationFinished(Set<String> errors) {
	}

	@Override
	public void onDeactivationFinished(Set<String> errors) {
	}

	@Override
	public void onFulfillmentFinished(Set<String> errors, Uri fulfilledFileUri) {
	}

	@Override
	public void onJoinAccountsFinished(Set<String> errors, Uri joinAccountsUri) {
	}
}
