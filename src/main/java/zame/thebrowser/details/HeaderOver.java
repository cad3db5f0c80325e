/*
 * Drives the overlay header above the page: a URL edit field, back/forward buttons, a progress bar
 * and a shadow. isAlwaysVisible records whether the bar is pinned and isVisible whether it is
 * shown. setProgress shows the bar while a page loads and hides it afterwards unless it is pinned.
 * Once the first layout has measured the bar, showing and hiding slide it vertically over 300 ms;
 * before that only its visibility changes. Submitting with the Go action adds a scheme if needed
 * and sends the URL to the activity.
 */
package zame.thebrowser.details;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import zame.thebrowser.R;
import zame.thebrowser.activities.DetailsActivity;

public class HeaderOver {
	protected DetailsActivity activity;
	
	protected ViewGroup viewGroup;
    protected ProgressBar progressBar;
	protected View dummyView;
	protected EditText urlText;
	protected ImageButton prevButton;
	protected ImageButton nextButton;
	protected HeaderShadow shadowView;
	
	/**
	 * Stays -1 until the first global layout, and while it is negative showHeaderBar and
	 * hideHeaderBar switch visibility without animating.
	 */
	protected int viewGroupHeight = -1;
	protected int shadowHeight;

	protected boolean isAlwaysVisible;
	protected boolean isVisible;
	protected boolean isProgressVisible;

	protected Animation.AnimationListener showAnimationListener;
	protected Animation.AnimationListener hideAnimationListener;

	public HeaderOver(final DetailsActivity activity, int viewId) {
		this.activity = activity;

		viewGroup = (ViewGroup) activity.findViewById(viewId);
		progressBar = (ProgressBar) viewGroup.findViewById(R.id.progress);
		dummyView = viewGroup.findViewById(R.id.dummy);
		urlText = (EditText) viewGroup.findViewById(R.id.url);
		prevButton = (ImageButton) viewGroup.findViewById(R.id.prev);
		nextButton = (ImageButton) viewGroup.findViewById(R.id.next);
		shadowView = (HeaderShadow) viewGroup.findViewById(R.id.shadow);

		toggleButtons(false, false);
		
		// INVISIBLE instead of GONE keeps the bar in layout, so the listener below can read real
		// heights.
		viewGroup.setVisibility(View.INVISIBLE);

		initAnimationListeners();

		viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				viewGroupHeight = viewGroup.getHeight();
				shadowHeight = shadowView.getHeight();

				// Removed after the first call, so the heights are captured once.
				viewGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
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

		urlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;

				if (actionId == EditorInfo.IME_ACTION_GO) {
					String url = urlText.getText().toString();
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}

					activity.isInitialPageLoaded = url.equals(activity.initialUrl);
					activity.setUrl(url, false, true);
					// Unpins and hides the bar. Because isVisible is then false, toggle calls
					// unFocus(true), which hides the keyboard and resets the field.
					toggle(false, false);

					result = true;
				}

				return result;
			}
		});
	}

	public void setBrowser(Browser browser) {
		shadowView.setWebView(browser.webView);
	}

	public void setUrl(String url) {
		urlText.setText(url);
		urlText.setSelection(0);
	}

	public void toggleButtons(boolean prevEnabled, boolean nextEnabled) {
		prevButton.setEnabled(prevEnabled);
		nextButton.setEnabled(nextEnabled);
	}

	public void setProgress(int progress) {
		// Values 0 to 99 mean loading and show the bar. Other values, such as 100 or -1, mean
		// finished: the bar is hidden unless it is pinned. For example, 45 shows it and 100 hides
		// it.
		if ((progress >= 0) && (progress < 100)) {
			if (!isVisible) {
				showHeaderBar();
			}
			if (!isProgressVisible) {
				isProgressVisible = true;
				progressBar.setVisibility(View.VISIBLE);
			}
			progressBar.setProgress(progress);
		} else {
			if (isProgressVisible) {
				isProgressVisible = false;
				progressBar.setVisibility(View.INVISIBLE);
			}
			if (!isAlwaysVisible && isVisible) {
				hideHeaderBar();
			}
		}
	}

	// -----------------------------------------------------------------------------

	public void toggle() {
		// Flips only the pin. If the bar is shown during a load and not pinned, this pins it and
		// leaves it shown.
		toggle(!isAlwaysVisible, false);
	}

	public void toggle(boolean isAlwaysVisible, boolean setFocus) {
		this.isAlwaysVisible = isAlwaysVisible;

		if (isAlwaysVisible && !isVisible) {
			showHeaderBar();
		} else if (!isAlwaysVisible && isVisible) {
			hideHeaderBar();
		}

		// Focus and the keyboard are requested only when the bar is visible after the change.
		if (isVisible && setFocus) {
			urlText.requestFocus();
			activity.imm.showSoftInput(urlText, InputMethodManager.SHOW_IMPLICIT);
		}

		if (!isVisible) {
			// Forced, because unFocus without force does nothing once isVisible is false.
			unFocus(true);
		}
	}

	public void unFocus() {
        unFocus(false);
	}

	public void unFocus(boolean force) {
		// Without force nothing happens while the bar is hidden. Otherwise dummyView takes focus
		// from urlText, the keyboard closes, and unsent edits are replaced by activity.currentUrl.
		if (isVisible || force) {
			dummyView.requestFocus();
			activity.imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
			urlText.setText(activity.currentUrl);
			urlText.setSelection(0);
		}
	}

	// -----------------------------------------------------------------------------

	public boolean getVisible() {
		return isVisible;
	}

	// -----------------------------------------------------------------------------

	protected void showHeaderBar() {
		isVisible = true;

		if (viewGroupHeight < 0) {
			viewGroup.setVisibility(View.VISIBLE);
		} else {
			// Needs activity.currentBrowser to be set.
			int embedHeight = activity.currentBrowser.getEmbedHeaderHeight();
			// The start offset puts the bar's bottom edge at the visible edge of the embedded
			// header. With height 80, shadow 6 and embed 50, top is 50-80+6 = -24; with embed 0 it
			// is -80, fully above the screen.
			int top = embedHeight - viewGroupHeight + (embedHeight == 0 ? 0 : shadowHeight);

			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, top, Animation.ABSOLUTE, 0.0f);
			anim.setAnimationListener(showAnimationListener);
			anim.setDuration(300);

			viewGroup.startAnimation(anim);
		}
	}

	protected void hideHeaderBar() {
		isVisible = false;

		if (viewGroupHeight < 0) {
			viewGroup.setVisibility(View.GONE);
		} else {
			int embedHeight = activity.currentBrowser.getEmbedHeaderHeight();
			int top = embedHeight - viewGroupHeight + (embedHeight == 0 ? 0 : shadowHeight);

			// The reverse of showHeaderBar: slides from 0 to the same top offset.
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, top);
			anim.setAnimationListener(hideAnimationListener);
			anim.setDuration(300);

			viewGroup.startAnimation(anim);
		}
	}

	// -----------------------------------------------------------------------------

	protected void initAnimationListeners() {
		showAnimationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible when the slide starts. The hide listener sets GONE only at the end,
				// so the bar stays visible while it slides out.
				viewGroup.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation) { }
		};

		hideAnimationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation) {
				viewGroup.setVisibility(View.GONE);
			}
		};
	}

}
