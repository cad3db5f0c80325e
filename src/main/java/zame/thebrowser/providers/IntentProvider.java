/*
 * Builds Android intents that send web URLs to video players, a PDF viewer page, or Twitter and
 * Facebook sharing, and launches share actions for items. getVideoParams turns a URL into a video
 * type and id, and getVideoIntent maps that to the internal YouTube player, an external YouTube
 * handler, or a VideoActivity page. The Twitter and Facebook builders list activities matching a
 * text/plain intent, prefer a known client package, and otherwise fall back to a web share page in
 * GeneralWebActivity. The openShare methods cast the item to IShareUrl, start the intent, record a
 * tracking event on success, and show a toast if starting fails.
 */
package zame.thebrowser.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.keyes.youtube.OpenYouTubePlayerActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zame.thebrowser.Common;
import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.activities.GeneralWebActivity;
import zame.thebrowser.activities.VideoActivity;
import zame.thebrowser.models.IShareUrl;
import zame.thebrowser.models.TbItem;

// ************************************************************************************************
public class IntentProvider
{
	// ********************************************************************************************
	public static final int TYPE_YOUTUBE = 1;
	/**
	 * Type 0 is not declared here but is returned by getVideoParams for any URL it does not
	 * recognise.
	 */
	public static final int TYPE_VIMEO = 2;

	// ********************************************************************************************
	public static class VideoParams
	{
		/**
		 * One of the TYPE_ constants, or 0 when the URL was not recognised.
		 */
		public int type;
		/**
		 * Bare video id taken from the URL, or an empty string for type 0.
		 */
		public String videoId;

		public VideoParams(int type, String videoId)
		{
			this.type = type;
			this.videoId = videoId;
		}
	}

	// ********************************************************************************************
	public static VideoParams getVideoParams(String url)
	{
		// Only this exact prefix matches, so https or other YouTube hosts fall through to type 0.
		if (url.startsWith("http://www.youtube.com/watch?v=")) {
			// Captures the v value up to the next '&', e.g. "...watch?v=abc&t=5" gives "abc"; an
			// empty value fails the match and falls through to type 0.
			Matcher mt = Pattern.compile("[?&]v=([^&]+)").matcher(url);
			if (mt.find()) {
				return new VideoParams(TYPE_YOUTUBE, mt.group(1));
			}
		} else if (url.startsWith("http://www.vimeo.com/")) {
			Matcher mt = Pattern.compile("^http://www\\.vimeo\\.com/([^?&/]+)").matcher(url);
			if (mt.find()) {
				return new VideoParams(TYPE_VIMEO, mt.group(1));
			}
		}

		// Returns a type-0 object rather than null, so callers can read the fields without a null
		// check.
		return new VideoParams(0, "");
	}

