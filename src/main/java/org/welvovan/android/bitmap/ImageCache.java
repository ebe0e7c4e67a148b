package org.welvovan.android.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;

/**
 * A memory cache of decoded images, sized in kilobytes, and a disk cache: one file per key (named
 * by the key's MD5) in the disk folder, holding the image as it was fetched.
 */
public class ImageCache {

	/** Where the disk cache lies and how much memory the cache may take. */
	public static class ImageCacheParams {
		public File diskCacheDir;
		/** Kilobytes. */
		public int memCacheSize = 5 * 1024;

		public ImageCacheParams(Context context, String diskCacheDir) {
			this.diskCacheDir = new File(diskCacheDir);
		}

		/** The memory cache takes this part (0.05 to 0.8) of the app's heap. */
		public void setMemCacheSizePercent(Context context, float percent) {
			if (percent < 0.05f || percent > 0.8f)
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.05 and 0.8 (inclusive)");
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;

	public ImageCache(ImageCacheParams params) {
		diskCacheDir = params.diskCacheDir;
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public void addBitmapToMemCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null)
			memoryCache.put(key, bitmap);
	}

	/** The disk cache's file for this key; it exists once the image was fetched. */
	public File getDiskCacheFile(String key) {
		diskCacheDir.mkdirs();
		return new File(diskCacheDir, GlobalStringUtils.md5Hex(key));
	}

	public void removeFromCache(String key) {
		memoryCache.remove(key);
		getDiskCacheFile(key).delete();
	}

	/** Empties the memory cache and deletes every file of the disk cache. */
	public void clearCache() {
		memoryCache.evictAll();
		GlobalFilesUtils.deleteDirectory(diskCacheDir);
	}

	public void clearMemoryCache() {
		memoryCache.evictAll();
	}
}
