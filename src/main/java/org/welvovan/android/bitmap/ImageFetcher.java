package org.welvovan.android.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.welvovan.common.android.ImageDownloader;

/**
 * An ImageWorker for covers: a "file://" image is read from its file, any other URL is
 * downloaded once into the disk cache and read from there after. Images are scaled down to
 * about the image size.
 */
public class ImageFetcher extends ImageWorker {

	private int mImageWidth;
	private int mImageHeight;

	public ImageFetcher(Context context, ImageViewWrapper wrapper, int imageSize) {
		super(context, wrapper);
		setImageSize(imageSize);
	}

	public void setImageSize(int size) {
		mImageWidth = size;
		mImageHeight = size;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		String url = String.valueOf(data);
		if (url.startsWith("file://"))
			return decodeSampledBitmapFromFile(url.substring("file://".length()), mImageWidth, mImageHeight);
		File file = mImageCache.getDiskCacheFile(url);
		if (!file.exists() && ImageDownloader.downloadAndSaveFile(url, file.getPath(), null) <= 1) {
			file.delete();
			return null;
		}
		return decodeSampledBitmapFromFile(file.getPath(), mImageWidth, mImageHeight);
	}

	/** Decodes with the largest power-of-two sample size that keeps both sides above the request. */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		if (!new File(filename).isFile())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		int sample = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
				sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
}
