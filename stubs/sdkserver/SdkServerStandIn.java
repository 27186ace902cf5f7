// Stands in for the SDK's own servers (startup settings, reporting, newsletter, purchase
// verification, the time server): one small local HTTP server.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Answers the startup-settings request (a path containing "startup") with the JSON given; GET or
 * HEAD of a file under the files folder with that file ("Range: bytes=N-" gives 206); the bare
 * root "/" (the time server) with an empty 200; any POST with 200 "{}", except a path containing
 * "verif", which is always refused. Everything else is 404. Every answer has a Date header.
 * Proxy-form requests ("GET http://host/path") are answered the same way, by their path.
 */
public class SdkServerStandIn {

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final File mFilesDir;
	private final List<String> mReceived = new ArrayList<String>();
	private volatile String mStartupSettings = "{}";

	private SdkServerStandIn(HttpServer server, ExecutorService executor, File filesDir) {
		mServer = server;
		mExecutor = executor;
		mFilesDir = filesDir;
	}

	public static SdkServerStandIn start(int port, File filesDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "sdkserver");
				t.setDaemon(true);
				return t;
			}
		});
		final SdkServerStandIn standIn = new SdkServerStandIn(server, executor, filesDir);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					standIn.answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.setExecutor(executor);
		server.start();
		return standIn;
	}

	public void setStartupSettings(String json) {
		mStartupSettings = json;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public List<String> received() {
		synchronized (mReceived) {
			return new ArrayList<String>(mReceived);
		}
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		URI uri = exchange.getRequestURI();
		String path = uri.getPath() == null ? "/" : uri.getPath();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String target = uri.isAbsolute() ? uri.toString() : uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		String line = (method + " " + target + " " + body).trim();
		synchronized (mReceived) {
			mReceived.add(line);
		}
		System.out.println("[sdkserver] " + line);

		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Date", dateFormat.format(new Date()));

		boolean head = method.equals("HEAD");
		if (method.equals("POST")) {
			send(exchange, 200, path.contains("verif") ? "{\"status\":\"refused\"}" : "{}", false);
		} else if (!method.equals("GET") && !head) {
			send(exchange, 404, "", head);
		} else if (path.contains("startup")) {
			send(exchange, 200, mStartupSettings, head);
		} else if (path.equals("/")) {
			send(exchange, 200, "", head);
		} else {
			File file = new File(mFilesDir, path.substring(1));
			if (mFilesDir != null && file.isFile() && file.getCanonicalPath().startsWith(mFilesDir.getCanonicalPath() + File.separator)) {
				sendFile(exchange, file, head);
			} else {
				send(exchange, 404, "", head);
			}
		}
	}

	private void sendFile(HttpExchange exchange, File file, boolean head) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		int code = 200;
		int from = 0;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= data.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(exchange, 416, "", head);
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		byte[] part = new byte[data.length - from];
		System.arraycopy(data, from, part, 0, part.length);
		send(exchange, code, part, head);
	}

	private static void send(HttpExchange exchange, int code, String text, boolean head) throws IOException {
		if (text.startsWith("{")) {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		send(exchange, code, text.getBytes(StandardCharsets.UTF_8), head);
	}

	private static void send(HttpExchange exchange, int code, byte[] data, boolean head) throws IOException {
		if (head) {
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Arguments: port, startup settings JSON file, files folder. Runs until killed.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		SdkServerStandIn standIn = start(port, args.length > 2 ? new File(args[2]) : null);
		if (args.length > 1) {
			standIn.setStartupSettings(new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8));
		}
		System.out.println("[sdkserver] listening at " + standIn.baseUrl());
		Thread.currentThread().join();
	}
}
