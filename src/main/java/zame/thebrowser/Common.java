/*
 * Static helpers for reading loosely typed parsed data with defaults in place of exceptions, plus
 * MD5 hex, URL encoding, a connectivity check, styled text and login checks. The readers that take
 * a key all go through get, which gives null for anything that is not a Map, so a null object, a
 * missing key or a wrong type yields the empty default. ensureLogged and checkLogged read
 * TbApplication.self, so they need the application to be created first.
 */
package zame.thebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zame.thebrowser.activities.AuthActivity;
import zame.thebrowser.activities.SubscriptionActivity;

public class Common {

	protected static Object get(Object obj, String key) {
		return (obj instanceof Map) ? ((Map)obj).get(key) : null;
	}

	public static String asString(Object obj, String key) {
		return asString(obj, key, "");
	}

	public static String asString(Object obj, String key, String def) {
		Object value = get(obj, key);
		// Any present value becomes text, so the number 5 gives "5"; only a missing key or a null
		// value gives def.
		return (value == null) ? def : String.valueOf(value);
	}

	public static int asInt(Object obj, String key) {
		return asInteger(get(obj, key));
	}

	/**
	 * Numbers are truncated by intValue, so 3.9 gives 3; anything else is parsed as trimmed text,
	 * so " 42 " gives 42 while "4.2", "" or null give 0.
	 */
	public static Integer asInteger(Object obj) {
		if (obj instanceof Number) {
			return ((Number)obj).intValue();
		}
		try {
			return (obj == null) ? 0 : Integer.parseInt(String.valueOf(obj).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Object> asList(Object obj) {
		// The list itself is returned uncopied under an unchecked cast; a non-list gives a new
		// empty list, so callers can iterate without null checks.
		return (obj instanceof List) ? (List<Object>)obj : new ArrayList<Object>();
	}

	public static List<Object> asList(Object obj, String key) {
		return asList(get(obj, key));
	}

	public static HashMap asMap(Object obj, String key) {
		Object value = get(obj, key);
		// Only a HashMap counts; another kind of Map under the key gives an empty map.
		return (value instanceof HashMap) ? (HashMap)value : new HashMap();
	}

	public static <T> T defaultize(T value, T def) {
		return (value == null) ? def : value;
	}

	public static String md5AsHex(String value) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"))) {
				// Masking with 0xff keeps a byte such as -1 from printing sign-extended, so it
				// prints as ff; the 16 digest bytes give 32 lowercase hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isConnected(Context context) {
		try {
			NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return (info != null && info.isConnected());
		} catch (Exception e) {
			Log.e("TheBrowser", "Exception", e);
			return false;
		}
	}

	public static void appendSpannable(SpannableStringBuilder sb, String text, Object[] styles) {
		int start = sb.length();
		sb.append(text);
		for (Object style : styles) {
			sb.setSpan(style, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * True for a logged-in user whose subscription type is at least the given one;
	 * else opens the login or the subscription screen for result with requestCode
	 */
	public static boolean ensureLogged(Activity activity, int subscriptionType, int requestCode) {
		if (TbApplication.self.settings.getAuthToken() == null) {
			activity.startActivityForResult(new Intent(activity, AuthActivity.class), requestCode);
			return false;
		}
		if (TbApplication.self.settings.getSubscriptionType() < subscriptionType) {
			activity.startActivityForResult(new Intent(activity, SubscriptionActivity.class), requestCode);
			return false;
		}
		return true;
	}

	public static boolean checkLogged(int subscriptionType) {
		return TbApplication.self.settings.getAuthToken() != null && TbApplication.self.settings.getSubscriptionType() >= subscriptionType;
	}
}
