package org.welvovan.android.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images into ImageViews off the UI thread: from the memory cache at once, else in a
 * background task (disk cache or processBitmap), showing the loading image meanwhile. A view
 * that is given another image drops its earlier task's result.
 */
public abstract class ImageWorker {

	/** Puts a loaded bitmap into its view. */
	public interface ImageViewWrapper {
		void setImageBitmap(ImageView imageView, Bitmap bitmap);
	}

	/** Sets the bitmap as the view's image. */
	public static final ImageViewWrapper onImageViewWrapper = new ImageViewWrapper() {
		@Override
		public void setImageBitmap(ImageView imageView, Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
		}
	};

	private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageWorker");
			t.setDaemon(true);
			return t;
		}
	});

	protected final Context mContext;
	protected final Resources mResources;
	private final ImageViewWrapper mWrapper;
	protected ImageCache mImageCache;
	private Drawable mLoadingDrawable;
	private volatile boolean mExitTasksEarly = false;
	private final WeakHashMap<ImageView, BitmapWorkerTask> tasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

	protected ImageWorker(Context context, ImageViewWrapper wrapper) {
		mContext = context;
		mResources = context.getResources();
		mWrapper = wrapper != null ? wrapper : onImageViewWrapper;
	}

	/** Shows the image of data (a URL, or "file://" and a path) in the view. */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null || imageView == null)
			return;
		String key = String.valueOf(data);
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
		BitmapWorkerTask task = tasks.get(imageView);
		if (task != null) {
			if (bitmap == null && key.equals(task.key))
				return;
			task.cancel(true);
			tasks.remove(imageView);
		}
		if (bitmap != null) {
			mWrapper.setImageBitmap(imageView, bitmap);
			return;
		}
		imageView.setImageDrawable(mLoadingDrawable);
		task = new BitmapWorkerTask(key, imageView);
		tasks.put(imageView, task);
		task.executeOnExecutor(executor, data);
	}

	public void setLoadingImage(int resId) {
		mLoadingDrawable = mResources.getDrawable(resId);
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/** While set (the screen is paused), pending tasks finish without loading or showing. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/** Fetches and decodes the image; runs on a background thread. */
	protected abstract Bitmap processBitmap(Object data);

	public void removeFromCache(String key) {
		if (mImageCache != null)
			mImageCache.removeFromCache(key);
	}

	public void clearCache() {
		if (mImageCache != null)
			mImageCache.clearCache();
	}

	/** The disk cache is written as each image comes, so there is nothing left to write. */
	public void flushCache() {
	}

	public void closeCache() {
		if (mImageCache != null)
			mImageCache.clearMemoryCache();
	}

	private class BitmapWorkerTask extends AsyncTaskEx<Object, Void, Bitmap> {
		final String key;
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(String key, ImageView imageView) {
			this.key = key;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			if (isCancelled() || mExitTasksEarly)
				return null;
			Bitmap bitmap = processBitmap(params[0]);
			if (bitmap != null && mImageCache != null)
				mImageCache.addBitmapToMemCache(key, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			if (imageView == null || tasks.get(imageView) != this)
				return;
			tasks.remove(imageView);
			if (bitmap != null && !mExitTasksEarly)
				mWrapper.setImageBitmap(imageView, bitmap);
		}
	}
}
