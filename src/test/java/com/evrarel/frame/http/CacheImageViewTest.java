/*
 * Tests CacheImageView through its public API only. A file request is decoded on a worker and
 * shown at the size its ScaleMode gives. A later request replaces the shown picture, and setting
 * an earlier request again returns the very same Bitmap from memory. A separate test shows that at
 * most five decodes run at once and that queued loads start as others finish. NATIVE graphics mode
 * makes decoded pixels real, so colours can be asserted.
 */
package com.evrarel.frame.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.frame.http.image.ImageHandlers;
import com.evrarel.frame.http.image.ImageRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** A caller outside the library's package, as the app would be. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheImageViewTest {

    /** The request's members are protected, so a caller fills them in a subclass. */
    private static class FileImage extends ImageRequest {
        /**
         * Every request asks for a 200x200 target; only the file and the scale mode vary.
         */
        FileImage(File png, ScaleMode mode) {
            uri = Uri.fromFile(png);
            scaleMode = mode;
            setWidth(200);
            setHeight(200);
        }
    }

    private static File png(Activity activity, String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // black on the outer quarters, green in the middle half
        java.awt.Graphics paint = image.getGraphics();
        paint.setColor(java.awt.Color.GREEN);
        // The green band covers columns width/4 up to 3*width/4. For a 1000-wide image, that is
        // columns 250 to 749.
        paint.fillRect(width / 4, 0, width / 2, height);
        File file = new File(activity.getCacheDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Draws the view and waits for the picture that the worker decodes, told apart by its width. */
    private static Bitmap drawAndWait(CacheImageView view, int width) throws Exception {
        // Draws once on an offscreen canvas of the view's own size. The loop then polls up to 250
        // times, 20 ms apart (about 5 s), idling the main looper on each pass so work posted to
        // the main thread runs.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < 250; i++) {
            if (view.getDrawable() instanceof BitmapDrawable) {
                Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
                // Matching by width skips a picture from an earlier request that may still be
                // shown.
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
        // Idling lets the 120x120 layout happen, so the view has the size that drawAndWait's
        // canvas uses.
        shadowOf(Looper.getMainLooper()).idle();

        // scaled and cropped to exactly 200x200, from the middle
        FileImage wide = new FileImage(png(activity, "wide.png", 1000, 500), ImageRequest.ScaleMode.EXACT);
        view.setImage(wide);
        Bitmap first = drawAndWait(view, 200);
        assertEquals(200, first.getHeight());
        assertEquals(Color.GREEN, first.getPixel(5, 100));
        assertEquals(Color.GREEN, first.getPixel(194, 100));

        // The test expects this 60x40 file back at its own size under WRAP_VIEW, and a width of 60
        // tells it apart from the 200-wide picture.
        view.setImage(new FileImage(png(activity, "small.png", 60, 40), ImageRequest.ScaleMode.WRAP_VIEW));
        assertEquals(40, drawAndWait(view, 60).getHeight());

        // the first picture comes back from memory at once
        view.setImage(wide);
        view.draw(new Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
        // The assertion runs right after a draw, with no sleep or looper idle, so the instance
        // must come from memory rather than a new decode.
        assertSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void atMostFiveLoadsRunAtOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        AtomicInteger decoded = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        // Each decode records the peak count of running decodes, then blocks until the latch opens
        // (or 10 s pass). This way every load that gets started stays running.
        ImageHandlers.ImageDecoder slow = request -> {
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            running.decrementAndGet();
            decoded.incrementAndGet();
            return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        };
        List<CacheImageView> views = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            CacheImageView view = new CacheImageView(activity);
            // An anonymous subclass's initializer sets the protected decoder field.
            view.setImage(new FileImage(new File(activity.getCacheDir(), "slow" + i + ".png"), ImageRequest.ScaleMode.ORIGINAL) {{
                decoder = slow;
            }});
            view.getImage().toString(); // works out the cache name now, so the loads follow closely
            views.add(view);
        }
        // All 30 loads are requested back to back.
        for (CacheImageView view : views) CacheImageView.loadImage(view);
        Thread.sleep(500);
        // After 500 ms all started decodes are still blocked, so the peak must be exactly 5. More
        // would break the limit, and fewer would mean loads are not running in parallel.
        assertEquals(5, most.get());

        // each finished load starts a queued one
        release.countDown();
        // Polls for up to about 5 s until all 30 decodes have finished, which can only happen if
        // each finishing load starts a queued one.
        for (int i = 0; i < 250 && decoded.get() < 30; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(30, decoded.get());
        // A final pause and idle let results posted to the main thread run before the test ends.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
