/*
 * Turns a bitmap with a one-pixel nine-patch border into a NinePatchDrawable. parseChunk scans the
 * top row and the left column for runs of opaque black pixels and records them as segments in
 * inner-image coordinates. cropBorder strips the border, and toDrawable builds the drawable from
 * the cropped bitmap and the serialized chunk. Padding is never read from the bitmap, so the
 * chunk's padding stays an empty Rect.
 */
package com.evrarel.fancytext.ninepatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.NonNull;

/**
 * Builds nine-patch drawables from bitmaps whose border carries the black stretch markers.
 */
public class NinePatchHelper {

    public static NinePatchDrawable toDrawable(@NonNull Context context, @NonNull Bitmap bitmap) {
        NinePatchChunk chunk = parseChunk(bitmap);
        Bitmap patch = cropBorder(bitmap);
        byte[] chunkData = chunk.toByteArray();
        return new NinePatchDrawable(context.getResources(), patch, chunkData, chunk.padding, null);
    }

    public static NinePatchChunk parseChunk(@NonNull Bitmap bmp) {
        NinePatchChunk chunk = new NinePatchChunk();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // start is -1 outside a run; inside one it holds the run's first inner coordinate, x - 1,
        // because the border column is skipped.
        int start = -1;
        // opaque black pixels in the top row mark the horizontal stretch regions
        for (int x = 1; x < w - 1; x++) {
            int color = bmp.getPixel(x, 0);
            int alpha = Color.alpha(color);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            if(alpha == 0xff && r == 0 && g == 0 && b == 0){
                if(start == -1){
                    start = x - 1;
                }
            }else{
                if(start != -1){
                    Segment seg = new Segment();
                    seg.start = start;
                    // end is the inner coordinate just past the run, so segments are half-open.
                    // Example: black at x = 3 to 5 gives start 2 and end 5.
                    seg.end = x - 1;
                    chunk.horizontalSegments.add(seg);
                    start = -1;
                }
            }
        }
        if (start != -1) {
            Segment seg = new Segment();
            seg.start = start;
            // A run that reaches the last inner pixel ends at w - 2, which is the inner width.
            seg.end = w - 2;
            chunk.horizontalSegments.add(seg);
            // Reset so that the vertical scan below can reuse start.
            start = -1;
        }
        // opaque black pixels in the left column mark the vertical stretch regions
        for (int y = 1; y < h - 1; y++) {
            int c = bmp.getPixel(0, y);
            int alpha = Color.alpha(c);
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);
            if(alpha == 0xff && r == 0 && g == 0 && b == 0){
                if(start == -1){
                    start = y - 1;
                }
            }else{
                if(start != -1){
                    Segment seg = new Segment();
                    seg.start = start;
                    seg.end = y - 1;
                    chunk.verticalSegments.add(seg);
                    start = -1;
                }
            }
        }
        if (start != -1) {
            Segment seg = new Segment();
            seg.start = start;
            // Same as the horizontal case: h - 2 is the inner height.
            seg.end = h - 2;
            chunk.verticalSegments.add(seg);
        }
        return chunk;
    }

    /**
     * Removes the 1-pixel marker border on every side of the bitmap, as parseChunk reads it.
     */
    public static Bitmap cropBorder(final Bitmap bmp) {
        // A bitmap narrower or shorter than 3 pixels gives a width or height of zero or less,
        // which Bitmap.createBitmap rejects with an exception.
        return Bitmap.createBitmap(bmp, 1, 1, bmp.getWidth() - 2, bmp.getHeight() - 2);
    }
}
