/*
 * Stand-in for the app's own API server (api.example, api-ms.interview-app.example), which can't be
 * had here. It runs in-process on 127.0.0.1; the JVM's http.proxyHost/http.proxyPort send the app's
 * requests to it, and https.proxyHost/https.proxyPort its CONNECTs, which it tunnels to its TLS side.
 * api-ms.interview-app.example, the update API, answers only over TLS, with a certificate made by
 * keytool at start that the context tls trusts. Its state is stubs/server/api.json; its files are in
 * stubs/server/static.
 */
package com.renneno.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	private static final File DIR = new File("stubs/server");
	private static final String SECURE_HOST = "api-ms.interview-app.example";
	private static final char[] PASSWORD = "stand-in".toCharArray();

	/** The guide and the newest version, as read from api.json; a test may change it. */
	public final JSONObject state;
	/** The uids that signed in, in order. */
	public final List<String> signIns = new ArrayList<String>();
	/** Serves this server's certificate and trusts it, as a phone trusts the real server's. */
	public final SSLContext tls;
	private final HttpServer server;
	private final HttpsServer secure;
	private final ServerSocket tunnel;

	public ApiServer() throws Exception {
		state = new JSONObject(new String(Files.readAllBytes(new File(DIR, "api.json").toPath()), StandardCharsets.UTF_8));
		tls = tls();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", this::handle);
		secure.start();
		tunnel = new ServerSocket(0, 50, secure.getAddress().getAddress());
		Thread accept = new Thread(this::accept, "ApiServer tunnel");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public int tunnelPort() {
		return tunnel.getLocalPort();
	}

	private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
		File file = new File(System.getProperty("java.io.tmpdir"), "api-server-" + System.nanoTime() + ".p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keyalg", "EC", "-alias", SECURE_HOST, "-dname", "CN=" + SECURE_HOST,
				"-ext", "san=dns:" + SECURE_HOST, "-validity", "2", "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keys.load(in, PASSWORD);
		} finally {
			file.delete();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	private void accept() {
		while (true) {
			try {
				Socket client = tunnel.accept();
				new Thread(() -> connect(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	// 代理的CONNECT: 只给SECURE_HOST:443开隧道, 接到TLS那边
	private void connect(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				int c = in.read();
				if (c < 0) {
					client.close();
					return;
				}
				head.append((char) c);
			}
			OutputStream out = client.getOutputStream();
			if (!head.toString().startsWith("CONNECT " + SECURE_HOST + ":443 ")) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				client.close();
				return;
			}
			Socket server = new Socket(secure.getAddress().getAddress(), secure.getAddress().getPort());
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			new Thread(() -> pipe(server, client)).start();
			pipe(client, server);
		} catch (IOException e) {
			close(client);
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// 另一边关了
		} finally {
			close(from);
			close(to);
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// 已经关了
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		byte[] body;
		if (!(exchange instanceof HttpsExchange) && SECURE_HOST.equals(exchange.getRequestURI().getHost())) {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
			return;
		} else if (path.startsWith("/static/")) {
			File file = new File(DIR, path);
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = Files.readAllBytes(file.toPath());
		} else {
			try {
				JSONObject json = path.equals("/index/entry") ? entry(query)
						: path.equals("/index/version") ? version(query) : signIn(query);
				body = json.toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private boolean newerVersion(Map<String, String> query) throws JSONException {
		return Integer.parseInt(query.get("version_num")) < state.getInt("version_num");
	}

	// 引导页和版本: 引导版本不同即有新引导, 版本号小于最新即有跟新
	private JSONObject entry(Map<String, String> query) throws JSONException {
		JSONObject ad = new JSONObject();
		boolean newGuide = !state.getString("guide_version").equals(query.get("guide_version"));
		ad.put("is_update", String.valueOf(newGuide));
		if (newGuide) {
			ad.put("guide_version", state.getString("guide_version"));
			ad.put("guide_ctime", state.getString("guide_ctime"));
			ad.put("data", state.getJSONArray("guide"));
		}
		JSONObject version = new JSONObject();
		boolean newer = newerVersion(query);
		version.put("is_update", String.valueOf(newer));
		if (newer) {
			version.put("data", new JSONObject().put("apk_url", state.getString("apk_url"))
					.put("update_type", state.getString("update_type")).put("tips", state.getString("tips")));
		}
		return new JSONObject().put("success", "true")
				.put("data", new JSONObject().put("ad", ad).put("version", version));
	}

	private JSONObject version(Map<String, String> query) throws JSONException {
		boolean newer = newerVersion(query);
		JSONObject json = new JSONObject().put("success", "true").put("is_update", String.valueOf(newer));
		if (newer) {
			return json.put("data", new JSONObject().put("apk_url", state.getString("apk_url"))
					.put("tips", state.getString("tips")));
		}
		return json.put("info", "已经是最新版本");
	}

	private JSONObject signIn(Map<String, String> query) throws JSONException {
		String uid = query.get("uid");
		if (uid == null) {
			return new JSONObject().put("success", "false").put("info", "请先登录");
		}
		synchronized (signIns) {
			signIns.add(uid);
		}
		return new JSONObject().put("success", "true").put("info", "签到成功");
	}
}
