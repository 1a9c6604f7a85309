/*
 * Tests picture loading through GlideHelper and the EncryptedInputStream that reads encrypted
 * files. The local encrypt helper builds files in the layout that stream reads: the plain bytes
 * are cut into 1 MiB blocks, and each block is encrypted with AES/CBC and PKCS7 padding under the
 * same key and IV. One test loads an encrypted PNG and a plain path into ImageViews. Two others
 * read the stream directly to check reads and skips across a block end.
 */
package com.evrarel.fancytext.glide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GlideHelperTest {
    /**
     * encrypt uses this key, and every EncryptedFile and EncryptedInputStream here gets it as
     * KEY_STRING, its Base64 form, which is what those constructors take.
     */
    private static final byte[] KEY = new byte[32];
    private static final String KEY_STRING = Base64.encodeToString(KEY, Base64.NO_WRAP);
    /**
     * Sixteen ASCII characters, so its UTF-8 bytes make the 16-byte IV that AES/CBC needs.
     */
    private static final String IV = "0123456789abcdef";

    @After
    public void tearDown() {
        // Glide holds a singleton. Tearing it down after each test keeps one test's caches and
        // requests out of the next.
        Glide.tearDown();
    }

    /** Encrypts each 1 MiB block of plain on its own, as EncryptedInputStream expects. */
    private static byte[] encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The cipher is initialised again for each block, so every block gets its own padding. A
        // full block of 1048576 bytes encrypts to 1048592 bytes, and a last block of 100 bytes
        // encrypts to 112.
        for (int at = 0; at < plain.length; at += 0x100000) {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV.getBytes("UTF-8")));
            out.write(cipher.doFinal(plain, at, Math.min(0x100000, plain.length - at)));
        }
        return out.toByteArray();
    }

    private static Drawable loaded(ImageView view) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s), and runs the main-looper work each
        // round until Glide has set a BitmapDrawable. If that never happens, the loop ends on
        // timeout and returns whatever drawable the view holds.
        for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getDrawable();
    }

    private static ImageView imageView(int width, int height) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // With CENTER, Glide adds no fit or crop transformation, so the intrinsic size checked
        // later is the decoded picture's own size.
        view.setScaleType(ImageView.ScaleType.CENTER);
        // Glide's view target can take its size from the layout params, because these views are
        // never laid out.
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return view;
    }

    @Test
    public void encryptedPictureAndPlainPathLoadIntoImageViews() throws Exception {
        // Random pixels keep the PNG over 1 MiB, so it spans two encrypted blocks.
        BufferedImage image = new BufferedImage(700, 500, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 500; y++) {
            for (int x = 0; x < 700; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File png = new File(dir, "plain.png");
        ImageIO.write(image, "png", png);
        // Guards the premise: a PNG under 1 MiB would exercise only one encrypted block.
        assertTrue(png.length() > 0x100000);
        File encrypted = new File(dir, "picture.enc");
        Files.write(encrypted.toPath(), encrypt(Files.readAllBytes(png.toPath())));

        ImageView view = imageView(700, 500);
        // The decoder has to read across the block end to rebuild the full 700x500 picture.
        GlideHelper.with(RuntimeEnvironment.getApplication()).load(new EncryptedFile(encrypted, KEY_STRING, IV)).into(view);
        Drawable drawable = loaded(view);
        assertNotNull(drawable);
        assertEquals(700, drawable.getIntrinsicWidth());
        assertEquals(500, drawable.getIntrinsicHeight());

        ImageView plainView = imageView(700, 500);
        // The same helper loads an unencrypted file from its path.
        GlideHelper.with(RuntimeEnvironment.getApplication()).load(png.getPath()).skipMemoryCache(false).into(plainView);
        drawable = loaded(plainView);
        assertEquals(700, drawable.getIntrinsicWidth());
        assertEquals(500, drawable.getIntrinsicHeight());
    }

    @Test
    public void readsAcrossABlockEndIntoAShortLastBlock() throws Exception {
        // The size is one full block plus a 100-byte last block. 1048576 is a multiple of 8192, so
        // one read ends exactly at the block end and the next read starts the short block.
        byte[] plain = new byte[0x100000 + 100];
        new Random(2).nextBytes(plain);
        InputStream in = new EncryptedInputStream(new ByteArrayInputStream(encrypt(plain)), KEY_STRING, IV);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            out.write(chunk, 0, n);
        }
        assertArrayEquals(plain, out.toByteArray());
    }

    @Test
    public void singleByteReadsAndSkipsGoOnFromTheCurrentPosition() throws Exception {
        byte[] plain = new byte[0x100000 + 100];
        new Random(3).nextBytes(plain);
        InputStream in = new EncryptedInputStream(new ByteArrayInputStream(encrypt(plain)), KEY_STRING, IV);
        assertEquals(plain[0] & 0xff, in.read());
        assertEquals(plain[1] & 0xff, in.read());
        // Two single-byte reads leave the position at 2. Skipping 10 moves it to 12, which the
        // next read returns.
        assertEquals(10, in.skip(10));
        assertEquals(plain[12] & 0xff, in.read());
        // into the second block: 13 + 0x100000 - 3 = 0x100000 + 10
        assertEquals(0x100000 - 3, in.skip(0x100000 - 3));
        byte[] next = new byte[5];
        assertEquals(5, in.read(next));
        // copyOfRange excludes its end index, so these are the five bytes starting at 0x100000 +
        // 10.
        assertArrayEquals(java.util.Arrays.copyOfRange(plain, 0x100000 + 10, 0x100000 + 15), next);
    }
}
