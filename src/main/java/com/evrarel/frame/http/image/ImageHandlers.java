/*
 * Pluggable stages of the image pipeline: interfaces for decoding, custom cache load and save, and
 * display, plus the default disk cache and stream decoder that ImageRequestManager falls back to.
 * The disk cache turns a request into two candidate files from its cache path and two cache keys.
 * It writes only the first file and reads whichever one exists first. The decoder reads the image
 * bounds and picks a sample size from the scale mode and the screen size. It then decodes the
 * rewound stream and centre-crops for EXACT.
 */
package com.evrarel.frame.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.evrarel.frame.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageHandlers {

	/**
	 * 图片解码接口，默认实现为{@link StreamImageDecoder}
	 */
	public static interface ImageDecoder {
		public Bitmap decode(ImageRequest request);
	}
	
	/**
	 * 图片缓存加载接口，默认实现为{@link FileDiskCache}
	 */
	public static interface LoadListener {
		/** 保存图片到缓存，如果返回false会继续执行默认保存 */
		public boolean save(ImageRequest request, Bitmap bitmap) throws IOException;
		/** 从缓存中加载图片，返回null时继续使用默认缓存加载 */
		public Bitmap load(ImageRequest request);
	}
	
	/**
	 * 图片加载完成事件接口，默认实现中直接在ImageView中显示图像，如果返回false，则调用默认流程
	 */
	public static interface ImageDisplayer {
		public boolean onDisplay(ImageTarget target, Drawable drawable);
	}
	
	/**
	 * 图片磁盘缓存控制
	 */
	public static class FileDiskCache implements LoadListener {

		private Context context;
		
		public FileDiskCache(Context context) {
			super();
			this.context = context;
		}

		@Override
		public boolean save(ImageRequest request, Bitmap bitmap) throws IOException {
			File[] files = getCacheFiles(request);
			if(files != null) {
				BitmapUtils.saveBitmap(files[0], bitmap);
			}
			
			// True is returned even when the files could not be resolved and nothing was written.
			return true;
		}
		
		/** 获取两个候选缓存文件，加载时优先使用第0项 */
		public File[] getCacheFiles(ImageRequest request) {
			// Any failure while building keys or files gives null, which save skips and load
			// treats as a miss.
			try {
				File[] files = new File[2];
				String[] names = request.getCacheKeys(context);
				files[0] = BitmapUtils.getCacheFile(context, request.getCachePath() + names[0]);
				files[1] = BitmapUtils.getCacheFile(context, request.getCachePath() + names[1]);
				return files;
			}catch (Exception e) {
				return null;
			}
		}

		@Override
		public Bitmap load(ImageRequest request) {
			File[] files = getCacheFiles(request);
			if(files == null) return null;
			
			File file;
			// The first key's file wins; the second is only a fallback for reading.
			if(files[0].exists()) {
				file = files[0];
			}else if(files[1].exists()){
				file = files[1];
			}else{
				return null;
			}
			
			return BitmapUtils.decodeFile(file);
		}
	}
	
	/** 图片解码器 */
	public static class StreamImageDecoder implements ImageDecoder {

		private Context context;
		private UriStreamOpener opener;
		
		public StreamImageDecoder(Context context) {
			super();
			this.context = context;
			
			if(this.opener == null) {
				this.opener = new UriStreamOpener(context);
			}
		}

		private Bitmap scaleBitmap(ImageRequest request, Bitmap bitmap) {
			float width = bitmap.getWidth();
			float height = bitmap.getHeight();
			
			switch (request.scaleMode) {
			case EXACT:
				// The larger ratio makes the scaled image cover both target sides. Example: a
				// 400x300 bitmap and a 200x200 request give ratio max(0.5, 0.667) = 0.667, a
				// source region of min(300, 400) x min(300, 300) = 300x300, and 200x200 after
				// scaling.
				float ratio = Math.max(request.width/width, request.height/height);
				Matrix m  = new Matrix();
				m.setScale(ratio, ratio);
				int widthPix = (int)Math.min(request.width/ratio, width);
				int heightPix = (int)Math.min(request.height/ratio, height);
				
				// Offsets centre the region. In the example, x = (400-300)/2 = 50 and y = 0, so
				// equal strips are cut from the left and the right.
				bitmap = Bitmap.createBitmap(bitmap, (int) Math.max(width - widthPix, 0) / 2, (int) Math.max(height - heightPix, 0) / 2, widthPix, heightPix, m, true);
				break;
			default:
			}
			return bitmap;
		}

		@Override
		public Bitmap decode(ImageRequest request) {
			if(request == null) return null;
			
			if(request.uri == null) {
				throw new IllegalStateException("未设置CacheImage图片源Uri，如果使用Attach加载图片，请指定DecodeImageCallback");
			}
			
			BitmapFactory.Options opt = PathUtils.createDecodeOptions();
			InputStream is = null;
			Bitmap result = null;
			try{
				is = opener.openUriWithSize(request.uri, request.fallbackSize);
				Bitmap bmp;
				// Marks the start so that reset can rewind the stream for the full decode after
				// the bounds-only pass.
				is.mark(is.available());
				opt.inJustDecodeBounds = true;	// 先只解码图片尺寸
				opt.inPreferredConfig = request.bitmapConfig;
				BitmapFactory.decodeStream(is, null, opt);
				
				Point p = ImageRequestManager.getInstance(context).getScreenSize();
				// Screen-based floor on the sample size, with 20% slack. Example: a 4000x3000
				// image on a 1080x1920 screen gives floor(3000/2304) = 1 and floor(4000/1296) = 3,
				// so 3.
				double maxPixPerDiv = Math.max(Math.floor(opt.outHeight * 1.0/(p.y * 1.2)),
						Math.floor(opt.outWidth * 1.0/(p.x * 1.2)));
				
				switch (request.scaleMode) {
				case WRAP_VIEW:
				case EXACT:
					// A missing dimension yields no bitmap, and the manager then shows the
					// placeholder.
					if(request.width <= 0 || request.height <= 0) return  null;
					// The smaller per-side ratio keeps both sides at least the requested size. For
					// 4000x3000 and 200x200 this is min(15, 20) = 15, and max(3, 15) = 15.
					// BitmapFactory may round this down to a power of two.
					opt.inSampleSize = (int) Math.max(maxPixPerDiv, Math.min(Math.floor(opt.outHeight * 1.0/request.height), Math.floor(opt.outWidth * 1.0/request.width)));
					break;
				case LIMIT_WIDTH:
					if(request.width <= 0) return  null;
					opt.inSampleSize = (int) Math.max(maxPixPerDiv, Math.floor(opt.outWidth * 1.0/request.width));
					break;
				case LIMIT_HEIGHT:
					if(request.height <= 0) return  null;
					opt.inSampleSize = (int) Math.max(maxPixPerDiv, Math.floor(opt.outHeight * 1.0/request.height));
					break;
				default:
					break;
				}
				
				try {
					is.reset();
				} catch (Exception e) {
				}
				opt.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeStream(is, null, opt);
				result = scaleBitmap(request, bmp);
				
				// createBitmap returned a new bitmap, so the full-size intermediate is freed here.
				if (bmp != result) {
					bmp.recycle();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					if(is != null) {
						is.close();
					}
				} catch (Exception e) {
				}
			} 
			return result;
		}
	}	
}
