package com.evrarel.fancytext.keyboard.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.evrarel.fancytext.R;
import com.evrarel.fancytext.keyboard.FTKeyboardService;
import com.evrarel.fancytext.keyboard.container.funpic.FunAllRecyclerContainer;
import com.evrarel.fancytext.keyboard.container.funpic.FunDiyRecyclerContainer;
import com.evrarel.fancytext.keyboard.container.funpic.FunPicContainer;
import com.evrarel.fancytext.keyboard.container.funpic.FunRecentRecyclerContainer;
import com.evrarel.fancytext.ui.fragment2.FunFragmentTest;
import com.evrarel.fancytext.ui.funpic.FunPicViewHolder;
import com.evrarel.fancytext.util.FileOpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class FunPicContainerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("fancytext.server");
        if (server != null) server.shutdown();
        KeyboardHost.stop();
    }

    @Test
    public void allPageListsServedPicturesAndTapSendsOneToEditorAppThenRecentPageShowsIt() throws Exception {
        FunFragmentTest.clearFunPics();
        FunFragmentTest.clearFileProviderRoots();
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String base = server.url("/").toString();
                switch (request.getPath()) {
                    case "/funpic-hot.json": return new MockResponse().setBody(
                            "[{\"uuid\":\"h1\",\"download\":\"" + base + "h1.png\",\"hot\":\"1\",\"new\":false}]");
                    case "/funpic1.json": return new MockResponse().setBody(
                            "[{\"uuid\":\"f1\",\"download\":\"" + base + "f1.png\",\"new\":false},"
                            + "{\"uuid\":\"f2\",\"download\":\"" + base + "f2.png\",\"new\":false}]");
                    case "/h1.png": case "/f1.png": case "/f2.png": return new MockResponse().setBody(new Buffer().write(png.toByteArray()));
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("fancytext.server", server.url("/").toString().replaceAll("/$", ""));
        PackageInfo editorApp = new PackageInfo();
        editorApp.packageName = KeyboardHost.EDITOR_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(editorApp);

        FTKeyboardService service = KeyboardHost.showFor(new EditText(app));
        IMEContainer container = service.getKeyboardContainer();
        container.findViewById(R.id.iv_fun).performClick();
        KeyboardHost.idle();
        FunPicContainer panel = container.getFunPicContainer();
        ViewPager pager = panel.findViewById(R.id.funpic_viewPager);
        FunAllRecyclerContainer all = page(pager, FunAllRecyclerContainer.class);

        List<ImageView> covers = new ArrayList<>();
        for (int i = 0; i < 500 && covers.size() < 2; i++) {
            Thread.sleep(20);
            KeyboardHost.idle();
            all.getXRecyclerView().scrollBy(0, 100); // past the header of hot pictures
            covers = loadedCovers(all.getXRecyclerView());
        }
        assertEquals("pictures of the list shown", 2, covers.size());
        covers.get(0).performClick();
        KeyboardHost.idle();

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(KeyboardHost.EDITOR_PACKAGE, sent.getPackage());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        pager.setCurrentItem(0);
        KeyboardHost.idle();
        FunRecentRecyclerContainer recent = page(pager, FunRecentRecyclerContainer.class);
        assertEquals(1, recent.getMFunPicBaseAdapter().getItemCount());
        assertEquals(server.url("/f1.png").toString(), recent.getMFunPicBaseAdapter().getItems().get(0));
    }

    @Test
    public void diyPageListsDiyFolderNewestFirst() throws Exception {
        File older = new File(FileOpUtils.INSTANCE.getDiyDirectory(), "older.png");
        File newer = new File(FileOpUtils.INSTANCE.getDiyDirectory(), "newer.png");
        Files.write(older.toPath(), new byte[] {1});
        Files.write(newer.toPath(), new byte[] {1});
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);

        FTKeyboardService service = KeyboardHost.showFor(new EditText(app));
        IMEContainer container = service.getKeyboardContainer();
        container.findViewById(R.id.iv_fun).performClick();
        KeyboardHost.idle();
        ViewPager pager = container.getFunPicContainer().findViewById(R.id.funpic_viewPager);
        pager.setCurrentItem(3);
        KeyboardHost.idle();

        FunDiyRecyclerContainer diy = page(pager, FunDiyRecyclerContainer.class);
        assertEquals(2, diy.getMFunPicBaseAdapter().getItemCount());
        assertEquals(newer, diy.getMFunPicBaseAdapter().getItems().get(0));
        assertEquals(older, diy.getMFunPicBaseAdapter().getItems().get(1));
    }

    private static <T extends View> T page(ViewPager pager, Class<T> type) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) return type.cast(pager.getChildAt(i));
        }
        throw new AssertionError(type.getSimpleName() + " not built");
    }

    private static List<ImageView> loadedCovers(RecyclerView list) {
        List<ImageView> covers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof FunPicViewHolder) {
                ImageView cover = holder.itemView.findViewById(R.id.iv_fun_cover);
                if (cover.getDrawable() instanceof BitmapDrawable) covers.add(cover);
            }
        }
        return covers;
    }
}
