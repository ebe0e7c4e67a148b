/*
 * Fetches images over HTTP or opens them from files, decodes them into downscaled Bitmaps, and
 * saves images or raw downloads to disk. The public entry points are downloadImage,
 * downloadAndSaveFile, openBitmap, openCover and saveBitmap. Each catches its own errors and
 * reports failure as null or 0 rather than throwing, except saveBitmap, whose signature declares
 * FileNotFoundException. When the decoder runs out of memory it retries with a larger
 * inSampleSize, up to a small cap. A name ending in ".*" means the extension is unknown: saved
 * files get ".jpg", and downloads try ".jpg" first and then ".png" if the server answers with
 * HTML.
 */
package org.welvovan.common.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.welvovan.common.DebugUtils;
import org.welvovan.common.memory.LeaksManager;

public class ImageDownloader {

	/**
	 * Target cover size in pixels; openCover divides both values by CoverSize before choosing the
	 * sample size.
	 */
	public static final int COVER_WIDTH  = 150;
	public static final int COVER_HEIGHT = 200;	
	
	/**
	 * Pixel budget used by openBitmapBySize when it picks a sample size on its own (size 0).
	 */
	public static final int MAX_IMAGE_PIXELS = 2 * 1024 * 1024;

	/**
	 * Both timeouts are in milliseconds and apply to the HttpParams clients and to the
	 * HttpURLConnection path.
	 */
	public static final int TIMEOUT_CONNECTION = 5 * 1000;
	public static final int TIMEOUT_SOCKET = 5 * 1000;
	
	private static final String TAG = "ImageManager";

	/** Sets request headers (cookies, Referer, User-Agent) on each connection before it opens. */
	public interface OnHttpHeaderSet {
		void setHttpProperty(HttpURLConnection conn);
	}

	/** Told on the UI thread of an image that was loaded (null when it failed). */
	public interface OnImageLoadedListener {
		void imageLoaded(String loadUri, String saveUri, Bitmap bmp);
	}

	/**
	 * Wraps each bitmap decoded by openBitmapBySize so live images can be counted through
	 * getObjectsCount.
	 */
	public static LeaksManager leaksManager = new LeaksManager("Images");
	
	public static int getObjectsCount()
	{
		return leaksManager.getCheckAndCount();
	}
	
	/**
	 * Divisor applied to COVER_WIDTH and COVER_HEIGHT in openCover; raising it shrinks the target
	 * and so raises the sample size.
	 */
	public static int CoverSize = 1;
	
	/**
	 * Decodes the whole stream with the given inSampleSize. On OutOfMemoryError it calls itself
	 * with size + 1 while size is below 4, so a call starting at 1 can try sizes 1, 2, 3 and 4
	 * before returning null.
	 */
	private static Bitmap download_bitmap(InputStream instream, int size) throws IOException
	{
		Bitmap bitmap = null;
		
		// Rewinds the stream so each recursive retry decodes from the first byte; this needs a
		// stream that supports reset.
		instream.reset();
		
		DebugUtils.Logging(2, TAG, "download_bitmap!!"+String.valueOf(size));
		
		boolean is_out_of_mem = false;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inTempStorage = new byte[256];
			options.inSampleSize = size;
			
			bitmap = BitmapFactory.decodeStream( instream,  null,  options );			
		} catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			DebugUtils.Logging(1, TAG, "Out of memory!!!"+String.valueOf(size));
			
			if (bitmap != null)
			{
				DebugUtils.Logging(2, TAG, "recycle bitmap");
	      	    bitmap.recycle();
	      	    bitmap = null;
			}
			
