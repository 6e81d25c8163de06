// Stand-in for the SToPR cloud server that com.peldevo.cloud.CloudService talks to (a server we
// cannot have). JDK only, loopback only. Every request and answer shape comes from CloudService,
// JSONReader, JSONWriter and the *Operation classes:
//   POST auth/request_token/            {"user_uuid"} -> {"user_uuid","request_id","challenge","modified":{"$date"}}
//   POST auth/access_token/             the AccessTokenRequest JSON; the challenge_response must be a
//                                       SHA1withRSA signature of the pending challenge (UTF-8) made with the
//                                       key whose X.509 encoding is user_certificate -> {"user_uuid","token","secret","realm"}
//   every other path but /store/ and /files/ needs an OAuth Authorization header whose oauth_token
//   this server issued (else the exchange ends with no answer: CloudService drops a token only when
//   its request fails with an IOException, which is how Android's HTTP stack reported a 401 without
//   a challenge; the JDK's reports a 401 as a status):
//   GET  books/fulfilled/               {"fulfilled_books":[...]} of the token's user
//   GET  books/fulfilled/<uuid>         one book (404 when unknown); PUT stores it and answers it back
//   HEAD books/fulfilled/<uuid>/media/  200 when media is stored, else 404
//   PUT  books/fulfilled/<uuid>/media/  stores the bytes (Content-Type application/epub+zip or application/pdf), 303
//   GET  books/fulfilled/<uuid>/media/  303 to a one-off /files/<key>/<name> URL answering the file
//   GET  books/fulfilled/<uuid>/thumbnail/  the stored image
//   GET  /store/<path>                  a plain file of <folder>/store/ (the web store page, books, .acsm files,
//                                       the auth-provider list)
// Data folder: books/<uuid>.json (FulfilledBook JSON without _links), media/<uuid>.epub|.pdf,
// thumbnails/<uuid>.png|.jpg|.gif, store/... Seed it by putting files there; what is PUT is written there.
// Run: java stubs/stopr/StoprServer.java [port (8765)] [folder (a new temporary folder)]
// In-process: StoprServer s = StoprServer.start(0, folder); s.getPort(); s.stop();
package stopr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoprServer {

	public static final int DEFAULT_PORT = 8765;

	private static final String BOOKS = "/books/fulfilled/";
	private static final String URN_UUID = "urn:uuid:";
	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private static final String[] MEDIA_TYPES = { "epub", "application/epub+zip", "pdf", "application/pdf" };
	private static final String[] IMAGE_TYPES = { "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif" };

	private final HttpServer m_server;
	private final ExecutorService m_executor;
	private final File m_folder;
	private final SecureRandom m_random = new SecureRandom();
	// request ID -> {user UUID, challenge}, waiting for their access-token call
	private final Map<String, String[]> m_pendingRequests = new ConcurrentHashMap<>();
	// issued token -> {user UUID, secret}
	private final Map<String, String[]> m_tokens = new ConcurrentHashMap<>();
	// one-off download key -> media file, handed out by the media redirect
	private final Map<String, File> m_downloads = new ConcurrentHashMap<>();
	private volatile boolean m_log;

	private StoprServer(int port, File folder) throws IOException {
		m_folder = folder;
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "StoprServer");
			t.setDaemon(true);
			return t;
		});
		m_server.setExecutor(m_executor);
		m_server.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port) keeping its data in folder. */
	public static StoprServer start(int port, File folder) throws IOException {
		StoprServer server = new StoprServer(port, folder);
		server.m_server.start();
		return server;
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
		m_executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("stopr").toFile();
		StoprServer server = start(port, folder);
		server.m_log = true;
		System.out.printf("SToPR stand-in on http://127.0.0.1:%d/ with data in %s%n", server.getPort(), folder.getAbsolutePath());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if (m_log) {
				System.out.println(method + " " + ex.getRequestURI());
			}
			if (path.startsWith("/store/") && "GET".equals(method)) {
				serveStoreFile(ex, path.substring("/store/".length()));
			} else if (path.startsWith("/files/") && "GET".equals(method)) {
				serveDownload(ex, path.substring("/files/".length()));
			} else if (path.equals("/auth/request_token/") && "POST".equals(method)) {
				requestToken(ex);
			} else if (path.equals("/auth/access_token/") && "POST".equals(method)) {
				accessToken(ex);
			} else {
				String user = authorizedUser(ex);
				if (user == null) {
					// Refused: no answer (see the top of this file).
					return;
				} else if (path.equals(BOOKS) && "GET".equals(method)) {
					listBooks(ex, user);
				} else if (path.startsWith(BOOKS)) {
					String[] parts = path.substring(BOOKS.length()).split("/");
					String uuid = parts[0];
					String sub = parts.length > 1 ? parts[1] : "";
					if (sub.isEmpty()) {
						book(ex, method, user, uuid);
					} else if (sub.equals("media")) {
						media(ex, method, user, uuid);
					} else if (sub.equals("thumbnail") && "GET".equals(method)) {
						thumbnail(ex, user, uuid);
					} else {
						sendError(ex, 404, "Not found: " + path);
					}
				} else {
					sendError(ex, 404, "Not found: " + path);
				}
			}
		} catch (RuntimeException e) {
			sendError(ex, 400, String.valueOf(e.getMessage()));
		} finally {
			ex.close();
		}
	}

	// ---- tokens

	private void requestToken(HttpExchange ex) throws IOException {
		Map<String, Object> body = readJsonObject(ex);
		String user = (String) body.get("user_uuid");
		if (user == null || user.isEmpty()) {
			sendError(ex, 400, "user_uuid is required.");
			return;
		}
		String requestID = randomHex(16);
		String challenge = Base64.getEncoder().encodeToString(randomBytes(32));
		m_pendingRequests.put(requestID, new String[] { user, challenge });
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("user_uuid", user);
		answer.put("request_id", requestID);
		answer.put("challenge", challenge);
		answer.put("modified", date(System.currentTimeMillis()));
		sendJson(ex, 200, answer);
	}

	private void accessToken(HttpExchange ex) throws IOException {
		Map<String, Object> body = readJsonObject(ex);
		String requestID = (String) body.get("request_id");
		String user = (String) body.get("user_uuid");
		String[] pending = requestID == null ? null : m_pendingRequests.get(requestID);
		if (pending == null || !bare(pending[0]).equals(bare(user))) {
			sendError(ex, 401, "No pending request token " + requestID + " for this user.");
			return;
		}
		String signature = binary(body.get("challenge_response"));
		String certificate = binary(body.get("user_certificate"));
		if (signature == null || certificate == null || !verify(pending[1], signature, certificate)) {
			sendError(ex, 401, "The challenge response does not verify against the user certificate.");
			return;
		}
		m_pendingRequests.remove(requestID);
		String token = randomHex(16);
		String secret = randomHex(16);
		m_tokens.put(token, new String[] { bare(user), secret });
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("user_uuid", user);
		answer.put("token", token);
		answer.put("secret", secret);
		answer.put("realm", "user");
		sendJson(ex, 200, answer);
	}

	private static boolean verify(String challenge, String signatureB64, String certificateB64) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(certificateB64)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(challenge.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.getDecoder().decode(signatureB64));
		} catch (Exception e) {
			return false;
		}
	}

	private String authorizedUser(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null) {
			return null;
		}
		Matcher m = OAUTH_TOKEN.matcher(header);
		if (!m.find()) {
			return null;
		}
		String[] issued = m_tokens.get(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
		return issued == null ? null : issued[0];
	}

	// ---- books

	private void listBooks(HttpExchange ex, String user) throws IOException {
		List<Object> books = new ArrayList<>();
		File[] files = new File(m_folder, "books").listFiles((d, n) -> n.endsWith(".json"));
		if (files != null) {
			for (File f : files) {
				Map<String, Object> book = readBook(f);
				if (user.equals(bare((String) book.get("user_uuid")))) {
					books.add(withLinks(book));
				}
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("fulfilled_books", books);
		sendJson(ex, 200, answer);
	}

	private void book(HttpExchange ex, String method, String user, String uuid) throws IOException {
		if ("GET".equals(method)) {
			Map<String, Object> book = findBook(user, uuid);
			if (book == null) {
				sendError(ex, 404, "No book " + uuid);
			} else {
				sendJson(ex, 200, withLinks(book));
			}
		} else if ("PUT".equals(method)) {
			Map<String, Object> book = readJsonObject(ex);
			book.remove("_links");
			book.put("uuid", uuid);
			book.put("user_uuid", user);
			book.put("modified", date(System.currentTimeMillis()));
			File dir = new File(m_folder, "books");
			dir.mkdirs();
			Files.write(new File(dir, uuid + ".json").toPath(), Json.write(book).getBytes(StandardCharsets.UTF_8));
			sendJson(ex, 200, withLinks(book));
		} else {
			sendError(ex, 405, method + " not allowed");
		}
	}

	private void media(HttpExchange ex, String method, String user, String uuid) throws IOException {
		if (findBook(user, uuid) == null) {
			sendError(ex, 404, "No book " + uuid);
			return;
		}
		File stored = findFile("media", uuid, MEDIA_TYPES);
		if ("HEAD".equals(method)) {
			ex.sendResponseHeaders(stored != null ? 200 : 404, -1);
		} else if ("PUT".equals(method)) {
			String ext = extensionOf(ex.getRequestHeaders().getFirst("Content-Type"), MEDIA_TYPES);
			if (ext == null) {
				sendError(ex, 415, "Media must be application/epub+zip or application/pdf.");
				return;
			}
			byte[] bytes = ex.getRequestBody().readAllBytes();
			if (stored != null) {
				stored.delete();
			}
			File dir = new File(m_folder, "media");
			dir.mkdirs();
			Files.write(new File(dir, uuid + "." + ext).toPath(), bytes);
			ex.getResponseHeaders().set("Location", hostUrl(ex) + BOOKS + uuid + "/media/");
			ex.sendResponseHeaders(303, -1);
		} else if ("GET".equals(method)) {
			if (stored == null) {
				sendError(ex, 404, "No media for " + uuid);
				return;
			}
			String key = randomHex(16);
			m_downloads.put(key, stored);
			ex.getResponseHeaders().set("Location", hostUrl(ex) + "/files/" + key + "/" + stored.getName());
			ex.sendResponseHeaders(303, -1);
		} else {
			sendError(ex, 405, method + " not allowed");
		}
	}

	private void thumbnail(HttpExchange ex, String user, String uuid) throws IOException {
		File image = findBook(user, uuid) == null ? null : findFile("thumbnails", uuid, IMAGE_TYPES);
		if (image == null) {
			sendError(ex, 404, "No thumbnail for " + uuid);
		} else {
			sendFile(ex, image, typeOf(image.getName(), IMAGE_TYPES));
		}
	}

	private void serveDownload(HttpExchange ex, String rest) throws IOException {
		int slash = rest.indexOf('/');
		File file = m_downloads.remove(slash < 0 ? rest : rest.substring(0, slash));
		if (file == null || !file.isFile()) {
			sendError(ex, 404, "Unknown download.");
		} else {
			sendFile(ex, file, typeOf(file.getName(), MEDIA_TYPES));
		}
	}

	private void serveStoreFile(HttpExchange ex, String rel) throws IOException {
		File root = new File(m_folder, "store").getCanonicalFile();
		File file = new File(root, rel).getCanonicalFile();
		if (file.isDirectory()) {
			file = new File(file, "index.html");
		}
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
			sendError(ex, 404, "Not found: /store/" + rel);
			return;
		}
		String name = file.getName().toLowerCase();
		String type = "text/plain";
		if (name.endsWith(".html")) {
			type = "text/html";
		} else if (name.endsWith(".epub")) {
			type = "application/epub+zip";
		} else if (name.endsWith(".pdf")) {
			type = "application/pdf";
		} else if (name.endsWith(".acsm")) {
			type = "application/vnd.adobe.adept+xml";
		}
		sendFile(ex, file, type);
	}

	/** The stored book uuid when it belongs to user, else null. */
	private Map<String, Object> findBook(String user, String uuid) throws IOException {
		File f = new File(new File(m_folder, "books"), uuid + ".json");
		if (uuid.isEmpty() || !f.isFile()) {
			return null;
		}
		Map<String, Object> book = readBook(f);
		return user.equals(bare((String) book.get("user_uuid"))) ? book : null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readBook(File f) throws IOException {
		return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	private static Map<String, Object> withLinks(Map<String, Object> book) {
		String self = BOOKS + book.get("uuid");
		Map<String, Object> links = new LinkedHashMap<>();
		links.put("self", href(self));
		links.put("thumbnail", href(self + "/thumbnail/"));
		links.put("media", href(self + "/media/"));
		Map<String, Object> result = new LinkedHashMap<>(book);
		result.put("_links", links);
		return result;
	}

	private static Map<String, Object> href(String path) {
		Map<String, Object> link = new LinkedHashMap<>();
		link.put("href", path);
		return link;
	}

	private File findFile(String dir, String uuid, String[] types) {
		for (int i = 0; i < types.length; i += 2) {
			File f = new File(new File(m_folder, dir), uuid + "." + types[i]);
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}

	// ---- helpers

	private static String extensionOf(String contentType, String[] types) {
		for (int i = 0; i < types.length; i += 2) {
			if (types[i + 1].equals(contentType)) {
				return types[i];
			}
		}
		return null;
	}

	private static String typeOf(String fileName, String[] types) {
		for (int i = 0; i < types.length; i += 2) {
			if (fileName.endsWith("." + types[i])) {
				return types[i + 1];
			}
		}
		return "application/octet-stream";
	}

	private static String hostUrl(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "127.0.0.1:" + ex.getLocalAddress().getPort();
		}
		return "http://" + host;
	}

	private static String bare(String uuid) {
		if (uuid == null) {
			return "";
		}
		return uuid.startsWith(URN_UUID) ? uuid.substring(URN_UUID.length()) : uuid;
	}

	private static String binary(Object value) {
		if (value instanceof Map) {
			Object data = ((Map<?, ?>) value).get("$binary");
			return data instanceof String ? (String) data : null;
		}
		return null;
	}

	private static Map<String, Object> date(long millis) {
		Map<String, Object> date = new LinkedHashMap<>();
		date.put("$date", millis);
		return date;
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		m_random.nextBytes(b);
		return b;
	}

	private String randomHex(int n) {
		StringBuilder sb = new StringBuilder();
		for (byte b : randomBytes(n)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readJsonObject(HttpExchange ex) throws IOException {
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object value = Json.parse(text);
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("Expected a JSON object.");
		}
		return (Map<String, Object>) value;
	}

	private static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
		send(ex, status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	private static void sendError(HttpExchange ex, int status, String message) throws IOException {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("error", message);
		sendJson(ex, status, error);
	}

	private static void sendFile(HttpExchange ex, File file, String type) throws IOException {
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A small JSON reader/writer (objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double). */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json p = new Json(text);
			Object v = p.value();
			p.ws();
			if (p.i != p.s.length()) {
				throw new IllegalArgumentException("Trailing text in JSON at " + p.i);
			}
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			ws();
			if (i >= s.length()) {
				throw new IllegalArgumentException("Unexpected end of JSON");
			}
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					ws();
					String k = string();
					ws();
					expect(':');
					m.put(k, value());
					ws();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect('}');
						return m;
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					ws();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect(']');
						return l;
					}
				}
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String num = s.substring(start, i);
			if (num.isEmpty()) {
				throw new IllegalArgumentException("Bad JSON at " + start);
			}
			if (num.contains(".") || num.contains("e") || num.contains("E")) {
				return Double.parseDouble(num);
			}
			return Long.parseLong(num);
		}

		private void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("Expected '" + c + "' in JSON at " + i);
			}
			i++;
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return sb.toString();
				}
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: sb.append(e);
					}
				} else {
					sb.append(c);
				}
			}
		}

		static String write(Object v) {
			StringBuilder sb = new StringBuilder();
			write(sb, v);
			return sb.toString();
		}

		private static void write(StringBuilder sb, Object v) {
			if (v instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					writeString(sb, String.valueOf(e.getKey()));
					sb.append(':');
					write(sb, e.getValue());
				}
				sb.append('}');
			} else if (v instanceof List) {
				sb.append('[');
				boolean first = true;
				for (Object o : (List<?>) v) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					write(sb, o);
				}
				sb.append(']');
			} else if (v instanceof String) {
				writeString(sb, (String) v);
			} else {
				sb.append(v);
			}
		}

		private static void writeString(StringBuilder sb, String str) {
			sb.append('"');
			for (char c : str.toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
