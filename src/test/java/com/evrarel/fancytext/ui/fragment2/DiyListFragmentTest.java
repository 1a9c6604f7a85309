/*
 * A Robolectric test for the DIY tab of the home screen. It writes three small PNG files into the
 * DIY directory with set modification times, opens the home screen through
 * FunFragmentTest.openHome, and checks both the list order and the two ways of sending a picture.
 * FileProvider roots are cleared before each test because the shared files travel as FileProvider
 * URIs. tearDown clears the fancytext.server property, stops the local server and resets Glide, so
 * nothing carries over into the next test.
 */
package com.evrarel.fancytext.ui.fragment2;

import static com.evrarel.fancytext.ui.fragment2.FunFragmentTest.openHome;
import static com.evrarel.fancytext.ui.fragment2.FunFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evrarel.fancytext.R;
import com.evrarel.fancytext.ui.activity.HomeActivity;
import com.evrarel.fancytext.ui.activity.HomeActivityTest;
import com.evrarel.fancytext.ui.activity.ShareDiyActivity;
import com.evrarel.fancytext.util.FileOpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for all three rows
public class DiyListFragmentTest {

    private MockWebServer server;

    /** The home screen's other tabs ask the server: a local one that has nothing. */
    @Before
    public void setUp() throws Exception {
        FunFragmentTest.clearFileProviderRoots();
        server = HomeActivityTest.serveNothing();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("fancytext.server");
        server.shutdown();
        Glide.tearDown();
    }

    /**
     * Writes an 8x8 black RGB PNG under the given name and stamps its modification time in
     * milliseconds since the epoch; the test uses this time to fix each file's place in the list.
     */
    private static File diyPicture(String name, long modified) throws Exception {
        File file = new File(FileOpUtils.INSTANCE.getDiyDirectory(), name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void diyPicturesNewestFirstTapOpensShareScreenShareIconSendsTheFile() throws Exception {
        // The files are created in the order b, c, a, which differs from the newest-first order a
        // (3e12 ms), b (2e12 ms), c (1e12 ms) that the list is expected to show.
        File middle = diyPicture("b.png", 2_000_000_000_000L);
        File oldest = diyPicture("c.png", 1_000_000_000_000L);
        File newest = diyPicture("a.png", 3_000_000_000_000L);
        HomeActivity home = openHome();
        View tab = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiyListFragment) tab = f.getView();
        }
        // The tab's root view is taken from whichever DiyListFragment the activity's
        // FragmentManager holds.
        RecyclerView list = tab.findViewById(R.id.xRecyclerView);
        // the pull-refresh header and three pictures
        assertEquals(4, list.getAdapter().getItemCount());

        // rows 1..3: newest first; the last row's share icon sends its file
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.iv_share).performClick();
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(oldest.getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // Position 1, the first row after the header, is the newest picture, a.png. Tapping its
        // image opens ShareDiyActivity with the file's absolute path in KEY_DIY_IMAGE_PATH.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_diy_pic).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareDiyActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), open.getStringExtra("KEY_DIY_IMAGE_PATH"));
        ShareDiyActivity share = Robolectric.buildActivity(ShareDiyActivity.class, open).setup().get();
        ImageView picture = share.findViewById(R.id.iv_share_picture);
        // The picture loads off the main thread, so the test polls until the ImageView has a
        // drawable before it taps share.
        waitFor(() -> picture.getDrawable() != null);
        share.findViewById(R.id.tv_share).performClick();
        send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share screen sends with the image/png type and a stream URI naming the same newest
        // file.
        assertEquals("image/png", send.getType());
        assertEquals(newest.getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }
}
