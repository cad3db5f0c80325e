/*
 * Fetches and parses a URL's content through TbApi on an AsyncTask background thread, then passes
 * the result to the callback on the UI thread.
 */
package zame.thebrowser.cache;

import android.os.AsyncTask;

import zame.thebrowser.providers.TbApi;

public class ContentLoader
{
	public interface IContentLoaded {
		public void contentLoaded(String content);
	}
	
	public static void loadContent(String url, IContentLoaded onContentLoaded) {
		// A new task is created per call because an AsyncTask instance can execute only once.
		new LoadContentTask(url, onContentLoaded).execute();
	}
	
	public static class LoadContentTask extends AsyncTask<Void, Void, Boolean> {

		protected String url;
		protected IContentLoaded onContentLoaded;
		protected String loadedContent;
		
		public LoadContentTask(String url, IContentLoaded onContentLoaded) {
			super();
			this.url = url;
			this.onContentLoaded = onContentLoaded;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Whatever TbApi returns, including null, is forwarded as is, and the Boolean result
			// is not used.
			loadedContent = TbApi.getRawParsedContent(url);
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			onContentLoaded.contentLoaded(loadedContent);
		}
		
	}
}
