// Stand-in for the game's servers (billing.example, shop.example, shop.publisher.example,
// app-server.example, www.publisher.example), which are not on this machine: HTTP on 80 and HTTPS on
// 443 of 127.0.0.1 (key in stubs/server.jks; stubs/hosts points the names here). It keeps the uids
// it issued and the items registered for them; getitemlist.txt and www/ beside it are its data.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer implements HttpHandler {
	static final Path ROOT = Paths.get("stubs/server");
	/** uid -> items registered for it */
	final Map<String, List<String>> users = new HashMap<String, List<String>>();

	public static void main(String[] args) throws Exception {
		start();
	}

	/** Starts the server; does nothing when it already runs. */
	public static synchronized void start() throws Exception {
		GameServer handler = new GameServer();
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		char[] pass = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream("stubs/server.jks")) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", handler);
		https.createContext("/", handler);
		http.start();
		https.start();
	}

	static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<String, String>();
		if (form == null || form.isEmpty()) return map;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
				eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		List<String> items = this.users.get(q.get("u_id"));
		int status = 200;
		String body;
		if (path.equals("/app/item/getuuid.php")) {
			body = UUID.randomUUID().toString().replace("-", "");
			this.users.put(body, new ArrayList<String>());
		} else if (path.equals("/app/item/paymentcheck.php")) {
			body = items == null ? "ERROR:UNKNOWN_USER" : "0:DATAOK1" + (items.isEmpty() ? "" : "," + String.join(",", items));
		} else if (path.equals("/app/item/paymentreg.php")) {
			if (items == null || q.get("item_code") == null) {
				body = "ERROR:UNKNOWN_USER";
			} else {
				for (String item : q.get("item_code").split(",")) items.add(item);
				body = "OK";
			}
		} else if (path.equals("/app/item/getitemlist.php")) {
			body = Files.readString(ROOT.resolve("getitemlist.txt"));
		} else if (path.equals("/ad/get_ver.php")) {
			// the notice page for the language la, if there is one
			String page = "notice_" + q.get("la") + ".html";
			body = Files.isRegularFile(ROOT.resolve("www/ad/" + page)) ? page : "";
		} else {
			Path file = ROOT.resolve("www" + path).normalize();
			if (file.startsWith(ROOT.resolve("www")) && Files.isRegularFile(file)) {
				body = Files.readString(file);
			} else {
				status = 404;
				body = "Not Found";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
