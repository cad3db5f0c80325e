/*
 * Binds one section's stored items to list rows, newest first and capped at the requested count,
 * turning each row's JSON into a typed item through TbItemFactory. Video rows also get a
 * thumbnail: a cached bitmap if there is one, otherwise one background load per video id whose
 * completion redraws the list. The image loader is static and shared by all adapters, while each
 * adapter has its own set of requested ids.
 */
package zame.thebrowser.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

import net.minidev.json.JSONValue;

import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.activities.MainActivity;
import zame.thebrowser.cache.CachingManager;
import zame.thebrowser.cache.ImageLoader;
import zame.thebrowser.models.TbArticle;
import zame.thebrowser.models.TbInterview;
import zame.thebrowser.models.TbItem;
import zame.thebrowser.models.TbItemFactory;
import zame.thebrowser.models.TbQuotation;
import zame.thebrowser.models.TbVideo;

public class ItemAdapter extends CursorAdapter {

	private static final ImageLoader imageLoader = new ImageLoader();

	private LayoutInflater li;
	private MainActivity activity;
	private int sectionId;
	private HashSet<Integer> requestedImages = new HashSet<Integer>();

	public ItemAdapter(MainActivity activity, int sectionId, int shownItemsCount) {
		// The adapter starts with a null cursor and then takes the query's cursor through
		// changeCursor, which also closes any cursor it replaces.
		super(activity, null);

		this.activity = activity;
		this.sectionId = sectionId;

		li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		changeCursor(TbApplication.self.db.rawQuery(
				"SELECT _id,itemType,data FROM items WHERE sectionId=? ORDER BY timestamp DESC LIMIT ?",
				new String[] { String.valueOf(sectionId), String.valueOf(shownItemsCount) }
		));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewGroup viewGroup = (ViewGroup)li.inflate(R.layout.list_item, null);
		// The holder keeps each row's child views, found once, so rows reused by the list skip
		// findViewById in bindView.
		viewGroup.setTag(new ItemViewHolder(viewGroup));
		return viewGroup;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ItemViewHolder holder = (ItemViewHolder)view.getTag();
		// Column 1 is itemType and column 2 the JSON data, following the order in the SELECT.
		TbItem item = TbItemFactory.create(sectionId, cursor.getString(1), JSONValue.parse(cursor.getString(2)));
		holder.item = item;

		String byLine = "";
		if (item instanceof TbArticle) {
			byLine = ((TbArticle)item).getByLine();
		} else if (item instanceof TbInterview) {
			byLine = ((TbInterview)item).getByLine();
		} else if (item instanceof TbQuotation) {
			byLine = ((TbQuotation)item).getDate();
		}

		holder.titleView.setText(item.getTitle());
		holder.byLineView.setText(byLine);
		// An item type without a by-line, or an empty by-line, hides the view so the row takes no
		// space for it.
		holder.byLineView.setVisibility(byLine.length() == 0 ? View.GONE : View.VISIBLE);
		holder.contentView.setText(item.getListContent());

		if (item instanceof TbVideo) {
			holder.imageView.setVisibility(View.VISIBLE);
			bindImage(holder.imageView, (TbVideo)item);
		} else {
			holder.imageView.setVisibility(View.GONE);
		}
	}

	protected void bindImage(ImageView imageView, TbVideo video) {
		Bitmap bitmap = CachingManager.getCachedImage(video.getSectionId(), video.getId());
		imageView.setImageBitmap(bitmap);

		// HashSet.add returns false for an id already present, so each video is requested at most
		// once per adapter, even when its row is bound again during the load or after the load
		// failed.
		if (bitmap == null && requestedImages.add(video.getId())) {
			// without an image of its own, the video service gives the thumbnail
			String url = (video.getImageUrl() == null) ? "@" + video.getUrl() : video.getImageUrl();
			imageLoader.loadImage(url, video.getSectionId(), video.getId(), activity, new Runnable() {
				@Override
				public void run() {
					// The visible rows are bound again and read the cache once more.
					notifyDataSetChanged();
				}
			});
		}
	}

	public static class ItemViewHolder {
		public TbItem item;
		public ImageView imageView;
		public TextView titleView;
		public TextView byLineView;
		public TextView contentView;

		public ItemViewHolder(ViewGroup viewGroup) {
			imageView = (ImageView)viewGroup.findViewById(R.id.image);
			titleView = (TextView)viewGroup.findViewById(R.id.title);
			byLineView = (TextView)viewGroup.findViewById(R.id.byline);
			contentView = (TextView)viewGroup.findViewById(R.id.content);
		}
	}
}
