/*
 * Sells a subscription. A tap on the subscribe button runs the store purchase. On success it
 * records the bought days locally, sends them to the server and returns RESULT_OK to the activity
 * that started it for result, as Common.ensureLogged does.
 */
package zame.thebrowser.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import appstore.AppStore;

import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.providers.AuthProvider;

public class SubscriptionActivity extends Activity {
	/**
	 * The level a purchase grants; Common.ensureLogged compares the stored type against the level
	 * a screen needs.
	 */
	public static final int SUBSCRIPTION_TYPE = 2;

	protected TextView statusView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subscription);

		statusView = (TextView)findViewById(R.id.status);
		findViewById(R.id.subscribe).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					subscribe();
				}
			});
	}

	protected void subscribe() {
		int days = AppStore.purchaseSubscription();

		if (days > 0) {
			TbApplication.trackEvent("TheBrowser", "Subscribe", "", days);
			TbApplication.self.settings.addSubscriptionDaysToServer(days, SUBSCRIPTION_TYPE);
			AuthProvider.sendSubscriptionRequest();
			setResult(RESULT_OK);
			finish();
		} else {
			statusView.setText(getString(R.string.subscription_not_bought));
			statusView.setVisibility(View.VISIBLE);
		}
	}
}
