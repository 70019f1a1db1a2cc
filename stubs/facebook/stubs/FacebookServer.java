// Stand-in for Facebook's servers (a sign-in service, not rebuilt): a small HTTPS server on this machine that answers
// the Graph calls of the app and of the Facebook SDK's pickers, and the sign-in page. Its user, friends and places come
// from graph.json beside it; what is posted is kept in `posts`. A request with a token that it did not issue gets
// Graph's OAuth error. A run points com.facebook.Settings.setFacebookDomain at it (start() does), maps the names to
// this machine (-Djdk.net.hosts.file=stubs/facebook/hosts) and trusts its certificate (start() does). It listens on
// port 443 of the loopback address, so it runs as root, as CI does.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class FacebookServer {

	static final char[] PASSWORD = "stand-in".toCharArray();
	static FacebookServer running;

	HttpsServer server;
	SSLContext tls;
	JSONObject graph;
	Map<String, Set<String>> tokens = new HashMap<String, Set<String>>();
	Set<String> granted = new LinkedHashSet<String>();
	int nextId = 300000;
	// What was posted: each with "path" and its parameters; an uploaded picture as its "file" size and "width"
	public final List<JSONObject> posts = new ArrayList<JSONObject>();

	// One server for the whole run, its state new at each start
	public static FacebookServer start() throws Exception {
		if (running == null) {
			running = new FacebookServer();
			String keyStore = File.createTempFile("facebook", ".p12").getPath();
			new File(keyStore).delete();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "facebook", "-dname",
					"CN=graph.facebook.test", "-ext", "SAN=dns:graph.facebook.test,dns:m.facebook.test,dns:graph.facebook.com", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", keyStore, "-storepass", new String(PASSWORD)).inheritIO().start().waitFor();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new FileInputStream(keyStore), PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASSWORD);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keys);
			running.tls = SSLContext.getInstance("TLS");
			running.tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			// HTTPS's own port: the SDK's sign-in dialog takes no port in its address
			running.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			running.server.setHttpsConfigurator(new HttpsConfigurator(running.tls));
			running.server.createContext("/", running::handle);
			// a batch that the SDK abandons half-sent holds only its own thread
			running.server.setExecutor(Executors.newCachedThreadPool());
			running.server.start();
			// the phone's own HTTPS stack, which the SDK is written for, in place of Java's
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new com.android.okhttp.HttpsHandler() : null);
			HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
		}
		running.graph = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/facebook/graph.json")), StandardCharsets.UTF_8));
		running.tokens.clear();
		running.granted.clear();
		running.posts.clear();
		HttpsURLConnection.setDefaultSSLSocketFactory(running.tls.getSocketFactory());
		Settings.setFacebookDomain("facebook.test");
		return running;
	}

	// A token as the sign-in page issues it, for the user with these permissions
	public String issue(String scope) {
		for (String permission : scope.split(","))
			if (permission.length() > 0)
				granted.add(permission);
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, new LinkedHashSet<String>(granted));
		return token;
	}

	// Facebook no longer knows the tokens it issued, as when they expire or the user removes the app
	public void forget() {
		tokens.clear();
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			byte[] body = readAll(exchange.getRequestBody());
			// the SDK marks even a GET without a body as gzip
			if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
				body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				multipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
			else if (body.length > 0)
				params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
			String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "");
			if (path.equals("/dialog/oauth")) {
				String token = issue(params.getOrDefault("scope", ""));
				exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "#access_token=" + token
						+ "&expires_in=3600&granted_scopes=" + String.join(",", granted) + "&denied_scopes=");
				exchange.sendResponseHeaders(302, -1);
			} else if (path.endsWith("/picture")) {
				// a placeholder picture: one solid square
				BufferedImage picture = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
				Graphics square = picture.getGraphics();
				square.setColor(new Color(0x99CC00));
				square.fillRect(0, 0, 50, 50);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(picture, "png", png);
				reply(exchange, 200, "image/png", png.toByteArray());
			} else {
				Object[] answer = params.containsKey("batch") ? batch(new JSONArray(params.get("batch")), params, files)
						: answer(exchange.getRequestMethod(), path, params, files);
				reply(exchange, (Integer) answer[0], "text/javascript", answer[1].toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	// One Graph call: {status, JSON}
	Object[] answer(String method, String path, Map<String, String> params, Map<String, byte[]> files) throws JSONException {
		if (!tokens.containsKey(params.get("access_token")))
			return error(400, "Invalid OAuth access token.", 190);
		JSONObject me = graph.getJSONObject("me");
		path = path.replaceFirst("^/", "");
		if (method.equals("GET") && path.equals("me"))
			return new Object[] { 200, me };
		if (method.equals("GET") && path.equals("me/permissions")) {
			JSONArray data = new JSONArray();
			for (String permission : granted)
				data.put(new JSONObject().put("permission", permission).put("status", "granted"));
			return new Object[] { 200, new JSONObject().put("data", data) };
		}
		if (method.equals("GET") && path.equals("me/friends"))
			return new Object[] { 200, new JSONObject().put("data", graph.getJSONArray("friends")) };
		if (method.equals("GET") && path.equals("search") && "place".equals(params.get("type")))
			return new Object[] { 200, new JSONObject().put("data", places(params)) };
		if (method.equals("POST") && !tokens.get(params.get("access_token")).contains("publish_actions"))
			return error(403, "(#200) The user hasn't authorized the application to perform this action", 200);
		if (method.equals("POST") && path.startsWith("me/")) {
			if (path.startsWith("me/portalandroidapp:") || path.startsWith("me/objects/") || path.equals("me/feed")
					|| (path.equals("me/staging_resources") && !files.isEmpty())) {
				if (path.equals("me/feed") && !params.containsKey("message") && !params.containsKey("link") && !params.containsKey("place"))
					return error(400, "(#100) Missing message or attachment", 100);
				JSONObject post = new JSONObject(params).put("path", path);
				post.remove("access_token");
				if (!files.isEmpty()) {
					byte[] file = files.values().iterator().next();
					post.put("file", file.length).put("width", width(file));
				}
				posts.add(post);
				String id = String.valueOf(nextId++);
				JSONObject result = new JSONObject().put("id", path.equals("me/feed") ? me.getString("id") + "_" + id : id);
				if (path.equals("me/staging_resources"))
					result = new JSONObject().put("uri", "fbstaging://graph.facebook.com/staging_resources/MDEx" + id);
				return new Object[] { 200, result };
			}
		}
		return error(404, "Unknown path components: /" + path, 2500);
	}

	// The width of an uploaded picture, or -1 where it is none
	static int width(byte[] picture) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
			return (image == null) ? -1 : image.getWidth();
		} catch (IOException e) {
			return -1;
		}
	}

	static Object[] error(int status, String message, int code) throws JSONException {
		return new Object[] { status, new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code)) };
	}

	// The places by name (q) within distance metres of center
	JSONArray places(Map<String, String> params) throws JSONException {
		JSONArray found = new JSONArray();
		JSONArray places = graph.getJSONArray("places");
		String[] center = params.getOrDefault("center", "0,0").split(",");
		double distance = Double.parseDouble(params.getOrDefault("distance", "1000"));
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			JSONObject at = place.getJSONObject("location");
			double dLat = Math.toRadians(at.getDouble("latitude") - Double.parseDouble(center[0]));
			double dLon = Math.toRadians(at.getDouble("longitude") - Double.parseDouble(center[1]));
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(Double.parseDouble(center[0])))
					* Math.cos(Math.toRadians(at.getDouble("latitude"))) * Math.pow(Math.sin(dLon / 2), 2);
			double metres = 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			String q = params.getOrDefault("q", "").toLowerCase();
			if (metres <= distance && place.getString("name").toLowerCase().contains(q))
				found.put(place);
		}
		return found;
	}

	// A batch: each entry answered in turn, its {result=name:$.field} references resolved from the named results before it
	Object[] batch(JSONArray entries, Map<String, String> outer, Map<String, byte[]> files) throws JSONException {
		Map<String, JSONObject> results = new HashMap<String, JSONObject>();
		JSONArray answers = new JSONArray();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			String url = resolve(entry.getString("relative_url"), results);
			String body = resolve(entry.optString("body"), results);
			Object[] answer;
			// one that refers to the result of a request that failed fails too
			if (url == null || body == null)
				answer = error(400, "(#100) A request that this one depends on failed", 100);
			else {
				Map<String, String> params = parse(url.contains("?") ? url.substring(url.indexOf('?') + 1) : null);
				params.putAll(parse(body));
				if (!params.containsKey("access_token") && outer.containsKey("access_token"))
					params.put("access_token", outer.get("access_token"));
				Map<String, byte[]> attached = new HashMap<String, byte[]>();
				for (String name : entry.optString("attached_files").split(","))
					if (files.containsKey(name))
						attached.put(name, files.get(name));
				String path = url.replaceFirst("\\?.*", "").replaceFirst("^/?v\\d+\\.\\d+", "");
				answer = answer(entry.optString("method", "GET"), path, params, attached);
			}
			if (entry.has("name"))
				results.put(entry.getString("name"), (JSONObject) answer[1]);
			answers.put(new JSONObject().put("code", answer[0]).put("headers", new JSONArray()).put("body", answer[1].toString()));
		}
		return new Object[] { 200, answers };
	}

	static String resolve(String text, Map<String, JSONObject> results) throws JSONException {
		Matcher reference = Pattern.compile("\\{result=([^:]+):\\$\\.([^}]+)\\}").matcher(decode(text));
		StringBuffer resolved = new StringBuffer();
		while (reference.find()) {
			JSONObject result = results.get(reference.group(1));
			if (result == null || !result.has(reference.group(2)))
				return null;
			String value = result.optString(reference.group(2));
			reference.appendReplacement(resolved, Matcher.quoteReplacement(value.replace("%", "%25").replace("&", "%26")));
		}
		reference.appendTail(resolved);
		return resolved.toString();
	}

	static String decode(String text) {
		// references may come URL-encoded in a body
		return text.replace("%7B", "{").replace("%7b", "{").replace("%7D", "}").replace("%7d", "}").replace("%3D", "=").replace("%3d", "=")
				.replace("%3A", ":").replace("%3a", ":").replace("%24", "$");
	}

	static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find())
				continue;
			String value = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
			if (part.substring(0, split).contains("filename="))
				files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
			else
				params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	// The sign-in page's part, as the SDK's login dialog would do it: the dialog loads the service's page, which
	// answers with a token that it issued; the result goes back to the screen that asked for the sign-in.
	public void completeLogin(Activity requester) throws Exception {
		Intent login = shadowOf(requester).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login);
		// started for a result, as the system records it
		shadowOf(controller.get()).setCallingPackage(requester.getPackageName());
		controller.setup();
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.getWindow() != null && findWebView(dialog.getWindow().getDecorView()) != null)
				page = findWebView(dialog.getWindow().getDecorView());
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(requester).receiveResult(login, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WebView findWebView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (findWebView(((ViewGroup) view).getChildAt(i)) != null)
					return findWebView(((ViewGroup) view).getChildAt(i));
		return null;
	}
}
