// Stands in for the native DRM/sign-in SDK: the DRM processor behind DRMProcessorClient.
// Its store is the hidden ".adobe-digital-editions" folder on external storage (the one
// StorageUtil.makeAdobeDigitalEditionsFolder makes):
//   activation.properties  the activated user (see RMActivationRecord)
//   device.fingerprint     random bytes made once for this device
//   licenses.txt           one licence a line: bookSHA256 TAB userID TAB resource TAB distributor TAB operatorURL
// An .acsm the stand-in fulfils is XML with these elements (any namespace prefix but dc: is ignored):
//   <fulfillmentToken><operatorURL/><distributor/><resourceItemInfo><resource/><src/>
//   <metadata><dc:title/>...</metadata></resourceItemInfo></fulfillmentToken>
// where src is the http(s) URL the book is fetched from.
// Errors are "E_CODE data" strings as the app parses them.
package com.rentarel.rentaRelReader.jni;

import android.net.Uri;
import android.os.Environment;
import android.util.Xml;

import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.NameBasedGenerator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps a single activated user and a tab-separated licence list as files in a store folder on
 * external storage, and fulfils an .acsm by parsing its token fields, downloading its src over
 * HTTP, telling PDF from EPUB by content, moving the file into a Digital Editions folder under a
 * name not yet taken and recording its licence under the file's SHA-256. Activation makes the user
 * ID a name-based UUID of method and username and generates a new RSA key pair, which
 * signChallenge later signs with. Public methods report failures as error-code strings added to
 * the caller's set, except signChallenge and getDeviceFingerprint, which throw.
 */
public class RMDRMProcessor {

	private static final String LICENSES_FILE = "licenses.txt";
	private static final String FINGERPRINT_FILE = "device.fingerprint";
	private static final String EPUB_MIME = "application/epub+zip";

	private RMDRMProcessor() {
	}

