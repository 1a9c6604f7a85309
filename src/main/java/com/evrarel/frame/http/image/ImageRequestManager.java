/*
 * Singleton that loads images into ImageTarget views. The main thread calls load, which serves a
 * memory hit at once or shows the placeholder and queues the request. startNextTask moves queued
 * requests onto the executor, up to maxConcurrent at a time. A LoadTask checks memory, then the
 * custom or default disk cache, then the custom or default decoder, and stores the result in the
 * memory cache. It then posts to the main handler, which reads the bitmap back from memory and
 * displays it if the target still wants this request. After a delay the task writes newly decoded
 * bitmaps to disk. The queue and runningCount are touched only on the main thread.
 */
package com.evrarel.frame.http.image;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.evrarel.frame.util.PathUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * 图片请求管理器，负责图片的缓存、解码和显示
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ImageRequestManager {

	private static ImageRequestManager instance;
	private Context appContext;
	/**
	 * Because sizeOf counts bytes, this budget is a sixth of the heap limit. For example, a 192 MB
	 * limit allows 32 MB of bitmaps.
	 */
	private BitmapLruCache memoryCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory()/6));
	private ExecutorService executor;
	private ArrayList<ImageRequest> queue = new ArrayList<ImageRequest>();
	private ArrayList<ImageRequest> requestList = new ArrayList<ImageRequest>();
	private int maxConcurrent = 5;
	private int runningCount = 0;
	/**
	 * Chooses whether load appends or prepends to the queue. When true, load also skips its memory
	 * check.
	 */
	private boolean fifo = false;
	private MainThreadHandler mainHandler;
	private ImageHandlers.ImageDecoder decoder;
	private ImageHandlers.LoadListener diskCache;
	private Point screenSize = new Point(0, 0);
	
	private ImageRequestManager() {
	}
	
	private ImageRequestManager(Context context) {
		this.appContext = context;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenSize = PathUtils.getScreenSize(wm);
		
		this.executor = ThreadPools.createImageExecutor();
		this.mainHandler = new MainThreadHandler(this.appContext.getMainLooper());
		this.decoder = new ImageHandlers.StreamImageDecoder(context);
		this.diskCache = new ImageHandlers.FileDiskCache(context);
	}
	
	public static ImageRequestManager getInstance(Context context) {
		if(instance == null) {
			// Only the application context is kept, so the singleton does not hold an Activity.
			instance = new ImageRequestManager(context.getApplicationContext());
		}
		return instance;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void displayBitmap(ImageRequest request, Bitmap bitmap) {
		BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
		displayDrawable(request, drawable);
	}
	
	private void displayDrawable(ImageRequest request, Drawable drawable) {
		ImageTarget target = request.target;
		boolean handled = false;
		if(request.displayer != null) {
			handled = request.displayer.onDisplay(target, drawable);
		}
		if(!handled) target.getView().setImageDrawable(drawable);
	}
	
	/**
	 * Starts at most one task per call. It is called after every load and every finished task,
	 * which keeps up to maxConcurrent tasks running while the queue is non-empty.
	 */
	private void startNextTask() {
		if(runningCount < maxConcurrent && queue.size() > 0) {
			ImageRequest request = queue.get(0);
			executor.execute(new LoadTask(request));
			runningCount++;	// raised here, on the main thread, before the next check
			queue.remove(request);
		}
	}

	@SuppressLint("NewApi")
	private void deliver(ImageRequest request) {
		ImageTarget target = request.target;
		Bitmap bitmap = getCachedBitmap(request);
		
		// The target has since been given a newer request, so this result is dropped.
		if(request != target.getImage()) {
			// 说明当前请求已经无效了,清除掉
			return;
		}
		
		if(bitmap != null) {
			displayBitmap(request, bitmap);
		}else{
			displayDrawable(request, request.placeholder );
		}
	}
	
	public Bitmap getCachedBitmap(ImageRequest request) {
		String[] names = request.getCacheKeys(appContext);
		// The same cache path + first key that LoadTask uses when storing, so deliver finds what
		// the task put in memory.
		return getBitmapFromMemory(request.getCachePath() + names[0]);
	}
	public Bitmap getBitmapFromMemory(String key) {
		return (Bitmap) memoryCache.get(key);
	}
	 
	public Point getScreenSize() {
		return screenSize;
	}

	public void putBitmap(String key, Bitmap bitmap) {
		Bitmap existBitmap = (Bitmap) memoryCache.get(key);
		if(existBitmap == bitmap) return;
		
		// Removing first fires entryRemoved, which recycles the old bitmap before the new one
		// takes the key.
		memoryCache.remove(key);
		memoryCache.put(key, bitmap);
	}
	
	public void load(ImageRequest request) {
		if(!fifo) {
			Bitmap bitmap = getCachedBitmap(request);
			if(bitmap != null) {
				displayBitmap(request, bitmap);
				return;
			}
		}
		
		// The placeholder is shown at once and stays until deliver replaces it.
		displayDrawable(request, request.placeholder);
		// With fifo false the newest request goes to the head and starts before older queued ones.
		// With fifo true requests run in arrival order.
		if(fifo) {
			queue.add(request);
		}else{
			queue.add(0, request);
		}
		startNextTask();
	}
	
	@SuppressLint("HandlerLeak")
	private class MainThreadHandler extends Handler {
		MainThreadHandler(Looper looper) {
			super(looper);
		}

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			runningCount--;	// 只能放到主线程中，否则会造成多线程问题
			deliver((ImageRequest) msg.obj);
			
			// 处理下一个Task
			startNextTask();
		}
	}
	
	private class LoadTask implements Runnable {
		private ImageRequest request;
		LoadTask(ImageRequest request) {
			this.request = request;
		}

		private Bitmap loadBitmap() {
			Bitmap bitmap = null;
			
			if(request != null) {
				if(request != request.target.getImage()) { // 说明在线程池中的任务此刻已经不是最新的请求了（已经有新请求替换掉了）
					return null;
				}
				
				boolean decodeNew = false;
				boolean fromMemory = false;
				String path = request.getCachePath();
				String[] names = request.getCacheKeys(appContext);
				String key = path + names[0];
				// A memory hit here skips both the disk and the decoders, and the bitmap is not
				// put again.
				bitmap = getBitmapFromMemory(key);
				
				if(bitmap == null) {
					if(request.useCache) {
						// A custom loadListener is tried first; a null result falls through to the
						// default disk cache.
						if(request.loadListener != null) {
							bitmap = request.loadListener.load(request);
							if(bitmap == null) {
								bitmap = diskCache.load(request);
							}
						}else{
							bitmap = diskCache.load(request);
						}
					}
				}else{
					fromMemory = true;
				}
				
				
				if(bitmap == null) {
					try {
						// A custom decoder is tried first; the default decoder runs if it is
						// absent or returns null.
						if(request.decoder != null) {
							bitmap = request.decoder.decode(request);
						}
						if(bitmap == null) {
							bitmap = decoder.decode(request);
						}
						decodeNew = true;
					}catch (Exception e) {
					}
				}
				
				if(bitmap != null) {
					if(!fromMemory) {
						putBitmap(key, bitmap);
					}
					
					// 只有新解码的图片才需要写入磁盘缓存
					if(!decodeNew) {
						// Only newly decoded bitmaps are returned, so deliverResult never rewrites
						// images that came from memory or disk.
						bitmap = null;
					}
				}
				
			}
			
			return bitmap;
		}

		private void deliverResult(Bitmap bitmap) {
			if(bitmap != null) {
				// Requests with caching off are never written to disk.
				if(!request.useCache) return;
				try {
					if(request.loadListener != null) {
						// A false return from the custom listener means it did not handle the
						// save, so the default disk cache writes it.
						if(!request.loadListener.save(request, bitmap)) {
							diskCache.save(request, bitmap);
						}
					}else{
						diskCache.save(request, bitmap);
					}
				}catch (Exception e) {
				}
			}
		}
		
		@Override
		public void run() {
			Bitmap bitmap = loadBitmap(); 
			// The bitmap is already in the memory cache, so the message carries only the request,
			// and deliver looks the bitmap up again.
			mainHandler.sendMessage(mainHandler.obtainMessage(0, request));	// 交给主线程处理
			try{ 
				Thread.sleep(500);
			}catch (InterruptedException e) {
			} // 延迟后再写入磁盘缓存
			
			deliverResult(bitmap);
		}
	}
}
