package org.welvovan.common.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the reader's bitmaps and keeps them, so a screen frees them all when it closes. With a
 * pool, a freed bitmap is kept and handed out again by createBitmap for the same size. Pages are
 * decoded one at a time off the UI thread, and the result is given back on the UI thread.
 */
public class BitmapHackFactory {

	/** Decodes the image of a page (loadUri is its link, saveUri its file). */
	public interface OnBitmapDecodeListener {
		Bitmap getDecodeBitmap(String loadUri, String saveUri);
	}

	private final boolean usePool;
	private final ArrayList<Bitmap> used = new ArrayList<Bitmap>();
	private final ArrayList<Bitmap> pool = new ArrayList<Bitmap>();
	private static final ExecutorService decoder = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BitmapHackFactory");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BitmapHackFactory(boolean usePool) {
		this.usePool = usePool;
	}

	private synchronized Bitmap track(Bitmap bmp) {
		if (bmp != null)
			used.add(bmp);
		return bmp;
	}

	public synchronized Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		for (int i = 0; i < pool.size(); i++) {
			Bitmap bmp = pool.get(i);
			if (bmp.getWidth() == width && bmp.getHeight() == height && bmp.getConfig() == config) {
				pool.remove(i);
				bmp.eraseColor(0);
				return track(bmp);
			}
		}
		return track(Bitmap.createBitmap(width, height, config));
	}

	/** Decodes an image file, scaled down when it is very big; null when it can't be read. */
	public Bitmap createBitmapFromUri(String fileName) {
		return track(ImageDownloader.openBitmap(fileName, 0, true));
	}

	/** Gives a bitmap back: kept in the pool, or recycled. Null is allowed. */
	public synchronized void free(Bitmap bmp) {
		if (bmp == null || !used.remove(bmp))
			return;
		if (usePool && bmp.isMutable())
			pool.add(bmp);
		else
			bmp.recycle();
	}

	/** Recycles every bitmap this factory made. */
	public synchronized void freeAll() {
		for (Bitmap bmp : used)
			bmp.recycle();
		for (Bitmap bmp : pool)
			bmp.recycle();
		used.clear();
		pool.clear();
	}

	/** Loads saveUri (downloading it from loadUri first when the file is missing). */
	public void loadImageAsync(final String loadUri, final String saveUri, ImageDownloader.OnImageLoadedListener listener) {
		loadImageAsync(loadUri, saveUri, new OnBitmapDecodeListener() {
			@Override
			public Bitmap getDecodeBitmap(String loadUri, String saveUri) {
				if (!new File(saveUri).exists() && loadUri != null && loadUri.startsWith("http"))
					ImageDownloader.downloadAndSaveFile(loadUri, saveUri, null);
				return createBitmapFromUri(saveUri);
			}
		}, listener);
	}

	public void loadImageAsync(final String loadUri, final String saveUri, final OnBitmapDecodeListener decoderListener,
			final ImageDownloader.OnImageLoadedListener listener) {
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = decoderListener.getDecodeBitmap(loadUri, saveUri);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.imageLoaded(loadUri, saveUri, bmp);
					}
				});
			}
		});
	}
}
