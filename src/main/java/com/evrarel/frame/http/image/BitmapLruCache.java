/*
 * Memory cache for bitmaps that counts each entry by its byte size, so the constructor's maxSize
 * is a byte budget. A bitmap leaving the cache by eviction, remove or replacement is recycled,
 * unless it is the same object as the new value.
 */
package com.evrarel.frame.http.image;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

/**
 * Bitmap内存缓存，按字节数计算大小，移除时回收Bitmap
 */
public class BitmapLruCache extends LruCache {

	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	protected int sizeOfBitmap(Object key, Bitmap value) {
		// A null or already recycled value falls back to LruCache's default size of 1.
		if(value == null || value.isRecycled()) return super.sizeOf(key, value);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return value.getByteCount();
		}else{
			return value.getRowBytes()  * value.getHeight();
		}
	}
	
	protected void recycleEvicted(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
		if(oldValue == null || oldValue == newValue || oldValue.isRecycled()) return;
		
		oldValue.recycle();
	}
	
	@Override
	protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
		recycleEvicted(evicted, key, (Bitmap) oldValue, (Bitmap) newValue); 
	}
	
	@Override
	protected int sizeOf(Object key, Object value) {
		return sizeOfBitmap(key, (Bitmap) value);
	}
}
