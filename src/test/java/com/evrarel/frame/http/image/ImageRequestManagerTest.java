package com.evrarel.frame.http.image;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageRequestManagerTest {

    @Test
    public void fileUriReachesItsTargetScaledExactlyThenComesFromMemory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File png = new File(app.getCacheDir(), "wide.png");
        ImageIO.write(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB), "png", png);

        // Nothing outside this package can fill a request or hand one to CacheImageView, so the
        // test does both as the package allows.
        final ImageRequest request = new ImageRequest();
        request.uri = Uri.fromFile(png);
        request.scaleMode = ImageRequest.ScaleMode.EXACT;
        request.setWidth(200).setHeight(200);
        CacheImageView view = new CacheImageView(app) {
            @Override
            public ImageRequest getImage() {
                return request;
            }
        };
        request.target = view;

        ImageRequestManager manager = ImageRequestManager.getInstance(app);
        manager.load(request);
        for (int i = 0; i < 250 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(200, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());

        view.setImageDrawable(null);
        manager.load(request);
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
