package org.welvovan.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.welvovan.common.android.ImageDownloader;

/**
 * Singleton utility class that acts as an image loading queue, executing each
 * load via a separate thread. The goal of this class is to prevent the UI
 * from blocking caused by the traditional method of loading an image
 * synchronously. Upon successful load, a user defined listener is notified
 * and will receive the downloaded Bitmap.
 * 
 */
public class ImageThreadLoader {
	
	private static final String TAG = "ImageThreadLoader";
    private static ImageThreadLoader loaderInstance = null;
    /**
     * Entries are soft references, so the garbage collector may clear a bitmap under memory
     * pressure. A present key does not guarantee a live bitmap.
     */
    private final Map<String, SoftReference<Bitmap>> Cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();
    private final Handler handler = new Handler();
    
    private QueueRunner runner = new QueueRunner();
    /**
     * A single worker thread drains Queue. loadImage starts it, or replaces it once it has
     * terminated. Queue and thread are used under the Queue lock.
     */
    private Thread thread = new Thread(runner);
    
 
   /**
    * Returns static singleton instance of ImageThreadLoader class.
    * @return - single instance of ImageThreadLoader class.
    */
    
    public static ImageThreadLoader getInstance() {
    	// Created lazily. The Handler field binds to the looper of the thread that first calls
    	// this, so listeners are posted to that thread.
    	if(loaderInstance == null) { loaderInstance = new ImageThreadLoader(); }
    	return loaderInstance;
    }
    
    /**
     * Interface definition for a listener that will be called when a new
     * incoming image download is complete and ready for use.
     *
     */
    public interface ImageLoadedListener {
    	public void imageLoaded(Bitmap imageBitmap);
    }
 
    /**
     * The QueueItem class acts as the data structure for items placed onto
     * the image processing queue.
     * 
     */
    private final class QueueItem {
    	public String uri;
    	public ImageLoadedListener listener;
    }
    
 
    private class QueueRunner implements Runnable {
    	
    	public void run() {
    		synchronized(this) {
	    		// Runs until the queue is empty, then leaves a fresh unstarted thread, which the
	    		// next loadImage call starts.
	    		while(true) {
	    			final QueueItem item;
	    			synchronized(Queue) {
	    				if(Queue.size() == 0) { thread = new Thread(runner); break; }
	    				item = Queue.remove(0);
	    			}
	    			if(item != null && Cache != null) {
	                    if(Cache.containsKey(item.uri) && Cache.get(item.uri) != null) {
	                    	// Cache hit: the listener runs later through the handler. If the soft
	                    	// reference is cleared by then, the listener receives null.
	                    	handler.post(new Runnable() {
	                            public void run() { 
	                            	if(item.listener != null) {
	                            		Bitmap bmp = null;
	                            		SoftReference<Bitmap> cached = Cache.get(item.uri.toString());
	                            		if(cached != null) {
	                            			bmp = cached.get();
		                            		item.listener.imageLoaded(bmp);
	                            		}                         	                           		
	                            	}
	                            }
	                        });
	                    } else {
	                    	if(item.uri.startsWith("http://")) {
		                    	try {
									Bitmap bmp = readBitmapFromNetwork(new URL(item.uri));
		                            // A null result is neither cached nor reported; the listener
		                            // is never called for a failed load.
		                            if(bmp != null) {
			                        	Cache.put(item.uri.toString(), new SoftReference<Bitmap>(bmp));
			                            handler.post(new Runnable() {
			                                public void run() { if(item.listener != null) { item.listener.imageLoaded(bmp); } }
			                            });
			                        }
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}                          
	                    	} else {
	                    		final Bitmap bmp = ImageDownloader.openCover(item.uri);
	                    		if(bmp != null) {
		                        	Cache.put(item.uri.toString(), new SoftReference<Bitmap>(bmp));
		                            handler.post(new Runnable() {
		                                public void run() { if(item.listener != null) { item.listener.imageLoaded(bmp); } }
		                            });
			                    } 
	                    	}	                    	
	                    } 
	    			}                
	    		}
	    	}
    	}
    }
 
    public Bitmap loadImage(String uri, ImageLoadedListener listener) throws MalformedURLException {
    	// A live cached bitmap is returned directly and the listener is not called. A cleared
    	// reference is removed so the URI is queued again.
    	if(Cache.containsKey(uri)) {
	    	SoftReference<Bitmap> ref = Cache.get(uri);
	    	if(ref != null) {
	    		Bitmap bmp = ref.get();
    			if(bmp!=null) { return bmp; }
    			else { Cache.remove(uri); }
	    	}
    	}
    	
    	QueueItem item = new QueueItem();
    	item.uri = uri;
    	item.listener = listener;
    	synchronized(Queue) {
	    	Queue.add(item);
	    	// If getState throws, BLOCKED is used, and neither start branch runs.
	    	Thread.State state = Thread.State.WAITING;
	    	try {
	    		state = thread.getState();
	    	} catch (ArrayIndexOutOfBoundsException ex) {
	    		state = Thread.State.BLOCKED;
	    	}
	    	// Only NEW and TERMINATED start a thread. A worker that is still running picks the new
	    	// item from the queue.
	    	if(state == Thread.State.NEW) {
	    		thread.start();
	    	} else if(state == Thread.State.TERMINATED) {
	    		thread = new Thread(runner);
	    		thread.start();
	    	}    	
    	}
    	// null means the bitmap, if it loads, arrives through the listener.
    	return null;   	
        
    }
    
    /**
     * Returns null on I/O failure or when BitmapFactory cannot decode the stream.
     */
    public static Bitmap readBitmapFromNetwork(URL url) {    	
		InputStream is = null;
		BufferedInputStream bis = null;
		Bitmap bmp = null;
		try {
			URLConnection conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			bmp = BitmapFactory.decodeStream(bis);  
		} catch (MalformedURLException ex) {
			Log.e(TAG, "Bad ad URL", ex);
		} catch (IOException ex) {
			Log.e(TAG, "Could not get remote ad image", ex);
		} finally {
			try {
				if(is != null) {
					is.close();
				}
				if(bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "Error closing stream.");
			}
		}
		return bmp;
    }
 
   
 
}
