package com.evrarel.frame.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.frame.http.image.ImageRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** A caller outside the library's package, as the app would be. */
@RunWith(RobolectricTestRunner.class)
public class CacheImageViewTest {

    /** The request's members are protected, so a caller fills them in a subclass. */
    private static class FileImage extends ImageRequest {
        FileImage(File png, ScaleMode mode) {
            uri = Uri.fromFile(png);
            scaleMode = mode;
            setWidth(200);
            setHeight(200);
        }
    }

    private static File png(Activity activity, String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        File file = new File(activity.getCacheDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Draws the view and waits for the picture that the worker decodes, told apart by its width. */
    private static Bitmap drawAndWait(CacheImageView view, int width) throws Exception {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < 250; i++) {
            if (view.getDrawable() instanceof BitmapDrawable) {
                Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
                if (shown.getWidth() == width) return shown;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("the picture never showed");
    }

    @Test
    public void showsTheRequestedFileAndANewRequestReplacesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CacheImageView view = new CacheImageView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(120, 120));
        shadowOf(Looper.getMainLooper()).idle();

        // scaled and cropped to exactly 200x200
        FileImage wide = new FileImage(png(activity, "wide.png", 1000, 500), ImageRequest.ScaleMode.EXACT);
        view.setImage(wide);
        Bitmap first = drawAndWait(view, 200);
        assertEquals(200, first.getHeight());

        view.setImage(new FileImage(png(activity, "small.png", 60, 40), ImageRequest.ScaleMode.WRAP_VIEW));
        assertEquals(40, drawAndWait(view, 60).getHeight());

        // the first picture comes back from memory at once
        view.setImage(wide);
        view.draw(new Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
        assertSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
