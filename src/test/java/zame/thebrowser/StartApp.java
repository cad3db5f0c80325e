package zame.thebrowser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import thebrowser.server.TbApiServer;

import zame.thebrowser.activities.MainActivity;

/**
 * Starts the app in Robolectric against the API stand-in with stubs/data/sample.json, at the settings' default
 * address, and prints the sections that MainActivity shows: mvn -B test -Dtest=StartApp
 * (not one of the tests: its name keeps it out of the plain test run)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Port 8088 matches the settings' default address. The sample path is resolved against the
		// working directory.
		TbApiServer server = new TbApiServer(8088, new String(Files.readAllBytes(Paths.get("stubs/data/sample.json")), "UTF-8"));
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Unlike waitFor, this has no deadline.
			while (TbApplication.self.updateSectionsTask != null) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			ListView sections = activity.findViewById(R.id.sectionsList);
			System.out.println("MainActivity shows the sections:");
			for (int i = 0; i < sections.getAdapter().getCount(); i++) {
				// Each adapter item is a cursor, and its column 1 is printed as the section name.
				android.database.Cursor cursor = (android.database.Cursor)sections.getAdapter().getItem(i);
				System.out.println("  " + cursor.getString(1));
			}
		} finally {
			// Stopping in finally frees the port even when the start fails.
			server.stop();
		}
	}
}
