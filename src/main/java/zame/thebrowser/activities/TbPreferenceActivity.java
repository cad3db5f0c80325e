package zame.thebrowser.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import zame.thebrowser.R;

/**
 * Settings: the internal YouTube player option (kept where TbSettings reads it), Reorder sections, How to use and About
 */
public class TbPreferenceActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
