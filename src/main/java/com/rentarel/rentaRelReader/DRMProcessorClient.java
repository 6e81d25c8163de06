package com.rentarel.rentaRelReader;

import android.net.Uri;

import com.rentarel.rentaRelReader.jni.RMActivationRecord;
import com.rentarel.rentaRelReader.jni.RMDRMProcessor;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's single entry to the DRM processor: activation, fulfillment and account joining.
 * Each operation runs on the calling thread and reports to every registered listener when it is
 * done, on that same thread. Listeners may unregister inside their callback.
 */
public class DRMProcessorClient {

	private static DRMProcessorClient sInstance;

	private final List<DRMProcessorClientListener> mListeners = new CopyOnWriteArrayList<DRMProcessorClientListener>();
	private final Object mFulfillmentLock = new Object();
	private volatile List<RMActivationRecord> mActivations;
	private volatile Uri mFulfillmentId;
	private volatile boolean mFulfilling = false;
	private volatile boolean mDisplayError = false;

	private DRMProcessorClient() {
	}

	public static synchronized DRMProcessorClient getInstance() {
		if (sInstance == null) {
			sInstance = new DRMProcessorClient();
		}
		return sInstance;
	}

	public void registerListener(DRMProcessorClientListener listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(DRMProcessorClientListener listener) {
		mListeners.remove(listener);
	}

	/** Reads the activation records stored on this device again. */
	public void updateActivationRecords() {
		mActivations = RMDRMProcessor.getActivations();
	}

	/** The activation records as last read; empty (never null) when the device is not activated. */
	public List<RMActivationRecord> getActivationsWithCredentials() {
		if (mActivations == null) {
			updateActivationRecords();
		}
		return new ArrayList<RMActivationRecord>(mActivations);
	}

	public boolean isDeviceActivated() {
		return !getActivationsWithCredentials().isEmpty();
	}

	public void activateDevice(String username, String password, String authProviderMethod) {
		Set<String> errors = new HashSet<String>();
		RMDRMProcessor.activate(username, password, authProviderMethod, errors);
		updateActivationRecords();
		for (DRMProcessorClientListener listener : mListeners) {
			listener.onActivationFinished(errors);
		}
	}

	public void deactivateDevice() {
		Set<String> errors = new HashSet<String>();
		RMDRMProcessor.deactivate(errors);
		updateActivationRecords();
		for (DRMProcessorClientListener listener : mListeners) {
			listener.onDeactivationFinished(errors);
		}
	}

	/**
	 * Reads the stored activation records again and reports an activation finished, with
	 * E_ADEPT_NOT_ACTIVATED when there are none. The processor keeps no joins of its own, so there is
	 * nothing more to activate.
	 */
	public void activateJoinedAccounts() {
		Set<String> errors = new HashSet<String>();
		updateActivationRecords();
		if (mActivations.isEmpty()) {
			errors.add("E_ADEPT_NOT_ACTIVATED");
		}
		for (DRMProcessorClientListener listener : mListeners) {
			listener.onActivationFinished(errors);
		}
	}

	public void joinAccounts(String bookUserID, String operatorURL, String unused) {
		Set<String> errors = new HashSet<String>();
		String joinUri = RMDRMProcessor.joinAccounts(bookUserID, operatorURL, errors);
		Uri uri = joinUri == null ? Uri.EMPTY : Uri.parse(joinUri);
		for (DRMProcessorClientListener listener : mListeners) {
			listener.onJoinAccountsFinished(errors, uri);
		}
	}

	/**
	 * Fulfills the ACSM at acsmFilePath for the book row bookRowUri. While the listeners run,
	 * getFulfillmentId() returns bookRowUri; fulfillments are done one at a time.
	 */
	public void fulfillItem(Uri bookRowUri, String acsmFilePath) {
		synchronized (mFulfillmentLock) {
			mFulfilling = true;
			Set<String> errors = new HashSet<String>();
			File book = RMDRMProcessor.fulfill(acsmFilePath, errors);
			Uri fileUri = book == null ? Uri.EMPTY : Uri.fromFile(book);
			mFulfillmentId = bookRowUri;
			for (DRMProcessorClientListener listener : mListeners) {
				listener.onFulfillmentFinished(errors, fileUri);
			}
		}
	}

	public Uri getFulfillmentId() {
		return mFulfillmentId;
	}

	public boolean isFulfilling() {
		return mFulfilling;
	}

	public void setFulfilling(boolean fulfilling) {
		mFulfilling = fulfilling;
	}

	public void setDisplayError(boolean displayError) {
		mDisplayError = displayError;
	}

	public boolean shouldDisplayError() {
		return mDisplayError;
	}

	/** Signs the challenge with the private key of the activated user userUUIDWithUrnPrefix (SHA1withRSA). */
	public byte[] signChallenge(String userUUIDWithUrnPrefix, String challenge) throws GeneralSecurityException {
		return RMDRMProcessor.signChallenge(userUUIDWithUrnPrefix, challenge);
	}

	/** A random id made once for this device. */
	public byte[] getDeviceFingerprint() {
		try {
			return RMDRMProcessor.getDeviceFingerprint();
		} catch (IOException e) {
			throw new IllegalStateException("Device fingerprint not readable", e);
		}
	}
}
