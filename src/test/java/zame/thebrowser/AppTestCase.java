/*
 * Base class of the Robolectric tests. Before each test it takes a free loopback port, starts a
 * TbApiServer there with the JSON text that data() builds and points the app's API address setting
 * at it; afterwards it stops that server. data() describes sections, per-section items, the fixed
 * lists, HTML pages served under /pages/ and users, and subclasses may override it. The helpers
 * drive the app as a user would through the main looper: waitFor idles it until a condition such
 * as a TbApplication task field going back to null holds, and the list helpers read or tap rows of
 * MainActivity's section and item lists.
 */
package zame.thebrowser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import thebrowser.server.TbApiServer;

import zame.thebrowser.activities.MainActivity;
import zame.thebrowser.adapters.ItemAdapter;
import zame.thebrowser.providers.TbApi;

/**
 * Runs the app against the API stand-in on a free loopback port, with the test's data
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Created fresh for each test in startServer and stopped in stopServer.
	 */
	protected TbApiServer server;
	protected int port;

	/**
	 * Section 3 gets 25 articles (ids 301 to 325) and the best-of list one (id 201, page a1); only
	 * /pages/a1 and /pages/long have content, and the second user is blocked.
	 */
	protected String data() {
		return "{\"sections\":[{\"id\":3,\"name\":\"Politics\"},{\"id\":5,\"name\":\"Science\"}],"
			+ "\"items\":{\"3\":[" + articles(3, 25) + "],\"5\":[{\"id\":501,\"timestamp\":500,\"item_type\":\"article\",\"title\":\"A report\",\"url\":\"" + page("report.pdf") + "\"}],"
			+ "\"botm\":[" + articles(-2, 1) + "],"
			+ "\"interviews\":[{\"id\":801,\"timestamp\":800,\"item_type\":\"interview\",\"title\":\"Books on the sea\",\"byline\":\"By a sailor\",\"teaser\":\"Five books\",\"content\":\"<p>Full interview</p><img src='https://example.com/sea.jpg' />\",\"shorturl\":\"" + page("sea") + "\"}],"
			+ "\"videos\":[{\"id\":701,\"timestamp\":700,\"item_type\":\"video\",\"title\":\"A lecture\",\"content\":\"On time\",\"image\":\"" + page("thumb.png") + "\",\"url\":\"http://www.youtube.com/watch?v=abc\"},"
			+ "{\"id\":702,\"timestamp\":699,\"item_type\":\"video\",\"title\":\"A talk\",\"content\":\"On clocks\",\"image\":\"\",\"url\":\"http://www.vimeo.com/42\"}],"
			+ "\"quotations\":[{\"id\":601,\"timestamp\":600,\"item_type\":\"quotation\",\"date\":\"10 December\",\"content\":\"" + page("q") + " | Anonymous | Handy thing\"}]},"
			+ "\"pages\":{\"/pages/a1\":\"<html><head><style>p{}</style></head><body><p>Article one text</p><script>x()</script></body></html>\","
			+ "\"/pages/long\":\"<body><p>" + "Long text. ".repeat(30) + "</p></body>\"},"
			+ "\"users\":[{\"username\":\"reader\",\"password\":\"secret\",\"email\":\"reader@example.com\"},"
			+ "{\"username\":\"blocked\",\"password\":\"secret\",\"email\":\"b@example.com\",\"blocked\":true}]}";
	}

	/** count articles of the section, article N at timestamp 1000+N */
	protected String articles(int sectionId, int count) {
		// Example: articles(-2, 2) gives ids 201 and 202 (Math.abs turns the negative section into
		// a positive prefix), timestamps 1001 and 1002, and pages a1 and a2.
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			// A comma goes before every object but the first, so the result fits between the
			// brackets of a JSON array.
			sb.append(i == 1 ? "" : ",").append(String.format(
				"{\"id\":%d,\"timestamp\":%d,\"item_type\":\"article\",\"title\":\"Article %d\",\"url\":\"%s\",\"byline\":\"Author %d\",\"content\":\"Teaser %d\"}",
				Math.abs(sectionId) * 100 + i, 1000 + i, i, page("a" + i), i, i));
		}
		return sb.toString();
	}

	protected String page(String name) {
		// Uses the port field, so it gives a usable address only once startServer has set the
		// port.
		return "http://127.0.0.1:" + port + "/pages/" + name;
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed at the end of the block so
		// the server can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		// data() is called only now because page() puts the port into its URLs.
		server = new TbApiServer(port, data());
		// The write is committed before settings.refresh() so the refresh sees the test's address.
		PreferenceManager.getDefaultSharedPreferences(TbApplication.self).edit()
			.putString(TbSettings.KEY_API_URL, "http://127.0.0.1:" + port + "/api/").commit();
		TbApplication.self.settings.refresh();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void waitFor(BooleanSupplier condition) {
		// Gives the condition 10 seconds; each round idles the main looper so results posted from
		// background work run, then sleeps 10 ms to let that work go on.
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
		// The order matters: authorize stores the uid that the subscription request needs, and
		// updateUser afterwards reads the new subscription type into the settings.
		TbApi.authorize("reader", "secret");
		// Time is sent in whole seconds, and 86400 seconds is the day of subscription.
		TbApi.makeSubscriptionRequest(TbApplication.self.settings.getUid(), (int)(System.currentTimeMillis() / 1000L), 86400);
		TbApi.updateUser();
	}

	public MainActivity startMain() {
		// setup() takes the activity through create, start and resume; the wait then lets the
		// sections load finish.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> TbApplication.self.updateSectionsTask == null);
		return activity;
	}

	public static List<String> shownSections(MainActivity activity) {
		ListView list = activity.findViewById(R.id.sectionsList);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds a fresh row for each adapter position, so rows outside the screen count too;
			// one row can add more than one visible name.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.header, R.id.separator, R.id.section }) {
				TextView text = row.findViewById(id);
				if (text.getVisibility() == View.VISIBLE) {
					names.add(text.getText().toString());
				}
			}
		}
		return names;
	}

	public void openSection(MainActivity activity, String name) {
		ListView list = activity.findViewById(R.id.sectionsList);
		// Works on laid-out child views, so the looper is idled first; only rows on screen are
		// searched, and separators are not clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : new int[] { R.id.header, R.id.section }) {
				TextView text = list.getChildAt(i).findViewById(id);
				if (text.getVisibility() == View.VISIBLE && text.getText().toString().equals(name)) {
					text.performClick();
					waitFor(() -> TbApplication.self.updateItemsTask == null);
					return;
				}
			}
		}
		throw new AssertionError("no section " + name);
	}

	public static ListView itemsList(MainActivity activity) {
		// The item list is the ListView inside the pull-to-refresh wrapper.
		return ((PullToRefreshListView)activity.findViewById(R.id.itemsPullList)).getRefreshableView();
	}

	public static zame.thebrowser.models.TbItem itemAt(MainActivity activity, int position) {
		ListView list = itemsList(activity);
		// Takes the item from the view holder that the adapter tags onto a freshly built row.
		return ((ItemAdapter.ItemViewHolder)list.getAdapter().getView(position, null, list).getTag()).item;
	}

	public static String rowText(MainActivity activity, int position, int viewId) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// getChildAt counts from the first row on screen, so position matches the adapter position
		// only while the list is at its top.
		return ((TextView)itemsList(activity).getChildAt(position).findViewById(viewId)).getText().toString();
	}

	/** taps the row at position of the items list; answers the activity that it started */
	public static Intent tapItem(MainActivity activity, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = itemsList(activity);
		// The started activity is taken from the shadow's queue, so each call answers the next one
		// started, or null when the tap started none.
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		return shadowOf(activity).getNextStartedActivity();
	}
}
