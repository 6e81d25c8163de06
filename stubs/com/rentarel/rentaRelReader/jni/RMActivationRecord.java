// Stands in for the native DRM/sign-in SDK: the activation record of the user signed in on
// this device, kept as activation.properties in the hidden .adobe-digital-editions folder.
package com.rentarel.rentaRelReader.jni;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class RMActivationRecord {

	private static final String FILE_NAME = "activation.properties";

	private final String m_userID;
	private final String m_username;
	private final String m_authProvider;
	private final byte[] m_userCertificate;
	private final byte[] m_authenticationCertificate;
	private final byte[] m_privateKey;

	RMActivationRecord(String userID, String username, String authProvider,
			byte[] userCertificate, byte[] authenticationCertificate, byte[] privateKey) {
		m_userID = userID;
		m_username = username;
		m_authProvider = authProvider;
		m_userCertificate = userCertificate;
		m_authenticationCertificate = authenticationCertificate;
		m_privateKey = privateKey;
	}

	public String getUserID() {
		return m_userID;
	}

	public String getUsername() {
		return m_username;
	}

	public String getAuthProvider() {
		return m_authProvider;
	}

	/** X.509 (SubjectPublicKeyInfo) encoding of the user's RSA public key. */
	public byte[] getUserCertificate() {
		return m_userCertificate;
	}

	/** SHA-1 digest of the user certificate. */
	public byte[] getAuthenticationCertificate() {
		return m_authenticationCertificate;
	}

	/** PKCS#8 encoding of the user's RSA private key. */
	byte[] getPrivateKey() {
		return m_privateKey;
	}

	/** The activation stored on this device, or null when the device is not activated. */
	static RMActivationRecord load() {
		File file = new File(RMDRMProcessor.storeFolder(), FILE_NAME);
		if (!file.exists()) {
			return null;
		}
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			return new RMActivationRecord(p.getProperty("userID"), p.getProperty("username"),
					p.getProperty("authProvider"),
					Base64.decode(p.getProperty("userCertificate"), Base64.NO_WRAP),
					Base64.decode(p.getProperty("authenticationCertificate"), Base64.NO_WRAP),
					Base64.decode(p.getProperty("privateKey"), Base64.NO_WRAP));
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			// unreadable record: treated as no activation
			return null;
		}
	}

	void save() throws IOException {
		Properties p = new Properties();
		p.setProperty("userID", m_userID);
		p.setProperty("username", m_username);
		p.setProperty("authProvider", m_authProvider);
		p.setProperty("userCertificate", Base64.encodeToString(m_userCertificate, Base64.NO_WRAP));
		p.setProperty("authenticationCertificate", Base64.encodeToString(m_authenticationCertificate, Base64.NO_WRAP));
		p.setProperty("privateKey", Base64.encodeToString(m_privateKey, Base64.NO_WRAP));
		OutputStream out = new FileOutputStream(new File(RMDRMProcessor.storeFolder(), FILE_NAME));
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}

	static boolean remove() {
		File file = new File(RMDRMProcessor.storeFolder(), FILE_NAME);
		return !file.exists() || file.delete();
	}
}
