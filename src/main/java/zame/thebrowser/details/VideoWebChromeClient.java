/*
 * Shows WebView full-screen custom views inside a container that replaces the WebView, and mirrors
 * page load progress on a progress bar. When the custom view holds a focused VideoView, this class
 * becomes its media listener. Playback starts once the video is prepared, and completion or an
 * error hides the custom view and brings the WebView back. customView doubles as the showing flag
 * shared by all these paths.
 */
package zame.thebrowser.details;

import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import zame.thebrowser.activities.VideoActivity;

public class VideoWebChromeClient extends WebChromeClient
	implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener
{
	private static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

	private VideoActivity activity;
	private WebView webView;
	private FrameLayout viewContainer;
	private ProgressBar progressBar;
	private WebChromeClient.CustomViewCallback customViewCallback = null;
	/**
	 * Tracks whether the bar is shown, so visibility changes only on transitions into or out of
	 * the 0 to 99 range.
	 */
	private boolean isProgressBarVisible;

	public View customView = null;
	public VideoView videoView = null;


	public VideoWebChromeClient(VideoActivity activity, WebView webView, FrameLayout viewContainer, ProgressBar progressBar) {
		this.activity = activity;
		this.webView = webView;
		this.viewContainer = viewContainer;
		this.progressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		// Progress 100, or any value outside 0 to 99, counts as finished.
		if ((progress >= 0) && (progress < 100)) {
			if (!isProgressBarVisible) {
				isProgressBarVisible = true;
				progressBar.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			if (isProgressBarVisible) {
				isProgressBarVisible = false;
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onShowCustomView(final View view, WebChromeClient.CustomViewCallback callback) {

		// A second custom view is ignored while one is showing.
		if (customView != null) {
			return;
		}

		viewContainer.addView(view, COVER_SCREEN_GRAVITY_CENTER);
		customView = view;
		customViewCallback = callback;
		videoView = null;

		webView.setVisibility(View.GONE);
		viewContainer.setVisibility(View.VISIBLE);

		if (view instanceof FrameLayout) {
			FrameLayout frameLayout = (FrameLayout) view;
			// Only a VideoView that is the focused child gets listeners; otherwise videoView stays
			// null and the media callbacks do nothing.
			if (frameLayout.getFocusedChild() instanceof VideoView) {
				videoView = (VideoView) frameLayout.getFocusedChild();
				videoView.setOnCompletionListener(this);
				videoView.setOnErrorListener(this);
				videoView.setOnPreparedListener(this);
			}
		}
	}

	@Override
	public void onHideCustomView() {
		if (customView == null) {
			return;
		}

		customView.setVisibility(View.GONE);
		viewContainer.removeView(customView);
		customView = null;
		videoView = null;
		viewContainer.setVisibility(View.GONE);
		// customViewCallback is non-null here because it is set together with customView.
		customViewCallback.onCustomViewHidden();

		webView.setVisibility(View.VISIBLE);
	}


	// -----------------------------------------------------------------------------


	@Override
	public void onPrepared(MediaPlayer mp) {
		if (videoView != null) {
			videoView.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (videoView != null) {
			videoView.stopPlayback();
		}
		if (customView != null) {
			onHideCustomView();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (customView != null) {
			onHideCustomView();
		}
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

}
