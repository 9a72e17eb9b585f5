// Stand-in of the app's server (Globals.interfaceURL()) for local runs and tests, not part of the app: a small working
// replacement on a loopback port that speaks the app's protocol and keeps real state in memory (ServerState).
package server;

import android.util.Base64;

import aes.AES;

import com.alsator.p865.globals.Globals;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's server on 127.0.0.1. Each request is one HTTP POST, multipart/form-data with boundary "*****": the field
 * "Request" holds Base64 of AES/CBC/PKCS5 (zero IV, key Globals.interfaceAESKey()) over the JSON of the message, with
 * an optional file part "uploadedfile". The reply is HTTP 200 with a message encoded the same way, or the raw bytes
 * for RequestResource and RequestProjectPackage with IsFileRequest (404 when there is no such file).
 *
 * <pre>
 * InterfaceServer server = InterfaceServer.start();          // any free port, seed.json, assets src/main/assets
 * System.setProperty(Globals.InterfaceURLProperty, server.url());
 * ...
 * server.stop();
 * </pre>
 */
public final class InterfaceServer {

	/** The seed data on the class path (stubs/server/resources is a test resource root). */
	public static final String SeedResource = "/server/seed.json";

	private static final Pattern Boundary = Pattern.compile("(?i)boundary=(\"[^\"]*\"|[^;\\s]+)");
	private static final Pattern PartName = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern PartFileName = Pattern.compile("(?i)(?:^|[;\\s])filename=\"([^\"]*)\"");

	private final HttpServer _http;
	private final ExecutorService _executor;
	private final ServerState _state;
	private final String _key = Globals.interfaceAESKey();
	private final Gson _gson = new GsonBuilder().disableHtmlEscaping().create();

	private InterfaceServer(HttpServer http, ExecutorService executor, ServerState state) {
		_http = http;
		_executor = executor;
		_state = state;
	}

	/** Starts on any free loopback port with the seed from the class path and the assets in src/main/assets. */
	public static InterfaceServer start() throws IOException {
		return start(0, null);
	}

	/**
	 * Starts on the port (0 = any free one) with the seed from the class path and the assets folder (null =
	 * src/main/assets under the working folder).
	 */
	public static InterfaceServer start(int port, Path assets) throws IOException {
		if (assets == null)
			assets = Paths.get("src/main/assets").toAbsolutePath();
		ServerState state = new ServerState(readSeed(), assets);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
			Thread thread = new Thread(runnable, "InterfaceServer");
			thread.setDaemon(true);
			return thread;
		});
		InterfaceServer server = new InterfaceServer(http, executor, state);
		http.createContext("/", server::exchange);
		http.setExecutor(executor);
		http.start();
		return server;
	}

	/** The URL to set as Globals.InterfaceURLProperty. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/interface";
	}

	public int port() {
		return _http.getAddress().getPort();
	}

	public void stop() {
		_http.stop(0);
		_executor.shutdownNow();
	}

	/** The server's data, to look at or change from a test (users, messages, actions, package, ...). */
	public ServerState state() {
		return _state;
	}

	/** Publishes a new content package (see ServerState.publishPackage); returns its Timestamp. */
	public int publishPackage() {
		return _state.publishPackage();
	}

	/** A message from another user (see ServerState.postMessage); returns its Identifier. */
	public String postMessage(int senderId, String receiver, String text) {
		return _state.postMessage(senderId, receiver, text);
	}

	/** Runs the server until the process ends: args [port [assets folder]]. */
	public static void main(String[] args) throws Exception {
		InterfaceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Paths.get(args[1]).toAbsolutePath() : null);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("InterfaceServer: " + server.url() + " (assets " + server.state().assets() + ")");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------------------------------------------------------

	private void exchange(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, ServerState.Upload> parts = parts(body, exchange.getRequestHeaders().getFirst("Content-Type"));
			ServerState.Upload field = parts.get("Request");
			Map<String, Object> request = field == null ? null
					: decode(new String(field.bytes, StandardCharsets.US_ASCII).trim());
			if (request == null) {
				send(exchange, 400, "text/plain", "no readable field Request".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			ServerState.Reply reply = _state.handle(request, parts.get("uploadedfile"));
			if (reply.message != null)
				send(exchange, 200, "text/plain; charset=US-ASCII", encode(reply.message).getBytes(StandardCharsets.US_ASCII));
			else if (reply.file != null)
				send(exchange, 200, "application/octet-stream", reply.file);
			else
				send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Base64 → AES → JSON object (UTF-8), or null when any step fails. */
	@SuppressWarnings("unchecked")
	Map<String, Object> decode(String text) {
		try {
			byte[] clear = AES.decrypt(Base64.decode(text, Base64.NO_WRAP), _key);
			if (clear == null)
				return null;
			Object json = _gson.fromJson(new String(clear, StandardCharsets.UTF_8), Object.class);
			return json instanceof Map ? (Map<String, Object>) json : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** JSON (UTF-8) → AES → Base64 without line breaks, as the app reads it. */
	String encode(Map<String, Object> message) {
		byte[] encrypted = AES.encrypt(_gson.toJson(message).getBytes(StandardCharsets.UTF_8), _key);
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/**
	 * The parts of a multipart/form-data body by field name. The app's boundary "*****" is no RFC 2046 boundary
	 * character, so the body is split on the bytes "--" + boundary as they are.
	 */
	static Map<String, ServerState.Upload> parts(byte[] body, String contentType) {
		Map<String, ServerState.Upload> parts = new HashMap<>();
		Matcher boundary = contentType == null ? null : Boundary.matcher(contentType);
		if (boundary == null || !boundary.find())
			return parts;
		String value = boundary.group(1).replace("\"", "");
		byte[] first = ("--" + value).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + value).getBytes(StandardCharsets.ISO_8859_1);
		int position = indexOf(body, first, 0);
		while (position >= 0) {
			int start = position + first.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break; // closing delimiter
			if (start < body.length && body[start] == '\r')
				start++;
			if (start < body.length && body[start] == '\n')
				start++;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int dataStart = headersEnd + 4;
			int dataEnd = indexOf(body, next, dataStart);
			if (dataEnd < 0)
				break;
			Matcher name = PartName.matcher(headers), fileName = PartFileName.matcher(headers);
			if (name.find())
				parts.put(name.group(1), new ServerState.Upload(fileName.find() ? fileName.group(1) : null,
						Arrays.copyOfRange(body, dataStart, dataEnd)));
			position = dataEnd + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String readSeed() throws IOException {
		InputStream in = InterfaceServer.class.getResourceAsStream(SeedResource);
		if (in == null) {
			Path file = Paths.get("stubs/server/resources" + SeedResource);
			if (Files.isRegularFile(file))
				return Files.readString(file, StandardCharsets.UTF_8);
			throw new IOException("seed " + SeedResource + " is neither on the class path nor in stubs/server/resources");
		}
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