	// ********************************************************************************************
	public static Intent getVideoIntent(Context context, String url, boolean useWebViewOnNull)
	{
		// Stays null when the URL is unrecognised and useWebViewOnNull is false.
		Intent result = null;

		VideoParams params = getVideoParams(url);

		if (params.type == TYPE_YOUTUBE) {
			if (TbApplication.self.settings.isInternalYoutubePlayer()) {
				result = new Intent(null, Uri.parse("ytv://" + params.videoId), context, OpenYouTubePlayerActivity.class);
			} else {
				result = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + params.videoId));

				// Checks whether any installed activity can handle the vnd.youtube URI before
				// relying on it.
				List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(result, PackageManager.MATCH_DEFAULT_ONLY);

				// No handler found, so the bundled player is used, as in the internal-player case.
				if (list.size() == 0) {
					result = new Intent(null, Uri.parse("ytv://" + params.videoId), context, OpenYouTubePlayerActivity.class);
				}
			}
		} else if (params.type == TYPE_VIMEO) {
			result = new Intent(context, VideoActivity.class);
			// Plays the id through Vimeo's embedded player page rather than the original page URL.
			result.putExtra(VideoActivity.EXTRA_URL, String.format("http://player.vimeo.com/video/%s?title=0&byline=0&portrait=0", params.videoId));
		} else if (useWebViewOnNull) {
			// An unrecognised URL is loaded unchanged in VideoActivity.
			result = new Intent(context, VideoActivity.class);
			result.putExtra(VideoActivity.EXTRA_URL, url);
		}

		return result;
	}

	// ********************************************************************************************
	public static Intent getPdfIntent(Context context, String url)
	{
		Intent result = null;

		// Matches URLs ending in .pdf, optionally followed by one query string, e.g. "doc.pdf?x=1"
		// matches but "doc.pdf#p2" does not.
		Matcher mt = Pattern.compile("\\.pdf(?:\\?[^?]*)?$").matcher(url);

		if (mt.find()) {
			result = new Intent(context, GeneralWebActivity.class);
			// The PDF is shown through the Google Docs viewer, with the original URL encoded as a
			// parameter.
			result.putExtra(GeneralWebActivity.EXTRA_URL, "https://docs.google.com/gview?embedded=true&url=" + Common.urlEncode(url));
		}

		return result;
	}

	// ********************************************************************************************
	public static Intent getTwitterIntent(Context context, String url) {
		String tweetText = url;
		String via = " | via @thebrowser";

		// The suffix is 18 characters, so a 100-character URL becomes 118 and gets it, while a
		// 122-character URL would reach 140 and is left as is.
		if ((tweetText.length() + via.length()) < 140) {
			tweetText += via;
		}

		Intent result = null;

		// The outer loop runs over this list, so an earlier package wins regardless of the order
		// the query returns; startsWith also accepts package names that extend these.
		String[] packages = { "com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android" };

		Intent tempIntent = new Intent();
		tempIntent.setType("text/plain");

		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(tempIntent, PackageManager.MATCH_DEFAULT_ONLY);

		for (String extPackage: packages) {
			for (ResolveInfo resolveInfo : list) {
				String componentPackage = resolveInfo.activityInfo.packageName;

				if ((componentPackage != null) && componentPackage.startsWith(extPackage)) {
					// Restricts the query intent to the chosen app and reuses it as the result.
					tempIntent.setPackage(componentPackage);
					tempIntent.putExtra(Intent.EXTRA_TEXT, tweetText);
					result = tempIntent;
					break;
				}
			}

			// Stops at the first preferred package that produced a match.
			if (result != null) {
				break;
			}
		}

		// No known client is installed, so the tweet text is posted through the web intent page.
		if (result == null) {
			result = new Intent(context, GeneralWebActivity.class);
			result.putExtra(GeneralWebActivity.EXTRA_URL, "https://twitter.com/intent/tweet?text=" + Common.urlEncode(tweetText));
		}

		return result;
	}

	// ********************************************************************************************
	public static Intent getFacebookIntent(Context context, String url, String text) {
		// url becomes the shared body text, while text is used as the subject and as the t
		// parameter of the web fallback.
		String shareText = url + " | via The Browser";
		Intent result = null;
		// Same matching as getTwitterIntent, but with a single candidate package.
		String[] packages = { "com.facebook.katana" };

		Intent tempIntent = new Intent();
		tempIntent.setType("text/plain");

		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(tempIntent, PackageManager.MATCH_DEFAULT_ONLY);

		for (String extPackage: packages) {
			for (ResolveInfo resolveInfo : list) {
				String componentPackage = resolveInfo.activityInfo.packageName;

				if ((componentPackage != null) && componentPackage.startsWith(extPackage)) {
					tempIntent.setPackage(componentPackage);
					tempIntent.putExtra(Intent.EXTRA_SUBJECT, text);
					tempIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					result = tempIntent;
					break;
				}
			}

			if (result != null) {
				break;
			}
		}

		if (result == null) {
			// Web fallback passes both the share text and the subject, each URL-encoded.
			result = new Intent(context, GeneralWebActivity.class);
			result.putExtra(GeneralWebActivity.EXTRA_URL,
					String.format("http://www.facebook.com/sharer.php?u=%s&t=%s",
							Common.urlEncode(shareText), Common.urlEncode(text)));
		}

		return result;
	}

	// ********************************************************************************************
	public static void openShareEmailIntent(Activity activity, TbItem item)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		// The item must implement IShareUrl or the cast throws; the string resources receive the
		// title and share URL as format arguments.
		intent.putExtra(Intent.EXTRA_SUBJECT, String.format(activity.getString(R.string.share_subject), item.getTitle(), ((IShareUrl) item).getShareUrl()));
		intent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.share_body), item.getTitle(), ((IShareUrl) item).getShareUrl()));

		try {
			// The event is tracked only if startActivity returns without throwing.
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email_using)));
			TbApplication.trackEvent("TheBrowser", "ShareEmail", "", 0);
		} catch (Exception ex) {
			Log.e("TheBrowser", "Exception", ex);

			// Uses the application context so the toast does not depend on the activity.
			Toast.makeText(TbApplication.self, activity.getString(R.string.email_error), Toast.LENGTH_LONG).show();
		}
	}

	// ********************************************************************************************
	public static void openShareTwitterIntent(Activity activity, TbItem item)
	{
		// The item must implement IShareUrl; only its share URL is tweeted.
		Intent intent = IntentProvider.getTwitterIntent(activity, ((IShareUrl) item).getShareUrl());

		if (intent != null) {
			try {
				activity.startActivity(intent);
				TbApplication.trackEvent("TheBrowser", "ShareTwitter", "", 0);
			} catch (Exception ex) {
				Log.e("TheBrowser", "Exception", ex);

				Toast.makeText(TbApplication.self, activity.getString(R.string.twitter_error), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(TbApplication.self, activity.getString(R.string.twitter_error), Toast.LENGTH_LONG).show();
		}
	}

	// ********************************************************************************************
	public static void openShareFacebookIntent(Activity activity, TbItem item)
	{
		// The item title is passed as the Facebook subject text.
		Intent intent = IntentProvider.getFacebookIntent(activity, ((IShareUrl) item).getShareUrl(), item.getTitle());

		if (intent != null) {
			try {
				activity.startActivity(intent);
				TbApplication.trackEvent("TheBrowser", "ShareFacebook", "", 0);
			} catch (Exception ex) {
				Log.e("TheBrowser", "Exception", ex);

				Toast.makeText(TbApplication.self, activity.getString(R.string.facebook_error), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(TbApplication.self, activity.getString(R.string.facebook_error), Toast.LENGTH_LONG).show();
		}
	}

	// ********************************************************************************************
}