	static File storeFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), ".adobe-digital-editions");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * The absolute path of a book file. A "file://" URL is taken as its path as it stands (the app
	 * passes decoded file URLs).
	 */
	static String bookKey(String pathOrUrl) {
		String path = pathOrUrl;
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		return new File(path).getAbsolutePath();
	}

	/** The key a book's licence is recorded under: the SHA-256 of its file's bytes, wherever the file is. */
	static String licenseKey(String pathOrUrl) throws IOException {
		try {
			byte[] bytes = Files.readAllBytes(new File(bookKey(pathOrUrl)).toPath());
			return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)).toString(16);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	// ---- activation ----

	/** The activations on this device (at most one); empty when not activated. */
	public static List<RMActivationRecord> getActivations() {
		RMActivationRecord activation = RMActivationRecord.load();
		if (activation == null) {
			return new ArrayList<RMActivationRecord>();
		}
		List<RMActivationRecord> list = new ArrayList<RMActivationRecord>(1);
		list.add(activation);
		return list;
	}

	/** Activates the device for the given user, replacing any earlier activation. */
	public static void activate(String username, String password, String method, Set<String> errors) {
		String userID = "urn:uuid:" + Generators.nameBasedGenerator(NameBasedGenerator.NAMESPACE_URL)
				.generate(method + ":" + username).toString();
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			KeyPair keys = generator.generateKeyPair();
			byte[] userCertificate = keys.getPublic().getEncoded();
			byte[] authCertificate = MessageDigest.getInstance("SHA-1").digest(userCertificate);
			new RMActivationRecord(userID, username, method, userCertificate, authCertificate,
					keys.getPrivate().getEncoded()).save();
		} catch (GeneralSecurityException e) {
			errors.add("E_ADEPT_INTERNAL " + e.getClass().getSimpleName());
		} catch (IOException e) {
			errors.add("E_ADEPT_IO " + Uri.fromFile(storeFolder()));
		}
	}

	public static void deactivate(Set<String> errors) {
		if (RMActivationRecord.load() == null) {
			errors.add("E_ADEPT_NOT_ACTIVATED");
		} else if (!RMActivationRecord.remove()) {
			errors.add("E_ADEPT_IO " + Uri.fromFile(storeFolder()));
		}
	}

	/** SHA1withRSA signature of the challenge's UTF-8 bytes with the private key of the activated user userID. */
	public static byte[] signChallenge(String userID, String challenge) throws GeneralSecurityException {
		RMActivationRecord activation = RMActivationRecord.load();
		if (activation == null || !activation.getUserID().equals(userID)) {
			throw new GeneralSecurityException("User not activated on this device: " + userID);
		}
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(activation.getPrivateKey())));
		signature.update(challenge.getBytes(StandardCharsets.UTF_8));
		return signature.sign();
	}

	public static synchronized byte[] getDeviceFingerprint() throws IOException {
		File file = new File(storeFolder(), FINGERPRINT_FILE);
		byte[] fingerprint = new byte[20];
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				int n = 0;
				while (n < fingerprint.length) {
					int read = in.read(fingerprint, n, fingerprint.length - n);
					if (read < 0) {
						throw new IOException("Short fingerprint file " + file);
					}
					n += read;
				}
			} finally {
				in.close();
			}
		} else {
			new SecureRandom().nextBytes(fingerprint);
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(fingerprint);
			} finally {
				out.close();
			}
		}
		return fingerprint;
	}

	/** The page where the activated user joins bookUserID's account, on the operator's host. */
	public static String joinAccounts(String bookUserID, String operatorURL, Set<String> errors) {
		RMActivationRecord activation = RMActivationRecord.load();
		if (activation == null) {
			errors.add("E_ADEPT_NOT_ACTIVATED");
			return null;
		}
		Uri operator = Uri.parse(operatorURL);
		if (operator.getScheme() == null || operator.getAuthority() == null) {
			errors.add("E_ADEPT_NO_OPERATOR_URL");
			return null;
		}
		return new Uri.Builder().scheme(operator.getScheme()).encodedAuthority(operator.getEncodedAuthority())
				.path("/JoinAccounts")
				.appendQueryParameter("user", activation.getUserID())
				.appendQueryParameter("join", bookUserID)
				.build().toString();
	}

	// ---- licences ----

	static synchronized List<String[]> readLicenses() {
		List<String[]> licenses = new ArrayList<String[]>();
		File file = new File(storeFolder(), LICENSES_FILE);
		if (!file.exists()) {
			return licenses;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split("\t", -1);
					if (fields.length == 5) {
						licenses.add(fields);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return Collections.emptyList();
		}
		return licenses;
	}

	/** Records the licence of the book at bookPath, replacing what was recorded for its content. */
	static synchronized void addLicense(String bookPath, String userID, String resource, String distributor,
			String operatorURL) throws IOException {
		String key = licenseKey(bookPath);
		List<String[]> licenses = readLicenses();
		Writer writer = new OutputStreamWriter(new FileOutputStream(new File(storeFolder(), LICENSES_FILE)), StandardCharsets.UTF_8);
		try {
			for (String[] fields : licenses) {
				if (!fields[0].equals(key)) {
					writer.write(join(fields));
				}
			}
			writer.write(join(new String[] { key, userID, resource, distributor, operatorURL }));
		} finally {
			writer.close();
		}
	}

	private static String join(String[] fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append('\t');
			}
			sb.append(fields[i].replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
		}
		return sb.append('\n').toString();
	}

	// ---- fulfilment ----

	/**
	 * Fulfils the .acsm at acsmPath for the activated user: fetches the book from the ACSM's src,
	 * writes it into the Digital Editions folder and records its licence. Returns the book file,
	 * or null with the reason added to errors.
	 */
	public static File fulfill(String acsmPath, Set<String> errors) {
		File acsm = new File(bookKey(acsmPath));
		String acsmUrl = Uri.fromFile(acsm).toString();
		RMActivationRecord activation = RMActivationRecord.load();
		if (activation == null) {
			errors.add("E_ADEPT_NOT_ACTIVATED " + acsmUrl);
			return null;
		}

		String operatorURL = null;
		String distributor = null;
		String resource = null;
		String src = null;
		String title = null;
		String root = null;
		try {
			InputStream in = new FileInputStream(acsm);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event != XmlPullParser.START_TAG) {
						continue;
					}
					String name = localName(parser.getName());
					if (parser.getDepth() == 1) {
						root = name;
					} else if (name.equals("operatorURL")) {
						operatorURL = parser.nextText().trim();
					} else if (name.equals("distributor")) {
						distributor = parser.nextText().trim();
					} else if (name.equals("resource")) {
						resource = parser.nextText().trim();
					} else if (name.equals("src")) {
						src = parser.nextText().trim();
					} else if (name.equals("title") && "dc".equals(prefix(parser))) {
						title = parser.nextText().trim();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			errors.add("E_ACSM_NOT_READABLE " + acsmUrl);
			return null;
		} catch (XmlPullParserException e) {
			errors.add("E_ADEPT_XML_SYNTAX " + acsmUrl);
			return null;
		}
		if (!"fulfillmentToken".equals(root) || empty(operatorURL) || empty(distributor) || empty(resource) || empty(src)) {
			errors.add("E_ADEPT_INVALID_FULFILLMENT_ITEM " + acsmUrl);
			return null;
		}

		File download;
		try {
			download = File.createTempFile("download", ".part", storeFolder());
		} catch (IOException e) {
			errors.add("E_ADEPT_IO " + Uri.fromFile(storeFolder()));
			return null;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			try {
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					download.delete();
					errors.add("E_STREAM_ERROR " + src + " " + status);
					return null;
				}
				InputStream in = connection.getInputStream();
				try {
					copy(in, download);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			download.delete();
			errors.add("E_ADEPT_NETWORK " + src);
			return null;
		}

		String extension = detectExtension(download);
		if (extension == null) {
			download.delete();
			errors.add("E_ADEPT_DOCUMENT_TYPE_UNKNOWN " + src);
			return null;
		}
		File folder = new File(Environment.getExternalStorageDirectory(), "Digital Editions");
		folder.mkdirs();
		String base = empty(title) ? acsm.getName().replaceFirst("(?i)\\.acsm$", "") : title;
		base = base.replaceAll("[\\\\/:*?\"<>|%#\\t\\r\\n]", "_");
		File book = new File(folder, base + extension);
		for (int n = 1; book.exists(); n++) {
			book = new File(folder, base + " (" + n + ")" + extension);
		}
		try {
			if (!download.renameTo(book)) {
				InputStream in = new FileInputStream(download);
				try {
					copy(in, book);
				} finally {
					in.close();
				}
				download.delete();
			}
			addLicense(book.getAbsolutePath(), activation.getUserID(), resource, distributor, operatorURL);
		} catch (IOException e) {
			download.delete();
			book.delete();
			errors.add("E_ADEPT_IO " + Uri.fromFile(book));
			return null;
		}
		return book;
	}

	private static String localName(String name) {
		int colon = name.indexOf(':');
		return colon < 0 ? name : name.substring(colon + 1);
	}

	private static String prefix(XmlPullParser parser) {
		if (parser.getPrefix() != null) {
			return parser.getPrefix();
		}
		int colon = parser.getName().indexOf(':');
		return colon < 0 ? null : parser.getName().substring(0, colon);
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/** ".pdf" for a PDF, ".epub" for a zip whose mimetype entry names EPUB, else null. */
	private static String detectExtension(File file) {
		byte[] head = new byte[5];
		int n = 0;
		try {
			InputStream in = new FileInputStream(file);
			try {
				n = in.read(head);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		if (n == 5 && new String(head, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
			return ".pdf";
		}
		if (n >= 2 && head[0] == 'P' && head[1] == 'K') {
			try {
				ZipFile zip = new ZipFile(file);
				try {
					ZipEntry entry = zip.getEntry("mimetype");
					if (entry != null) {
						InputStream in = zip.getInputStream(entry);
						byte[] mime = new byte[64];
						int len = 0;
						try {
							int read;
							while (len < mime.length && (read = in.read(mime, len, mime.length - len)) > 0) {
								len += read;
							}
						} finally {
							in.close();
						}
						if (new String(mime, 0, len, StandardCharsets.US_ASCII).trim().equals(EPUB_MIME)) {
							return ".epub";
						}
					}
				} finally {
					zip.close();
				}
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}
}
