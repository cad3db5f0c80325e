package zame.thebrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import zame.thebrowser.AppTestCase;
import zame.thebrowser.R;
import zame.thebrowser.TbApplication;

public class MainActivityTest extends AppTestCase {

	protected List<String> shownSections(MainActivity activity) {
		ListView list = activity.findViewById(R.id.sectionsList);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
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

	@Test
	public void firstStartFetchesAndListsSections() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> TbApplication.self.updateSectionsTask == null);
		assertEquals(View.GONE, activity.findViewById(R.id.sectionsProgressWrap).getVisibility());
		List<String> expected = new ArrayList<String>();
		expected.add("BEST OF THE MOMENT");
		expected.add("FIVEBOOKS INTERVIEWS");
		expected.add("HIGHLIGHTS");
		expected.add("POLITICS");
		expected.add("SCIENCE");
		assertEquals(expected, shownSections(activity));
	}
}
