/*
 * Scales, watermarks and saves bitmaps, and loads images into views through GlideHelper.
 * saveBitmap writes PNGs under FileOpUtils.imageDir and then asks the media scanner to index the
 * file. The two load methods share the same cache settings, and the second also sets a drawable.
 */
package com.evrarel.fancytext.util

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.support.annotation.DrawableRes
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.glide.GlideHelper
import com.evrarel.frame.util.Logger
import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    fun scaleBitmap(src: Bitmap, scale: Float): Bitmap? {
        val h = src.height
        val w = src.width
        val matrix = Matrix()
        // Only shrinking is done: any scale of 1 or more returns src untouched, while 0.5 on an
        // 800x600 bitmap gives 400x300.
        val resizeScale = Math.min(1f, scale)
        if (resizeScale == 1f) {
            return src
        }
        matrix.postScale(scale, resizeScale)
        val resizedBitmap = Bitmap.createBitmap(src, 0, 0, w, h, matrix, false)
        if (!src.isRecycled) {
            // Once the new bitmap is made, the source is recycled, so callers must not use src
            // after this call.
            src.recycle()
        }
        return resizedBitmap
    }

    fun addWatermark(bitmap: Bitmap?, watermark: Bitmap): Bitmap? {
        if (bitmap == null) return null

        val bmOverlay = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmOverlay)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        // The watermark is centred horizontally with its bottom edge on the image's bottom edge: a
        // 200x50 mark on a 1000x800 image is drawn at (400, 750).
        canvas.drawBitmap(watermark, ((bitmap.width - watermark.width) / 2).toFloat(), (bitmap.height - watermark.height).toFloat(), null)
        canvas.save()
        canvas.restore()
        return bmOverlay
    }

    fun saveBitmap(bitmap: Bitmap, fileName: String) {
        var bitName = fileName
        // The .png extension is added only when missing, so "a" and "a.png" both save as a.png.
        if (!fileName.endsWith(".png")) {
            bitName = "$fileName.png"
        }
        val file = File(FileOpUtils.imageDir, bitName)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            // Write failures are only logged, and the success toast shows only after a compress
            // that succeeded.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) showToast(R.string.toast_image_save)
        } catch (e: Exception) {
            Logger.debug(e)
        } finally {
            closeQuietly(fos)

            // This runs in finally, so the scan broadcast is sent whether or not the write
            // succeeded.
            val uri = Uri.fromFile(file)
            FTApplication.application.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
        }
    }

    fun loadImage(view: ImageView?, uriString: String?) {
        if (view == null) return

        GlideHelper
                .with(FTApplication.application)
                .load(uriString)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view)
    }

    fun loadImageWithPlaceholder(view: ImageView?, uriString: String?, @DrawableRes errorDrawableId: Int) {
        if (view == null) return

        GlideHelper
                .with(FTApplication.application)
                .load(uriString)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(errorDrawableId)
                .error(errorDrawableId)
                .into(view)
    }
}
