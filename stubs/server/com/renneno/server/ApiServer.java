/*
 * Stand-in for the app's own API server (api.example, api-ms.interview-app.example), which can't be
 * had here. It runs in-process on 127.0.0.1; the JVM's http.proxyHost/http.proxyPort send the app's
 * requests to it. Its state is stubs/server/api.json; its files are in stubs/server/static.
 */
package com.renneno.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	private static final File DIR = new File("stubs/server");

	/** The guide and the newest version, as read from api.json; a test may change it. */
	public final JSONObject state;
	/** The uids that signed in, in order. */
	public final List<String> signIns = new ArrayList<String>();
	private final HttpServer server;

	public ApiServer() throws IOException, JSONException {
		state = new JSONObject(new String(Files.readAllBytes(new File(DIR, "api.json").toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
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
		if (path.startsWith("/static/")) {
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
