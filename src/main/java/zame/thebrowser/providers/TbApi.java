/*
 * Talks to the server's JSON API over HttpURLConnection. Each API call builds its URL from the API
 * address and auth token kept in TbApplication.self.settings, sends it through fetch, and gets
 * back either parsed JSON or an HttpStatusCode. Callers tell the two apart with instanceof, and
 * getStatus folds both into one status: the HTTP code, or -1 when the server could not be reached
 * or sent text that does not parse, and otherwise the body's "status" member. Listing calls turn
 * "sections" or "items" arrays into model objects, while login, registration and the user call
 * write the token, uid and subscription type back into the settings, so later requests carry the
 * new token. All methods are static and block until the network answers.
 */
package zame.thebrowser.providers;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import zame.thebrowser.Common;
import zame.thebrowser.TbApplication;
import zame.thebrowser.models.TbItem;
import zame.thebrowser.models.TbItemFactory;
import zame.thebrowser.models.TbSection;

/**
 * Client of The Browser's API, at the address that the settings hold
 */
public class TbApi {
	/**
	 * The only HTTP code that fetch treats as success; any other code is handed back inside an
	 * HttpStatusCode.
	 */
	public static final int STATUS_OK = 200;
	/**
	 * Not a real HTTP code: fetch and getRawJson use it for any exception and for a body that does
	 * not parse as JSON.
	 */
	public static final int STATUS_NO_CONNECTION = -1;

	/**
	 * Carries either a real HTTP code, -1, or the "status" member of a JSON answer, depending on
	 * where getStatus found it.
	 */
	public static class HttpStatusCode {
		protected int statusCode;

		public HttpStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}

	public static ArrayList<TbSection> getSections() {
		ArrayList<TbSection> result = new ArrayList<TbSection>();
		// Each node of the response's "sections" array becomes one TbSection, in the order the
		// server sends them.
		for (Object node : Common.asList(sendRequest("sections", new ArrayList<NameValuePair>(), false), "sections")) {
			result.add(new TbSection(node));
		}
		return result;
	}

