// Stands in for the native DRM/sign-in SDK: the licence record of a fulfilled book.
// Licences live in the stand-in's store (RMDRMProcessor) as lines
// "bookSHA256<TAB>userID<TAB>resourceID<TAB>distributorID<TAB>operatorURL", keyed by the book's content.
package com.rentarel.rentaRelReader.jni;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RMLicenseMetadata {

	private final String m_userID;
	private final String m_resourceID;
	private final String m_distributorID;
	private final String m_operatorURL;

	RMLicenseMetadata(String userID, String resourceID, String distributorID, String operatorURL) {
		m_userID = userID;
		m_resourceID = resourceID;
		m_distributorID = distributorID;
		m_operatorURL = operatorURL;
	}

	/**
	 * The licences recorded for the content of the book file at absolutePath (a path or a
	 * "file://" URL); an empty array when there are none or the file cannot be read.
	 */
	public static RMLicenseMetadata[] forBook(String absolutePath) {
		String key;
		try {
			key = RMDRMProcessor.licenseKey(absolutePath);
		} catch (IOException e) {
			return new RMLicenseMetadata[0];
		}
		List<RMLicenseMetadata> found = new ArrayList<RMLicenseMetadata>();
		for (String[] fields : RMDRMProcessor.readLicenses()) {
			if (fields[0].equals(key)) {
				found.add(new RMLicenseMetadata(fields[1], fields[2], fields[3], fields[4]));
			}
		}
		return found.toArray(new RMLicenseMetadata[found.size()]);
	}

	public String getUserID() {
		return m_userID;
	}

	public String getResourceID() {
		return m_resourceID;
	}

	public String getDistributorID() {
		return m_distributorID;
	}

	public String getOperatorURL() {
		return m_operatorURL;
	}

	/** True when the licence's user is the user activated on this device now. */
	public boolean isUserActivated() {
		RMActivationRecord activation = RMActivationRecord.load();
		return activation != null && activation.getUserID().equals(m_userID);
	}
}
