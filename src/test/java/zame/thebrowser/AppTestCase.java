package zame.thebrowser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import thebrowser.server.TbApiServer;

import zame.thebrowser.providers.TbApi;

/**
 * Runs the app against the API stand-in on a free loopback port, with the test's data
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected TbApiServer server;
	protected int port;

	protected String data() {
		return "{\"sections\":[{\"id\":3,\"name\":\"Politics\"},{\"id\":5,\"name\":\"Science\"}],"
			+ "\"items\":{\"3\":[" + articles(3, 25) + "],\"5\":[],"
			+ "\"botm\":[" + articles(-2, 1) + "],"
			+ "\"interviews\":[{\"id\":801,\"timestamp\":800,\"item_type\":\"interview\",\"title\":\"Books on the sea\",\"byline\":\"By a sailor\",\"teaser\":\"Five books\",\"content\":\"<p>Full interview</p>\",\"shorturl\":\"" + page("sea") + "\"}],"
			+ "\"videos\":[{\"id\":701,\"timestamp\":700,\"item_type\":\"video\",\"title\":\"A lecture\",\"content\":\"On time\",\"image\":\"" + page("thumb.png") + "\",\"url\":\"http://www.youtube.com/watch?v=abc\"},"
			+ "{\"id\":702,\"timestamp\":699,\"item_type\":\"video\",\"title\":\"A talk\",\"content\":\"On clocks\",\"image\":\"\",\"url\":\"http://www.vimeo.com/42\"}],"
			+ "\"quotations\":[{\"id\":601,\"timestamp\":600,\"item_type\":\"quotation\",\"date\":\"10 December\",\"content\":\"" + page("q") + " | Anonymous | Handy thing\"}]},"
			+ "\"pages\":{\"/pages/a1\":\"<html><head><style>p{}</style></head><body><p>Article one text</p><script>x()</script></body></html>\"},"
			+ "\"users\":[{\"username\":\"reader\",\"password\":\"secret\",\"email\":\"reader@example.com\"},"
			+ "{\"username\":\"blocked\",\"password\":\"secret\",\"email\":\"b@example.com\",\"blocked\":true}]}";
	}

	/** count articles of the section, article N at timestamp 1000+N */
	protected String articles(int sectionId, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			sb.append(i == 1 ? "" : ",").append(String.format(
				"{\"id\":%d,\"timestamp\":%d,\"item_type\":\"article\",\"title\":\"Article %d\",\"url\":\"%s\",\"byline\":\"Author %d\",\"content\":\"Teaser %d\"}",
				Math.abs(sectionId) * 100 + i, 1000 + i, i, page("a" + i), i, i));
		}
		return sb.toString();
	}

	protected String page(String name) {
		return "http://127.0.0.1:" + port + "/pages/" + name;
	}

	@Before
	public void startServer() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		server = new TbApiServer(port, data());
		PreferenceManager.getDefaultSharedPreferences(TbApplication.self).edit()
			.putString(TbSettings.KEY_API_URL, "http://127.0.0.1:" + port + "/api/").commit();
		TbApplication.self.settings.refresh();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** logs the sample reader in through the API, subscribed for a day */
	protected void logInSubscribed() {
		TbApi.authorize("reader", "secret");
		TbApi.makeSubscriptionRequest(TbApplication.self.settings.getUid(), (int)(System.currentTimeMillis() / 1000L), 86400);
		TbApi.updateUser();
	}
}
