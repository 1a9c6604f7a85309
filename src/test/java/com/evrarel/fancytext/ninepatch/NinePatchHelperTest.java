/*
 * Builds a 12 × 12 white bitmap with black marker pixels at 4 to 7 along the top row and left
 * column, and a red pixel at (1, 1). It then checks how NinePatchHelper turns the markers into
 * stretch segments, sizes the drawable and crops the one-pixel border.
 */
package com.evrarel.fancytext.ninepatch;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NinePatchHelperTest {

    @Test
    public void markersBecomeStretchSegmentsAndTheBorderIsCropped() {
        Bitmap bmp = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(1, 1, Color.RED);
        for (int i = 4; i <= 7; i++) {
            bmp.setPixel(i, 0, Color.BLACK);
            bmp.setPixel(0, i, Color.BLACK);
        }
        NinePatchChunk chunk = NinePatchHelper.parseChunk(bmp);
        assertEquals(1, chunk.horizontalSegments.size());
        // Markers at bitmap columns 4 to 7 become content columns 3 to 6 once the border column is
        // dropped. With an exclusive end, the segment runs from 3 to 3 + 4 = 7.
        assertEquals(3, chunk.horizontalSegments.get(0).start);
        assertEquals(7, chunk.horizontalSegments.get(0).end);
        assertEquals(3, chunk.verticalSegments.get(0).start);

        NinePatchDrawable drawable = NinePatchHelper.toDrawable(RuntimeEnvironment.getApplication(), bmp);
        // The intrinsic size is 12 minus the two border pixels, so 10 on each side.
        assertEquals(10, drawable.getIntrinsicWidth());
        assertEquals(10, drawable.getIntrinsicHeight());
        // the first pixel inside the markers is content and stays
        assertEquals(Color.RED, NinePatchHelper.cropBorder(bmp).getPixel(0, 0));
    }
}
