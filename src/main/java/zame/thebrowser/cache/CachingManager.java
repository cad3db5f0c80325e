/*
 * Caches per-item text content and thumbnail JPEGs as files under TbApplication's cache path,
 * using content/s<section>/i<item> and images/s<section>/i<item>. Writes, deletes and moves are
 * synchronized on the class so they do not interleave, while reads and existence checks are not
 * locked. An image is decoded, scaled to cover the configured video thumbnail size and
 * centre-cropped before it is saved. Errors are logged under "TheBrowser" and not rethrown, so
 * callers tell success only by whether a file exists.
 */
package zame.thebrowser.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;

import zame.thebrowser.TbApplication;

public class CachingManager
{
	/**
	 * Example: a 400x300 source with a 200x100 target has ratios 1.33 and 2.0, so it scales by
	 * width, 200/400 = 0.5, to 200x150. That leaves cx=0 and cy=50, so the crop starts at (0,25).
	 * A scale between 0.9 and 1.0 is skipped: the bitmap is then still at least the target size,
	 * and the crop trims the excess. For example, 210x100 into 200x100 gives scale 1.0, cx=10, and
	 * the crop starts at (5,0).
	 */
	protected static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		Matrix matrix = new Matrix();
		
		float bitmapWidth = source.getWidth();
		float bitmapHeight = source.getHeight();
		float targetWidthToHeightRatio = (float)width / (float)height;
		float bitmapWidthToHeightRatio = bitmapWidth / bitmapHeight;
		
		// scale so the bitmap covers the target, skipping scales close enough to 1
		if (bitmapWidthToHeightRatio > targetWidthToHeightRatio) {
			float scale = (float)height / bitmapHeight;
			if ((scale < 0.9f) || (scale > 1.0f)) matrix.setScale(scale, scale);
			else matrix = null;
		} else {
			float scale = (float)width / bitmapWidth;
			if ((scale < 0.9f) || (scale > 1.0f)) matrix.setScale(scale, scale);
			else matrix = null;
		}
		
		Bitmap scaled;
		if (matrix != null) {
			scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			// The source is recycled once a scaled copy exists, so callers must not use the bitmap
			// they passed in after this call.
			source.recycle();
		} else {
			scaled = source;
		}
		
		// crop the centre
		int cx = Math.max(0, scaled.getWidth() - width);
		int cy = Math.max(0, scaled.getHeight() - height);
		// Bitmap.createBitmap may return its input unchanged when the crop covers the whole
		// bitmap, which is why the check below compares references.
		Bitmap cropped = Bitmap.createBitmap(scaled, cx / 2, cy / 2, width, height);

		// The intermediate scaled bitmap is recycled only when it is neither the returned crop nor
		// the caller's source.
		if ((scaled != cropped) && (scaled != source)) scaled.recycle();
		