			is_out_of_mem = true;
		}
		// retry with a larger sample size after running out of memory
		if (is_out_of_mem && (size < 4))
		{
			DebugUtils.Logging(0, TAG, "download bitmap "+String.valueOf(size));
			bitmap = download_bitmap(instream, size + 1);
		}
		
		return bitmap;
	}	

	/**
	 * Copies the stream to fn in 1 KB chunks, creating missing parent directories first. Returns
	 * the file length in bytes, or 0 if the file could not be opened or written.
	 */
	private static long download_save_file(InputStream instream, String fn)
	{
		long result = 0;
		
		File file = new File(fn);
		File parent_file = file.getParentFile();
		if (parent_file != null)
			parent_file.mkdirs();
		
		FileOutputStream foutput = null;
		try {
			foutput = new FileOutputStream(file);
		
			byte data[] = new byte[1024];
			int count;
			
			while ((count = instream.read(data)) != -1) 
			{
	             foutput.write(data, 0, count);
			}
	    	
	    	// The channel size is read before closing, while the stream is still open.
	    	result = foutput.getChannel().size();
	    	
	    	foutput.flush();
	    	foutput.close();		
	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Closes and removes the partly written file, as saveBitmap does.
			try {
				foutput.close();
			} catch (IOException e1) {
			}
			file.delete();
		}
		
		return result;
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 100 and returns the bytes written. Returns 0 when
	 * bitmap is null or writing fails.
	 */
	public static long saveBitmap(Bitmap bitmap, String fn) throws FileNotFoundException
	{
		long result = 0;
		
		if (bitmap != null)
		{
			// The check trims fn, but the replace runs on the untrimmed name and changes every
			// ".*" in it, not just the last one.
			if (fn.trim().endsWith(".*"))
			{
				fn = fn.replace(".*", ".jpg");
			}
			
			File file = new File(fn);
			File parent_file = file.getParentFile();
			if ((parent_file != null) && (!parent_file.exists()))
			{
				parent_file.mkdirs();
			}			
			
			FileOutputStream foutput = null;
			try 
			{
				foutput = new FileOutputStream(file);
			
		    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, foutput); 
		    	
		    	DebugUtils.Logging(2, TAG, "Save Bitmap="+fn);
		    	
		    	// Measures the output through the open channel before it is closed, so result is
		    	// the compressed JPEG length.
		    	result = foutput.getChannel().size();
		    	
		    	foutput.flush();
		    	foutput.close();
		    	
			} catch (IOException e) 
			{
				DebugUtils.Logging(2, TAG, "IOException");
				e.printStackTrace();
				// Closes and removes the partly written file so a failed save leaves nothing behind.
				if (foutput != null)
					try {
						foutput.close();
					} catch (IOException e1) {
					}
				file.delete();
			}
		}
		
		return result;
	}
	
	/**
	 * Decodes a file in two passes when size is 0. The first pass reads only the bounds and picks
	 * a sample size from the pixel count. The second decodes with RGB_565 to halve the memory per
	 * pixel. Returns null on a missing file, an I/O error or running out of memory.
	 */
	private static Bitmap openBitmapBySize(String iUrl, int size, boolean is_purgeable)
	{
		Bitmap bitmap = null;
		InputStream instream = null;
	
    	try 
    	{ 
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (size == 0)
			{
				// read only the bounds to pick a sample size
				options.inJustDecodeBounds = true;
				// The bounds pass consumes the stream, so the file is reopened for the real
				// decode.
				instream = new FileInputStream(iUrl);
				BitmapFactory.decodeStream( instream,  null,  options );
				instream.close();
		        // Integer division of the pixel count by MAX_IMAGE_PIXELS. For example, 4000x3000
		        // gives 12,000,000 / 2,097,152 = 5, while 2000x1500 gives 1. The max keeps the
		        // result at least 1.
		        size = Math.max(1, (options.outHeight * options.outWidth / MAX_IMAGE_PIXELS));
		        options.inJustDecodeBounds = false;
			}
			options.inSampleSize = size;
			options.inPurgeable = is_purgeable;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			DebugUtils.Logging(3, TAG, "openBitmap: ("+String.valueOf(size) +") "+iUrl);
			instream = new FileInputStream(iUrl);
			bitmap = leaksManager.monitorObject(BitmapFactory.decodeStream( instream,  null,  options ));
			
			instream.close();

			
    	} catch(OutOfMemoryError e)
    	{
    		e.printStackTrace();
    		
    		if (bitmap != null)
    		{
	      	    bitmap.recycle();
	      	    bitmap = null;
    		}
    		if (instream != null)
    			try {
    				instream.close();
    			} catch (IOException e1) {
    			}
    	} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}	
	
	/**
	 * Returns null without decoding when the path is missing or is a directory. When size is below
	 * 4 and the first decode fails, it garbage-collects and retries at the same size, then once
	 * more at a larger size. For example, size 0 tries 0, 0, 2 and size 2 tries 2, 2, 3; size 4 or
	 * more gets a single attempt.
	 */
	public static Bitmap openBitmap(String iUrl, int size, boolean is_purgeable)
	{
		Bitmap bitmap = null;
		
		// Unlike saveBitmap, the name is not trimmed before the ".*" check.
		if (iUrl.endsWith(".*"))
		{
			iUrl = iUrl.replace(".*", ".jpg");
		}   	

    	File file = new File(iUrl);
    	if (!file.exists() || file.isDirectory())
    	{
    		return bitmap;
    	}	
		
		bitmap = openBitmapBySize(iUrl, size, is_purgeable);
		
		if ((bitmap == null) && (size<4))
		{
			System.gc();
			
			bitmap = openBitmapBySize(iUrl, size, is_purgeable);
			
			if (bitmap == null)
			{
				int req_size;
				
				System.gc();
			
				if (size == 0)
					req_size = 2;
				else
					req_size = size+1;
				
				DebugUtils.Logging(0, TAG, "open bitmap "+String.valueOf(req_size));
				bitmap = openBitmapBySize(iUrl, req_size, is_purgeable);				
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Decodes a file scaled toward the cover dimensions as a purgeable RGB_565 bitmap. After an
	 * OutOfMemoryError it falls back to openBitmap with a larger sample size. Returns null if the
	 * file does not exist.
	 */
	public static Bitmap openCover(String iUrl)
	{
		Bitmap bitmap = null;
		boolean is_out_of_mem = false;
		
		int size = 2;
		InputStream instream2 = null;
		File file = new File(iUrl);
		if (!file.exists())
		{
			return null;
		}		
		
    	try
    	{ 
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			InputStream instream = new FileInputStream(iUrl);
			BitmapFactory.decodeStream( instream,  null,  options );
			instream.close();
			
	        // Uses the larger of the width and height ratios so both dimensions fit. For example,
	        // a 600x800 image with CoverSize 1 gives max(600/150, 800/200) = 4. An image smaller
	        // than the target gives 0, which the decoder treats like 1.
	        size = Math.max((options.outWidth / (COVER_WIDTH/CoverSize)), (options.outHeight / (COVER_HEIGHT/CoverSize)));
	        
			options.inSampleSize = size;		
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			
			DebugUtils.Logging(3, TAG, "openBitmap: ("+String.valueOf(size) +") "+iUrl);
			
			instream2 = new FileInputStream(iUrl);
			
			options.inTempStorage = new byte[2048];
        	options.inPreferredConfig = Bitmap.Config.RGB_565;
        	      			
			bitmap = BitmapFactory.decodeStream( instream2,  null,  options );
			instream2.close();
			
    	} catch(OutOfMemoryError e)
    	{
    		e.printStackTrace();
    		
    		is_out_of_mem = true;
			DebugUtils.Logging(1, TAG, "Out of memory!!!"+String.valueOf(size));
    		
    		if (bitmap != null)
    		{
	      	    DebugUtils.Logging(2, TAG, "recycle bitmap");
	      	    bitmap.recycle();
	      	    bitmap = null;
    		}
    		if (instream2 != null)
    			try {
    				instream2.close();
    			} catch (IOException e1) {
    			}
    	} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
		DebugUtils.Logging(3, TAG, "Memory Used ("+String.valueOf(size) +") "+String.valueOf(DebugUtils.getMemoryUsedSize()));		
		
    	// The fallback runs only after running out of memory. A size of 3 retries through
    	// openBitmap at 4, and openBitmap does no further retries from there.
    	if (is_out_of_mem && (size <= 5))
		{
			int req_size = 2;
			if (size == 0)
				req_size = 2;
			else
				req_size = size+1;
			
			DebugUtils.Logging(0, TAG, "open bitmap "+String.valueOf(req_size));		
			bitmap = openBitmap(iUrl, req_size, true);
		}
		
		return bitmap;
	}
	
	/**
	 * Builds the GET request. The HttpGet constructor throws IllegalArgumentException on a
	 * malformed URI, which is turned into null so callers can return early.
	 */
	private static HttpGet httpRequestion(String encodeUrl)
	{
		HttpGet httpRequest = null;
		try
		{
			httpRequest = new HttpGet(encodeUrl);
		} catch(IllegalArgumentException  e)
		{
			e.printStackTrace();
			Log.d(TAG, "Abort Http Get ["+encodeUrl+"]");
			httpRequest = null;
		}
		
		return httpRequest;
	}
	
	/**
	 * Downloads an image and decodes it at full size, with decoding retrying at larger sample
	 * sizes on out-of-memory. Returns null for an empty URL, a bad URI or an I/O error. Each
	 * HttpClient created here is shut down before returning.
	 */
	public static Bitmap downloadImage(String iUrl)
    {
		if ((iUrl==null) || (iUrl.equals("")))
		{
			DebugUtils.Logging(0, TAG, "Error! Download length link is null!!");
			return null;
		}

		// Percent-encodes only brackets and spaces. For example, "a b[1].jpg" becomes
		// "a%20b%5B1%5D.jpg"; every other character is sent as given.
		String encodeUrl = iUrl.replace("[", "%5B").replace("]", "%5D").replace(" ", "%20");
        HttpClient httpclient = null;
        HttpResponse response = null;
        HttpEntity entity = null;
        HttpURLConnection conn = null;
        BufferedInputStream buf_stream = null;
		Bitmap bitmap = null;
		boolean isSuccess = false;
        try
        {
        	DebugUtils.Logging(2, TAG, "Starting loading image by URL: " + encodeUrl);   	

        	if (encodeUrl.endsWith(".*"))
        	{
        		// unknown extension: try .jpg first, fall back to .png if an HTML page comes back
            	DebugUtils.Logging(2, TAG, "Try get URL ends by JPG");   	
        		HttpGet httpRequest = httpRequestion(encodeUrl.replace(".*", ".jpg"));
        		if (httpRequest == null)
        			return null;
        		
        		httpclient = new DefaultHttpClient();
        		response = httpclient.execute(httpRequest);
        	
        		Header[] hh = response.getHeaders("Content-Type");
        		// Only the first Content-Type header is checked, and it must equal "text/html"
        		// exactly.
        		if ((hh.length>0) && hh[0].getValue().equals("text/html"))
        		{
                	DebugUtils.Logging(2, TAG, "Try get URL ends by PNG");   	
            		httpRequest = httpRequestion(encodeUrl.replace(".*", ".png"));
            		if (httpRequest == null)
            			return null;

            		// The first client is shut down before a new one is created for the ".png"
            		// attempt, so only one connection manager stays open.
            		httpclient.getConnectionManager().shutdown();
            		httpclient = new DefaultHttpClient();
            		response = httpclient.execute(httpRequest);        			
        		}
        		
        	} else
        	{
        		HttpGet httpRequest = httpRequestion(encodeUrl);
        		if (httpRequest == null)
        			return null;

        		httpclient = new DefaultHttpClient();
        		response = httpclient.execute(httpRequest);        			
        	}

        	
	       	entity = response.getEntity();
	
	        // Buffering the entity gives download_bitmap a stream it can reset for its
	        // out-of-memory retries.
	        BufferedHttpEntity buffHttpEntity = new BufferedHttpEntity(entity);
	
	        InputStream instream = buffHttpEntity.getContent();
	        
	        bitmap = download_bitmap(instream, 1);
	        instream.close();
	        instream = null;
	        
        } catch(IllegalArgumentException  e)
        {
    		e.printStackTrace();
    		return null;
        }
         catch (IOException e) {
        	e.printStackTrace();
        	DebugUtils.Logging(3, TAG, encodeUrl+" does not exists");
        	return null;
		} finally
        {
            if (httpclient != null)
            	httpclient.getConnectionManager().shutdown();
            if (isSuccess)
            {
	        	try {
					buf_stream.close();
					if (conn != null)
						conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        
		return bitmap;
	}
	
	/**
	 * Downloads a URL to fn using clients with the connection and socket timeouts set. Returns 0
	 * on failure. Returns 1 when the final response is HTML, in which case nothing is saved.
	 * Otherwise it returns the number of bytes written.
	 */
	public static long downloadAndSaveFile(String iUrl, String fn)
    {
		if ((iUrl==null) || (iUrl.equals("")))
		{
			DebugUtils.Logging(0, TAG, "Error! Download length link is null!!");
			return 0;
		}

		String encodeUrl = iUrl.replace("[", "%5B").replace("]", "%5D").replace(" ", "%20");
        HttpClient httpclient = null;
        HttpResponse response = null;
        HttpEntity entity = null;
        HttpURLConnection conn = null;
        BufferedInputStream buf_stream = null;
		long file_size = 0;
		boolean isSuccess = false;
        try
        {
        	DebugUtils.Logging(2, TAG, "Starting loading image by URL: " + encodeUrl);
        	// The saved file gets ".jpg" even when the content comes from the ".png" fallback.
        	if (fn.trim().endsWith(".*"))
			{
				fn = fn.replace(".*", ".jpg");
			}
        	
        	HttpParams httpParams = new BasicHttpParams();
        	HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
        	HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);

        	if (encodeUrl.endsWith(".*"))
        	{
        		// unknown extension: try .jpg first, fall back to .png if an HTML page comes back
            	DebugUtils.Logging(2, TAG, "Try get URL ends by JPG");   	
        		HttpGet httpRequest = httpRequestion(encodeUrl.replace(".*", ".jpg"));
        		if (httpRequest == null)
        			return 0;
        		
        		httpclient = new DefaultHttpClient(httpParams);
        		response = httpclient.execute(httpRequest);
        		response.setParams(httpParams);
        	
        		Header[] hh = response.getHeaders("Content-Type");
        		if ((hh.length>0) && hh[0].getValue().equals("text/html"))
        		{
                	DebugUtils.Logging(2, TAG, "Try get URL ends by PNG");   	
            		httpRequest = httpRequestion(encodeUrl.replace(".*", ".png"));
            		if (httpRequest == null)
            			return 0;

            		httpclient.getConnectionManager().shutdown();
            		httpclient = new DefaultHttpClient(httpParams);
            		response = httpclient.execute(httpRequest);        			
        			response.setParams(httpParams);
        		}
        		
        	} else
        	{
        		HttpGet httpRequest = httpRequestion(encodeUrl);
        		if (httpRequest == null)
        			return 0;

        		httpclient = new DefaultHttpClient(httpParams);
        		response = httpclient.execute(httpRequest);        			
        		response.setParams(httpParams);
        	}

    		// an HTML answer means the file itself is not available
    		Header[] hh = response.getHeaders("Content-Type");
    		// The HTML check is repeated after the fallback, so an HTML answer to the ".png"
    		// request or to a plain URL also returns 1.
    		if ((hh.length>0) && hh[0].getValue().equals("text/html"))
    		{
    			Log.e(TAG, "File not available now! (" + encodeUrl + ")");
    			return 1;
    		}
        	
	       	entity = response.getEntity();

	       	if (entity == null)
	       		return 0;
	       	
	        BufferedHttpEntity buffHttpEntity = new BufferedHttpEntity(entity);
	
	        InputStream instream = buffHttpEntity.getContent();
	        
			file_size = download_save_file(instream, fn);
	        instream.close();
	        instream = null;
	        
	        
        }catch (OutOfMemoryError ex)
        {
        	ex.printStackTrace();
        	System.gc();
        	return 0;
        } catch(SocketTimeoutException  e)
        {
    		e.printStackTrace();
    		return 0;
        } catch(IllegalArgumentException  e)
        {
    		e.printStackTrace();
    		return 0;
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        	Log.e(TAG, "IllegalStateException: link="+iUrl);
        	return 0;
        } catch (IOException e) {
        	e.printStackTrace();
        	DebugUtils.Logging(3, TAG, encodeUrl+" does not exists");
        	return 0;
		} finally
        {
            if (httpclient != null)
            	httpclient.getConnectionManager().shutdown();
            if (isSuccess)
            {
	        	try {
					buf_stream.close();
					if (conn != null)
						conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        
		return file_size;
	}	
	

	/**
	 * Creates the connection with both timeouts set and lets the optional callback add headers
	 * before anything is sent. The connection is not opened here.
	 */
	private static HttpURLConnection openConnection(String encodeUrl, OnHttpHeaderSet onHttpHeaderSet) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new java.net.URL(encodeUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT_CONNECTION);
		conn.setReadTimeout(TIMEOUT_SOCKET);
		if (onHttpHeaderSet != null)
			onHttpHeaderSet.setHttpProperty(conn);
		return conn;
	}

	/**
	 * Reading the content type makes the connection send the request. The match ignores case and
	 * accepts suffixes such as "; charset=utf-8".
	 */
	private static boolean isHtml(HttpURLConnection conn)
	{
		String type = conn.getContentType();
		return type != null && type.toLowerCase().startsWith("text/html");
	}

	/**
	 * downloadAndSaveFile with the request headers set by onHttpHeaderSet (may be null). Returns
	 * 0 on failure, 1 when an HTML page came back in place of the file (nothing is saved), else
	 * the bytes written.
	 */
	public static long downloadAndSaveFile(String iUrl, String fn, OnHttpHeaderSet onHttpHeaderSet)
	{
		if ((iUrl==null) || (iUrl.equals("")))
		{
			DebugUtils.Logging(0, TAG, "Error! Download length link is null!!");
			return 0;
		}
		String encodeUrl = iUrl.replace("[", "%5B").replace("]", "%5D").replace(" ", "%20");
		if (fn.trim().endsWith(".*"))
			fn = fn.replace(".*", ".jpg");
		HttpURLConnection conn = null;
		try
		{
			DebugUtils.Logging(2, TAG, "Starting loading image by URL: " + encodeUrl);
			if (encodeUrl.endsWith(".*"))
			{
				// unknown extension: try .jpg first, fall back to .png if an HTML page comes back
				conn = openConnection(encodeUrl.replace(".*", ".jpg"), onHttpHeaderSet);
				if (isHtml(conn))
				{
					// The ".jpg" connection is disconnected before it is replaced, because the
					// finally block sees only the last one.
					conn.disconnect();
					conn = openConnection(encodeUrl.replace(".*", ".png"), onHttpHeaderSet);
				}
			} else
				conn = openConnection(encodeUrl, onHttpHeaderSet);

			// The HTML test runs before the status check, so an HTML error page returns 1 rather
			// than 0.
			if (isHtml(conn))
			{
				Log.e(TAG, "File not available now! (" + encodeUrl + ")");
				return 1;
			}
			// Any 4xx or 5xx status returns 0 before the body is read.
			if (conn.getResponseCode() >= 400)
				return 0;
			InputStream instream = conn.getInputStream();
			long file_size = download_save_file(instream, fn);
			instream.close();
			return file_size;
		} catch (OutOfMemoryError ex)
		{
			ex.printStackTrace();
			System.gc();
			return 0;
		} catch (IOException e) {
			DebugUtils.Logging(3, TAG, encodeUrl+" does not exists: "+e);
			return 0;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		} finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

}
