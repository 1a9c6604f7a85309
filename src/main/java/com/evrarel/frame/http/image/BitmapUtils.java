/*
 * Static helpers for bitmap files: decoding a file into a Bitmap, choosing a cache file location,
 * writing a Bitmap to disk, and mapping a pixel size onto a logarithmic zoom level. ImageRequest
 * uses that zoom level to build its cache key suffixes. Decoding reports any failure as null.
 * Saving lets IOException reach the caller. Both close their own streams.
 */
package com.evrarel.frame.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.evrarel.frame.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {


    public static final String cacheDir = PathUtils.cachePath;

    /**
     * Below 100 pixels the level falls linearly, one step per 15 pixels, minus one; from 100 up it
     * is log base 1.15 of pixels/100. For example, 200 gives about 4.96, 100 gives 0 and 50 gives
     * about -4.33.
     */
    public static double toZoomLevel(double pixels) {
        if (pixels < 100) {
            return ((pixels-100) / 15) -1;
        } else {
            return Math.log(pixels / 100) / Math.log(1.15);
        }
    }

    /**
     * Returns null when the file cannot be opened or decoded; the exception is swallowed, and the
     * stream, if it was opened, is still closed.
     */
    public static final Bitmap decodeFile(File f) {
        FileInputStream fis = null;
        Bitmap bmp = null;
        try {
            fis = new FileInputStream(f);
            bmp = BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            ;
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bmp;
    }

    public static File getCacheFile(Context context, String fileName) {
        String state = Environment.getExternalStorageState();
        File mediaStorageDir = null;
        // Uses the external cache when storage is mounted or not removable; getExternalCacheDir
        // can still return null, and the next check then falls back to the internal cache
        // directory.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                !Environment.isExternalStorageRemovable()) {
            mediaStorageDir = context.getExternalCacheDir();
        }

        if (mediaStorageDir == null) {
            mediaStorageDir = context.getCacheDir();
        }

        return new File(mediaStorageDir, fileName);
    }

    public static final void saveBitmap(File targetFile, Bitmap bmp) throws IOException {

        // Fixed JPEG quality of 60; PNG output does not use it.
        saveBitmapWithQuality(targetFile, bmp, 60);
    }

    public static final void saveBitmapWithQuality(File targetFile, Bitmap bmp, int quality) throws IOException {

        FileOutputStream fos = null;
        try {

            // Parent directories are created first so the output stream can be opened on a path
            // that does not exist yet.
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }

            targetFile.createNewFile();
            fos = new FileOutputStream(targetFile);
            // Opaque bitmaps are written as lossy JPEG at the given quality; bitmaps with alpha
            // use PNG so transparency is kept.
            if (!bmp.hasAlpha()) {
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            } else {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        // Flush and close errors are only logged, so a write that got this far returns normally.
        if (fos != null) {
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