		return cropped;
	}

	public synchronized static void saveCachedContent(int sectionId, int itemId, String content) {
		File dir = new File(String.format("%s/content/s%d", TbApplication.self.cachePath, sectionId));
		if (!dir.exists()) dir.mkdirs();

		try {
			// No charset is given here or in getCachedContent, so both use the platform default
			// encoding and match each other.
			FileUtils.writeStringToFile(new File(dir, String.format("i%d", itemId)), content);
		} catch (Exception e) {
			Log.e("TheBrowser", "Exception", e);
		}
	}
	
	public synchronized static void saveCachedImage(int sectionId, int itemId, byte[] data) {
		File dir = new File(String.format(
				"%s/images/s%d",
				TbApplication.self.cachePath,
				sectionId
		));
		if (!dir.exists()) dir.mkdirs();
		
		// decodeByteArray returns null for data that is not a decodable image, and in that case no
		// file is written.
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (b != null) {
			b = extractThumbnail(b, TbApplication.self.videoThumbWidth, TbApplication.self.videoThumbHeight);
			
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(new File(dir, String.format("i%d", itemId)));
				// The image is saved as JPEG at quality 100 with the item id as the file name, and
				// it replaces any earlier file.
				b.compress(Bitmap.CompressFormat.JPEG, 100, os);
			} catch (Exception e) {
				Log.e("TheBrowser", "Exception", e);
			} finally {
				if (os != null) {
					try { os.close(); } catch (Exception e2) { Log.e("TheBrowser", "Exception", e2); }
				}
			}
			
			// The thumbnail is recycled even when the write failed, because it is only needed for
			// this save.
			b.recycle();
		}
	}
	
	public static String getCachedContent(int sectionId, int itemId) {
		File file = new File(String.format("%s/content/s%d/i%d", TbApplication.self.cachePath, sectionId, itemId));
		// null means nothing is cached, and an empty string is returned if the file exists but
		// reading it throws.
		if (!file.exists()) return null;
		else {
			String content = "";
			try {
				content = FileUtils.readFileToString(file);
			} catch (Exception e) {
				Log.e("TheBrowser", "Exception", e);
			}
			return content;
		}
	}
	
	public static Bitmap getCachedImage(int sectionId, int itemId) {
		File file = new File(String.format(
				"%s/images/s%d/i%d",
				TbApplication.self.cachePath,
				sectionId,
				itemId
		));
		
		if (!file.exists()) return null;
		else return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
	
	public static boolean hasCachedContent(int sectionId, int itemId) {
		File file = new File(String.format("%s/content/s%d/i%d", TbApplication.self.cachePath, sectionId, itemId));
		return file.exists();
	}
	
	public static boolean hasCachedImage(int sectionId, int itemId) {
		File file = new File(String.format(
				"%s/images/s%d/i%d",
				TbApplication.self.cachePath,
				sectionId,
				itemId
		));
		return file.exists();
	}

	public synchronized static void deleteCachedItem(int sectionId, int itemId) {
		File imgFile = new File(String.format(
				"%s/images/s%d/i%d",
				TbApplication.self.cachePath,
				sectionId,
				itemId
		));
		// The result of delete is ignored, so a missing image or content file is not an error.
		imgFile.delete();

		File contentFile = new File(String.format("%s/content/s%d/i%d", TbApplication.self.cachePath, sectionId, itemId));
		contentFile.delete();
	}

	public synchronized static void moveCachedItem(int sectionId, int oldItemId, int newItemId) {
		File oldImgFile = new File(String.format(
				"%s/images/s%d/i%d",
				TbApplication.self.cachePath,
				sectionId,
				oldItemId
		));
		File newImgFile = new File(String.format(
				"%s/images/s%d/i%d",
				TbApplication.self.cachePath,
				sectionId,
				newItemId
		));
		// The renameTo results are not checked, so an item that lacks an image or content file
		// just moves whatever exists.
		oldImgFile.renameTo(newImgFile);

		File oldContentFile = new File(String.format("%s/content/s%d/i%d", TbApplication.self.cachePath, sectionId, oldItemId));
		File newContentFile = new File(String.format("%s/content/s%d/i%d", TbApplication.self.cachePath, sectionId, newItemId));
		oldContentFile.renameTo(newContentFile);
	}
	
	public synchronized static void deleteCachedSection(int sectionId) {
		File dir = new File(String.format(
				"%s/images/s%d",
				TbApplication.self.cachePath,
				sectionId
		));
		if (dir.exists()) {
			// listFiles returns null on an I/O error, and dir.delete then succeeds only if the
			// directory is already empty.
			File[] content = dir.listFiles(); 
			if (content != null) {
				for (File file : content) file.delete();
			}
			dir.delete();
		}

		File contentDir = new File(String.format("%s/content/s%d", TbApplication.self.cachePath, sectionId));
		if (contentDir.exists()) {
			File[] content = contentDir.listFiles();
			if (content != null) {
				for (File file : content) file.delete();
			}
			contentDir.delete();
		}
	}
}