	/**
	 * Fetches one page of items with a GET; e.g. getBotmArticles(2, 0) asks for
	 * "<api>botm?token=<token>&page=2", with no "since" because only a positive value is sent.
	 */
	protected static ArrayList<TbItem> getItems(String method, int sectionId, int page, int since) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", String.valueOf(page)));
		if (since > 0) {
			params.add(new BasicNameValuePair("since", String.valueOf(since)));
		}
		ArrayList<TbItem> result = new ArrayList<TbItem>();
		for (Object node : Common.asList(sendRequest(method, params, false), "items")) {
			// The caller's sectionId is stamped on every item, so the fixed lists get their
			// TbSection.FIXED_* value rather than one from the server.
			result.add(TbItemFactory.create(sectionId, node));
		}
		return result;
	}

	public static ArrayList<TbItem> getSectionItems(int sectionId, int page, int since) {
		return getItems("sections/" + sectionId + "/items", sectionId, page, since);
	}

	public static ArrayList<TbItem> getBotmArticles(int page, int since) {
		return getItems("botm", TbSection.FIXED_BOTM, page, since);
	}

	public static ArrayList<TbItem> getInterviews(int page, int since) {
		return getItems("interviews", TbSection.FIXED_INTERVIEWS, page, since);
	}

	public static ArrayList<TbItem> getVideos(int page, int since) {
		return getItems("videos", TbSection.FIXED_VIDEO, page, since);
	}

	public static ArrayList<TbItem> getQuotations(int page, int since) {
		return getItems("quotations", TbSection.FIXED_QUOTATION, page, since);
	}

	protected static String getMethodUrl(String method) {
		String authToken = TbApplication.self.settings.getAuthToken();
		// The token goes in the query of every API call; a missing token is sent as an empty one
		// rather than left out.
		return TbApplication.self.settings.getApiUrl() + method + "?token=" + Common.urlEncode(authToken == null ? "" : authToken);
	}

	/**
	 * Posts a JSON request; answers the JSON of the response, or an HttpStatusCode on failure
	 */
	public static Object sendRequest(String method, JSONObject request) {
		return getRawJson(getMethodUrl(method), null, request);
	}

	/**
	 * Sends the params as a form (isPost) or in the query; answers the JSON of the response, or an HttpStatusCode on failure
	 */
	public static Object sendRequest(String method, List<NameValuePair> params, boolean isPost) {
		String url = getMethodUrl(method);
		if (!isPost) {
			// For a GET the params join the query after the token, and params is nulled so
			// getRawJson does not also post them; with no params the URL just ends in "&".
			url += "&" + encodeParams(params);
			params = null;
		}
		return getRawJson(url, params, null);
	}

	/**
	 * The status that the server answers in the response (or the HTTP status when it could not answer)
	 */
	protected static HttpStatusCode getStatus(Object response) {
		// Two sources of status: an HttpStatusCode from a failed fetch is used as is, while a
		// parsed answer (HTTP 200) gives its own "status" member through Common.asInt.
		return (response instanceof HttpStatusCode) ? (HttpStatusCode)response : new HttpStatusCode(Common.asInt(response, "status"));
	}

	protected static ArrayList<NameValuePair> buildParams(String... namesAndValues) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Reads the arguments as name, value pairs, so it needs an even count; an odd one ends in
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return params;
	}

	protected static HttpStatusCode authorizeWith(String method, List<NameValuePair> params) {
		// Login and registration are posted as a form, keeping the password out of the URL.
		Object response = sendRequest(method, params, true);
		HttpStatusCode status = getStatus(response);
		// Auth is stored only when the answer says 200, so a wrong password or a lost connection
		// leaves the earlier token, uid and type as they were.
		if (status.getStatusCode() == STATUS_OK) {
			TbApplication.self.settings.setAuth(
				Common.asString(response, "token"),
				Common.asInt(response, "uid"),
				Common.asInt(response, "subscription_type"));
		}
		return status;
	}

	public static HttpStatusCode authorize(String username, String password) {
		return authorizeWith("login", buildParams("username", username, "password", password));
	}

	public static HttpStatusCode register(String username, String password, String email) {
		return authorizeWith("register", buildParams("username", username, "password", password, "email", email));
	}

	public static HttpStatusCode updateUser() {
		Object response = sendRequest("user", new ArrayList<NameValuePair>(), false);
		HttpStatusCode status = getStatus(response);
		if (status.getStatusCode() == STATUS_OK) {
			// Only the subscription type is refreshed; token and uid stay as authorize or register
			// stored them.
			TbApplication.self.settings.setSubscriptionType(Common.asInt(response, "subscription_type"));
		}
		return status;
	}

	public static HttpStatusCode makeSubscriptionRequest(int uid, int timestamp, int seconds) {
		// Answers only the status; the settings are not changed here, so callers run updateUser to
		// read the new subscription type.
		return getStatus(sendRequest("subscription", buildParams(
			"uid", String.valueOf(uid),
			"timestamp", String.valueOf(timestamp),
			"seconds", String.valueOf(seconds)), true));
	}

	/**
	 * The address at which the API answers the text of the page at url
	 */
	public static String getParsedUrl(String url) {
		// The token is not added here, unlike getMethodUrl.
		return TbApplication.self.settings.getApiUrl() + "parse?url=" + Common.urlEncode(url);
	}

	public static String getRawParsedContent(String url) {
		byte[] data = getRawBytes(url);
		try {
			// Any failure to decode the bytes, like a failed fetch, gives null.
			return (data == null) ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fetches url (posting params as a form, or json, where given); answers the parsed JSON, or an HttpStatusCode on failure
	 */
	public static Object getRawJson(String url, List<NameValuePair> params, JSONObject json) {
		Object response;
		// A JSON body takes precedence over form params when both are given.
		if (json != null) {
			response = fetch(url, "application/json; charset=UTF-8", json.toJSONString());
		} else if (params != null) {
			response = fetch(url, "application/x-www-form-urlencoded", encodeParams(params));
		} else {
			response = fetch(url, null, null);
		}
		if (response instanceof byte[]) {
			try {
				Object parsed = JSONValue.parse(new String((byte[])response, "UTF-8"));
				// A null parse result is reported the same as a lost connection, so callers never
				// receive a null response.
				response = (parsed == null) ? new HttpStatusCode(STATUS_NO_CONNECTION) : parsed;
			} catch (Exception e) {
				response = new HttpStatusCode(STATUS_NO_CONNECTION);
			}
		}
		return response;
	}

	public static byte[] getRawBytes(String url) {
		Object response = fetch(url, null, null);
		// A failed fetch gives null here; its status code is dropped.
		return (response instanceof byte[]) ? (byte[])response : null;
	}

	protected static String encodeParams(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			// Puts '&' before every pair but the first, e.g. [a=1, b=2] gives "a=1&b=2"; names and
			// values are both URL-encoded.
			if (sb.length() != 0) {
				sb.append('&');
			}
			sb.append(Common.urlEncode(pair.getName())).append('=').append(Common.urlEncode(pair.getValue()));
		}
		return sb.toString();
	}

	/**
	 * Answers the body of the response, or an HttpStatusCode when there is none or it is not 200
	 */
	protected static Object fetch(String url, String contentType, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(url).openConnection();
			// Both timeouts are in milliseconds: 15 seconds to connect and 30 to read, after which
			// the exception path returns STATUS_NO_CONNECTION.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Only a request with a body is switched to POST; otherwise the connection stays a
			// GET.
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream os = connection.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int code = connection.getResponseCode();
			// A non-200 answer returns before the body is read, so its content never reaches the
			// caller.
			if (code != STATUS_OK) {
				return new HttpStatusCode(code);
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the stream in 8 KB chunks until read reports no more bytes.
			for (int n; (n = is.read(buffer)) > 0; ) {
				bos.write(buffer, 0, n);
			}
			is.close();
			return bos.toByteArray();
		} catch (Exception e) {
			// Every exception, from a bad URL to a timeout, is logged and turned into
			// STATUS_NO_CONNECTION.
			Log.e("TheBrowser", "Exception", e);
			return new HttpStatusCode(STATUS_NO_CONNECTION);
		} finally {
			// Runs on every return path, including the early return for a non-200 code.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
