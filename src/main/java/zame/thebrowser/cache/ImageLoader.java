/*
 * Downloads item images on a fixed pool of threads, stores them through CachingManager and then
 * posts a completion callback to the activity's UI thread. A URL starting with "@" is a video
 * reference: its thumbnail address comes from the video service, and other URLs are fetched
 * directly after one prefix correction. An item whose image is already cached is not downloaded
 * again, but its callback still runs.
 */
package zame.thebrowser.cache;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zame.thebrowser.Common;
import zame.thebrowser.providers.IntentProvider;
import zame.thebrowser.providers.TbApi;

public class ImageLoader
{
    /**
     * At most five downloads run at once, and further submitted tasks wait in the pool's queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(5);
    
    public void loadImage(String url, int sectionId, int itemId, Activity activity, Runnable onComplete) {
    	executorService.submit(new ImageLoaderTask(url, sectionId, itemId, activity, onComplete));
    }
        
    public static class ImageLoaderTask implements Runnable {
    	
    	private String url;
    	private int sectionId;
    	private int itemId;
    	private Activity activity;
    	private Runnable onComplete;
    	
        public ImageLoaderTask(String url, int sectionId, int itemId, Activity activity, Runnable onComplete) {
            this.url = url;
            this.sectionId = sectionId;
            this.itemId = itemId;
            this.activity = activity;
            this.onComplete = onComplete;
        }
    	
		/**
		 * Makes a network request for the video's JSON list and returns the "thumbnail_large"
		 * value of the first entry, or null when the list has no entries.
		 */
		private String getVimeoThumbUrl(String videoId) {
			String url = String.format("http://vimeo.com/api/v2/video/%s.json", videoId);
			
			// only the first entry is used
			List<Object> data = Common.asList(TbApi.getRawJson(url, null, null));
			for (Object obj : data)
			{
				return Common.asString(obj, "thumbnail_large", null);
			}
			
			return null;
		}
    	
		private String getYoutubeThumbUrl(String videoId)
		{
			// The thumbnail address is built straight from the id, with no network request.
			return String.format("http://img.youtube.com/vi/%s/0.jpg", videoId);
		}
    	 
		public void run() {
			try {
				if (!CachingManager.hasCachedImage(sectionId, itemId)) {
	                String imageUrl = null;
	                // "@" marks a video reference whose thumbnail is fetched from the video service
	                if (url.startsWith("@"))
	                {
	                	// A video type that is neither of the two handled ones leaves imageUrl
	                	// null, so nothing is downloaded.
	                	IntentProvider.VideoParams vp = IntentProvider.getVideoParams(url.substring(1));
	                	if (vp.type == IntentProvider.TYPE_VIMEO) imageUrl = getVimeoThumbUrl(vp.videoId);
	                	else if (vp.type == IntentProvider.TYPE_YOUTUBE) imageUrl = getYoutubeThumbUrl(vp.videoId);
	                }
	                else if (url.startsWith("http://www.reuters.comhttp:"))
	                {
	                	// strip the wrongly prepended host and restore the query separators
	                	imageUrl = url.substring("http://www.reuters.com".length()).replace("i=", "&i=").replace("w=", "&w=").replace("r=", "&r=").replace("t=", "&t=");
	                }
	                else
	                {
	                	imageUrl = url;
	                }
	                // A null address or a failed download (null bytes) leaves no cache file, and
	                // the callback below still runs.
	                if (imageUrl != null)
	                {
		                byte[] data = TbApi.getRawBytes(imageUrl);
		                if (data != null)
		                {
		                	CachingManager.saveCachedImage(sectionId, itemId, data);
		                }
	                }
				}
                // The callback is posted whether or not an image was saved, but it is skipped when
                // an exception is thrown before this line.
                activity.runOnUiThread(onComplete);
			} catch (Exception e) {
				Log.e("TheBrowser", "Exception", e);
			}
		}
    }
}
