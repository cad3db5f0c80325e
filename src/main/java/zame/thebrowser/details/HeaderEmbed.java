/*
 * Inflates a title bar made of a URL label and back/forward buttons, which Browser attaches inside
 * the WebView so it scrolls with the page. Tapping the label scrolls the current browser to the
 * top and pins the overlay header with focus on its URL field. Both buttons start disabled until
 * toggleButtons enables them.
 */
package zame.thebrowser.details;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import zame.thebrowser.R;
import zame.thebrowser.activities.DetailsActivity;

public class HeaderEmbed {
	protected DetailsActivity activity;
	
	protected ViewGroup viewGroup;
	protected TextView urlText;
	protected ImageButton prevButton;
	protected ImageButton nextButton;

	public HeaderEmbed(final DetailsActivity activity, int layoutId) {
		this.activity = activity;

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; Browser.setEmbeddedTitleBar attaches viewGroup later.
		viewGroup = (ViewGroup) inflater.inflate(layoutId, null);

		urlText = (TextView) viewGroup.findViewById(R.id.url);
		prevButton = (ImageButton) viewGroup.findViewById(R.id.prev);
		nextButton = (ImageButton) viewGroup.findViewById(R.id.next);

		toggleButtons(false, false);

		urlText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.currentBrowser.scrollToTop();
				// Passing true, true pins the overlay header and focuses its URL field with the
				// soft keyboard.
				activity.headerOver.toggle(true, true);
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.goBack();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.goForward();
			}
		});
	}

	public void setUrl(String url) {
		urlText.setText(url);
	}

	public void toggleButtons(boolean prevEnabled, boolean nextEnabled) {
		prevButton.setEnabled(prevEnabled);
		nextButton.setEnabled(nextEnabled);
	}

}
