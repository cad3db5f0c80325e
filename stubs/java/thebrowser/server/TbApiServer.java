// Stand-in for The Browser's API server, which can't be had here: a small HTTP server on loopback that
// answers the app's TbApi from a JSON data file (sections, items, pages and users), and keeps the users,
// their subscriptions and their bookmarks in memory. Run: TbApiServer PORT DATA_FILE
package thebrowser.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class TbApiServer {
	public static final int PAGE_SIZE = 10;
	public static final int SUBSCRIBED = 2;
	public static final int UNSUBSCRIBED = 0;

	protected static class User {
		String username;
		String password;
		String email;
		boolean blocked;
		int uid;
		String token;
		long subscribedUntil;
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
	}

	protected static class Bookmark {
		int id;
		String url;
		String title;
		String content;
		String hash;
		long timestamp;
		int changed;
		boolean deleted;
	}

	protected final JSONObject data;
	protected final HttpServer server;
	protected final Map<String, User> users = new HashMap<String, User>();
	protected int lastUid;
	protected int lastBookmarkId;
	protected int clock;

	public TbApiServer(int port, String json) throws Exception {
		data = (JSONObject)JSONValue.parse(json);
		for (Object node : list(data.get("users"))) {
			Map<?, ?> map = (Map<?, ?>)node;
			User user = addUser(str(map.get("username")), str(map.get("password")), str(map.get("email")));
			user.blocked = Boolean.TRUE.equals(map.get("blocked"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws Exception {
		TbApiServer server = new TbApiServer(Integer.parseInt(args[0]), new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		System.out.println("The Browser's API stand-in answers at http://127.0.0.1:" + server.getPort() + "/api/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	protected static List<Object> list(Object value) {
		return (value instanceof List) ? (List<Object>)value : new ArrayList<Object>();
	}

	protected static String str(Object value) {
		return (value == null) ? "" : String.valueOf(value).trim();
	}

	protected static int num(Object value) {
		try {
			return (value instanceof Number) ? ((Number)value).intValue() : Integer.parseInt(str(value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected synchronized User addUser(String username, String password, String email) {
		User user = new User();
		user.username = username;
		user.password = password;
		user.email = email;
		user.uid = ++lastUid;
		user.token = "t" + user.uid + "x" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		users.put(username, user);
		return user;
	}

	protected static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	protected static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = is.read(buffer)) > 0; ) {
			bos.write(buffer, 0, n);
		}
		return bos.toByteArray();
	}

	protected void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parseQuery(body));
			}

			Object pages = data.get("pages");
			if (pages instanceof Map && ((Map<?, ?>)pages).containsKey(path)) {
				respond(exchange, 200, "text/html; charset=UTF-8", str(((Map<?, ?>)pages).get(path)));
			} else if (path.startsWith("/api/")) {
				Object response = answer(path.substring(5), params, body);
				if (response instanceof Integer) {
					respond(exchange, (Integer)response, "text/plain", "");
				} else if (response instanceof String) {
					respond(exchange, 200, "text/html; charset=UTF-8", (String)response);
				} else {
					respond(exchange, 200, "application/json; charset=UTF-8", ((JSONObject)response).toJSONString());
				}
			} else {
				respond(exchange, 404, "text/plain", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				respond(exchange, 500, "text/plain", String.valueOf(e));
			} catch (Exception ignored) {
			}
		}
	}

	protected static void respond(HttpExchange exchange, int code, String contentType, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length != 0) {
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}

	/**
	 * Answers a JSONObject, a String of HTML, or an Integer HTTP status for failure
	 */
	protected synchronized Object answer(String method, Map<String, String> params, String body) {
		Matcher sectionItems = Pattern.compile("^sections/(-?\\d+)/items$").matcher(method);
		if (method.equals("sections")) {
			JSONObject result = new JSONObject();
			result.put("sections", list(data.get("sections")));
			return result;
		} else if (sectionItems.matches()) {
			return items(sectionItems.group(1), params);
		} else if (method.equals("botm") || method.equals("interviews") || method.equals("videos") || method.equals("quotations")) {
			return items(method, params);
		} else if (method.equals("login")) {
			return login(params.get("username"), params.get("password"));
		} else if (method.equals("register")) {
			return register(str(params.get("username")), str(params.get("password")), str(params.get("email")));
		} else if (method.equals("parse")) {
			return parse(params.get("url"));
		}

		User user = null;
		for (User candidate : users.values()) {
			if (candidate.token.equals(params.get("token"))) {
				user = candidate;
			}
		}
		if (user == null) {
			return 401;
		} else if (method.equals("user")) {
			return status(200, user);
		} else if (method.equals("subscription")) {
			if (num(params.get("uid")) != user.uid || num(params.get("seconds")) <= 0) {
				return status(400, null);
			}
			user.subscribedUntil = Math.max(user.subscribedUntil, num(params.get("timestamp"))) + num(params.get("seconds"));
			return status(200, null);
		} else if (method.equals("bookmarks")) {
			return bookmarks(user, body.length() == 0 ? null : (JSONObject)JSONValue.parse(body), num(params.get("since")));
		}
		return 404;
	}

	/**
	 * The list's items newest first: those newer than since when it is given, else page N of PAGE_SIZE
	 */
	protected JSONObject items(String name, Map<String, String> params) {
		List<Object> all = new ArrayList<Object>(list(((Map<?, ?>)data.get("items")).get(name)));
		all.sort((a, b) -> num(((Map<?, ?>)b).get("timestamp")) - num(((Map<?, ?>)a).get("timestamp")));
		int since = num(params.get("since"));
		JSONArray items = new JSONArray();
		if (since > 0) {
			for (Object item : all) {
				if (num(((Map<?, ?>)item).get("timestamp")) > since) {
					items.add(item);
				}
			}
		} else {
			int from = (Math.max(num(params.get("page")), 1) - 1) * PAGE_SIZE;
			items.addAll(all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size())));
		}
		JSONObject result = new JSONObject();
		result.put("items", items);
		return result;
	}

	protected JSONObject status(int status, User user) {
		JSONObject result = new JSONObject();
		result.put("status", status);
		if (user != null) {
			result.put("token", user.token);
			result.put("uid", user.uid);
			result.put("subscription_type", user.subscribedUntil > System.currentTimeMillis() / 1000L ? SUBSCRIBED : UNSUBSCRIBED);
		}
		return result;
	}

	protected JSONObject login(String username, String password) {
		User user = users.get(str(username));
		if (str(username).length() == 0) {
			return status(701, null);
		} else if (str(password).length() == 0) {
			return status(702, null);
		} else if (user == null || !user.password.equals(str(password))) {
			return status(703, null);
		} else if (user.blocked) {
			return status(700, null);
		}
		return status(200, user);
	}

	protected JSONObject register(String username, String password, String email) {
		if (username.length() == 0) {
			return status(701, null);
		} else if (password.length() == 0) {
			return status(702, null);
		} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return status(704, null);
		} else if (users.containsKey(username)) {
			return status(706, null);
		}
		for (User user : users.values()) {
			if (user.email.equalsIgnoreCase(email)) {
				return status(707, null);
			}
		}
		return status(200, addUser(username, password, email));
	}

	/**
	 * Takes the client's added and deleted bookmarks, then answers what changed since the client's timestamp
	 */
	protected JSONObject bookmarks(User user, JSONObject request, int since) {
		JSONObject result = new JSONObject();
		if (request != null) {
			since = num(request.get("timestamp"));
			Map<?, ?> sync = (Map<?, ?>)request.get("sync");
			JSONObject added = new JSONObject();
			JSONArray deleted = new JSONArray();
			for (Object node : list(sync.get("add"))) {
				Map<?, ?> map = (Map<?, ?>)node;
				Bookmark bookmark = null;
				for (Bookmark existing : user.bookmarks) {
					if (!existing.deleted && existing.hash.equals(str(map.get("hash")))) {
						bookmark = existing;
					}
				}
				if (bookmark == null) {
					bookmark = new Bookmark();
					bookmark.id = ++lastBookmarkId;
					bookmark.url = str(map.get("url"));
					bookmark.title = str(map.get("title"));
					bookmark.content = str(map.get("content"));
					bookmark.hash = str(map.get("hash"));
					bookmark.timestamp = System.currentTimeMillis() / 1000L;
					bookmark.changed = ++clock;
					user.bookmarks.add(bookmark);
				}
				added.put(bookmark.hash, bookmark.id);
			}
			for (Object node : list(sync.get("delete"))) {
				for (Bookmark bookmark : user.bookmarks) {
					if (bookmark.id == num(node) && !bookmark.deleted) {
						bookmark.deleted = true;
						bookmark.changed = ++clock;
						deleted.add(bookmark.id);
					}
				}
			}
			JSONObject status = new JSONObject();
			status.put("added", added);
			status.put("deleted", deleted);
			result.put("status", status);
		}
		JSONArray add = new JSONArray();
		JSONArray delete = new JSONArray();
		for (Bookmark bookmark : user.bookmarks) {
			if (bookmark.changed > since) {
				if (bookmark.deleted) {
					delete.add(bookmark.id);
				} else {
					JSONObject item = new JSONObject();
					item.put("bookmark_id", bookmark.id);
					item.put("item_type", "bookmark");
					item.put("timestamp", bookmark.timestamp);
					item.put("url", bookmark.url);
					item.put("title", bookmark.title);
					item.put("content", bookmark.content);
					add.add(item);
				}
			}
		}
		JSONObject sync = new JSONObject();
		sync.put("add", add);
		sync.put("delete", delete);
		result.put("sync", sync);
		result.put("timestamp", clock);
		return result;
	}

	/**
	 * The HTML of the body of the page at url, without its scripts and styles
	 */
	protected static Object parse(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != 200) {
				return 502;
			}
			String html = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
			Matcher body = Pattern.compile("(?is)<body[^>]*>(.*?)</body>").matcher(html);
			if (body.find()) {
				html = body.group(1);
			}
			return html.replaceAll("(?is)<script[^>]*>.*?</script>", "").replaceAll("(?is)<style[^>]*>.*?</style>", "").trim();
		} catch (Exception e) {
			return 502;
		}
	}
}
