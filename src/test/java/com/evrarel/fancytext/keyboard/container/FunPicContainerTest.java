/*
 * Tests the fun-picture panel against a local MockWebServer whose base URL reaches the app through
 * the "fancytext.server" system property. The all page lists pictures from the served JSON, and
 * tapping one sends an ACTION_SEND intent to the editor app; after that the recent page holds that
 * picture's URL. The DIY page orders its folder newest first, and a malformed list response does
 * not block later refreshes. A card rebound to a picture that fails to load sends nothing.
 * Destroying the keyboard unregisters every panel from EventBus. tearDown clears the property,
 * shuts down any server and destroys the service, so tests share no state.
 */
package com.evrarel.fancytext.keyboard.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrarel.fancytext.R;
import com.evrarel.fancytext.bean.FunPicData;
import com.evrarel.fancytext.keyboard.container.funpic.adapter.DiyPathAdapter;
import com.evrarel.fancytext.keyboard.container.funpic.holder.DiyPathHolder;
import com.evrarel.fancytext.ui.adapter.FunAdapter;
import com.evrarel.fancytext.keyboard.FTKeyboardService;
import com.evrarel.fancytext.keyboard.container.funpic.FunAllRecyclerContainer;
import com.evrarel.fancytext.keyboard.container.funpic.FunDiyRecyclerContainer;
import com.evrarel.fancytext.keyboard.container.funpic.FunPicContainer;
import com.evrarel.fancytext.keyboard.container.funpic.FunRecentRecyclerContainer;
import com.evrarel.fancytext.ui.fragment2.FunFragmentTest;
import com.evrarel.fancytext.ui.funpic.FunPicViewHolder;
import com.evrarel.fancytext.util.FileOpUtils;

import org.greenrobot.eventbus.EventBus;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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

    /**
     * Encodes an all-black RGB image of the given size as PNG bytes with ImageIO. The pixels don't
     * matter; the bytes only need to decode as a picture.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /**
     * Installs a package with the same name KeyboardHost puts in the EditorInfo, so the editor the
     * keyboard serves exists as an installed app for the send intent to target.
     */
    private void installEditorApp() {
        PackageInfo editorApp = new PackageInfo();
        editorApp.packageName = KeyboardHost.EDITOR_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(editorApp);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("fancytext.server");
        // server stays null in tests that never start one, such as the DIY and EventBus tests.
        if (server != null) server.shutdown();
        KeyboardHost.stop();
    }

    @Test
    public void allPageListsServedPicturesAndTapSendsOneToEditorAppThenRecentPageShowsIt() throws Exception {
        FunFragmentTest.clearFunPics();
        FunFragmentTest.clearFileProviderRoots();
        byte[] png = png(60, 40);
        server = new MockWebServer();
        // Serves one hot picture and a first page of two pictures. All three image paths return
        // the same PNG, and anything else gets 404. The download URLs are built from
        // server.url("/"), so each picture is fetched from this same server.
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
                    case "/h1.png": case "/f1.png": case "/f2.png": return new MockResponse().setBody(new Buffer().write(png));
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("fancytext.server", server.url("/").toString().replaceAll("/$", ""));
        installEditorApp();

        FTKeyboardService service = KeyboardHost.showFor(new EditText(app));
        IMEContainer container = service.getKeyboardContainer();
        // The fun button opens the picture panel; idle lets the panel and its pager pages be built
        // before they are looked up.
        container.findViewById(R.id.iv_fun).performClick();
        KeyboardHost.idle();
        FunPicContainer panel = container.getFunPicContainer();
        ViewPager pager = panel.findViewById(R.id.funpic_viewPager);
        FunAllRecyclerContainer all = page(pager, FunAllRecyclerContainer.class);

        List<ImageView> covers = new ArrayList<>();
        // Polls for at most 500 × 20 ms, about 10 s. Each round runs queued main-thread work,
        // scrolls the list by 100 px and counts the covers whose bitmap has loaded. The loop ends
        // early once two are found.
        for (int i = 0; i < 500 && covers.size() < 2; i++) {
            Thread.sleep(20);
            KeyboardHost.idle();
            all.getXRecyclerView().scrollBy(0, 100); // past the header of hot pictures
            covers = loadedCovers(all.getXRecyclerView());
        }
        // Expects exactly the two pictures of funpic1.json as loaded cards.
        assertEquals("pictures of the list shown", 2, covers.size());
        covers.get(0).performClick();
        KeyboardHost.idle();

        // The tap must start an ACTION_SEND aimed at the editor's package and carrying a stream
        // extra; getNextStartedActivity returns null if nothing was started, and the first assert
        // would then throw.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(KeyboardHost.EDITOR_PACKAGE, sent.getPackage());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Page 0 of the pager is the recent page.
        pager.setCurrentItem(0);
        KeyboardHost.idle();
        FunRecentRecyclerContainer recent = page(pager, FunRecentRecyclerContainer.class);
        assertEquals(1, recent.getMFunPicBaseAdapter().getItemCount());
        // The recent list stores the picture's download URL. f1 is expected because the first
        // loaded cover belongs to the first entry of funpic1.json.
        assertEquals(server.url("/f1.png").toString(), recent.getMFunPicBaseAdapter().getItems().get(0));
    }

    @Test
    public void diyPageListsDiyFolderNewestFirst() throws Exception {
        // Both files hold one byte, not a real image; the test reads only the adapter's items,
        // never the rendered pictures.
        File older = new File(FileOpUtils.INSTANCE.getDiyDirectory(), "older.png");
        File newer = new File(FileOpUtils.INSTANCE.getDiyDirectory(), "newer.png");
        Files.write(older.toPath(), new byte[] {1});
        Files.write(newer.toPath(), new byte[] {1});
        // Fixed timestamps of 1,000,000 ms and 2,000,000 ms make the order independent of how fast
        // the two writes ran.
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);

        FTKeyboardService service = KeyboardHost.showFor(new EditText(app));
        IMEContainer container = service.getKeyboardContainer();
        container.findViewById(R.id.iv_fun).performClick();
        KeyboardHost.idle();
        ViewPager pager = container.getFunPicContainer().findViewById(R.id.funpic_viewPager);
        // Index 3 is the DIY page; idle lets the pager build it before page() looks for it.
        pager.setCurrentItem(3);
        KeyboardHost.idle();

        FunDiyRecyclerContainer diy = page(pager, FunDiyRecyclerContainer.class);
        assertEquals(2, diy.getMFunPicBaseAdapter().getItemCount());
        // Items are the File objects themselves, so equality compares paths; the newer file must
        // come first.
        assertEquals(newer, diy.getMFunPicBaseAdapter().getItems().get(0));
        assertEquals(older, diy.getMFunPicBaseAdapter().getItems().get(1));
    }

    @Test
    public void aMalformedPageDoesNotStopTheNextRefresh() throws Exception {
        FunFragmentTest.clearFunPics();
        AtomicInteger served = new AtomicInteger();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the first list page is answered; every other path, images included, gets
                // 404.
                if (!request.getPath().equals("/funpic1.json")) return new MockResponse().setResponseCode(404);
                // served counts list requests. The first gets a one-item list, the second an HTML
                // body that is not JSON, and every later one a two-item list.
                switch (served.incrementAndGet()) {
                    case 1: return new MockResponse().setBody("[{\"uuid\":\"f1\",\"download\":\"x.png\"}]");
                    case 2: return new MockResponse().setBody("<html>busy</html>");
                    default: return new MockResponse().setBody("[{\"uuid\":\"f1\",\"download\":\"x.png\"},{\"uuid\":\"f2\",\"download\":\"x.png\"}]");
                }
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("fancytext.server", server.url("/").toString().replaceAll("/$", ""));

        IMEContainer container = KeyboardHost.showFor(new EditText(app)).getKeyboardContainer();
        container.findViewById(R.id.iv_fun).performClick();
        KeyboardHost.idle();
        FunAllRecyclerContainer all = page(container.getFunPicContainer().findViewById(R.id.funpic_viewPager), FunAllRecyclerContainer.class);
        RecyclerView.Adapter<?> list = all.getXRecyclerView().getAdapter();
        // Each round waits until request number round has been served. It then gives the response
        // 200 ms and a looper drain to be handled before onRefresh asks again. After round 2 the
        // malformed second response has been handled and a third request follows.
        for (int round = 1; round <= 2; round++) {
            // Copied into a local so the lambda can capture it, since the loop variable changes.
            int request = round;
            FunFragmentTest.waitFor(() -> served.get() == request);
            Thread.sleep(200);
            KeyboardHost.idle();
            all.onRefresh();
        }
        // Records the count left after the malformed response, then waits for exactly one more
        // item. The third response's list has one entry more than the first, so the count grows
        // only if the failure did not stop the refresh.
        int one = list.getItemCount();
        FunFragmentTest.waitFor(() -> list.getItemCount() == one + 1);
    }

    @Test
    public void aRecycledCardWhosePictureFailsSendsNothing() throws Exception {
        FunFragmentTest.clearFileProviderRoots();
        byte[] png = png(8, 8);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/a.png")) return new MockResponse().setBody(new Buffer().write(png));
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        installEditorApp();
        // Starts the keyboard for an editor before the adapters are used; nothing from the service
        // is read afterwards.
        KeyboardHost.showFor(new EditText(app));
        String shown = server.url("/a.png").toString();
        String missing = server.url("/b.png").toString();

        // Builds a card adapter and a recent-path adapter directly, each holding one reachable and
        // one missing URL. One holder per adapter is later rebound from position 0 to 1, as
        // RecyclerView does when it recycles a view.
        FunAdapter cards = new FunAdapter(app);
        cards.setItems(new ArrayList<>(Arrays.asList(new FunPicData("a", null, null, "0", shown, "0", null, "0", false),
                new FunPicData("b", null, null, "0", missing, "0", null, "0", false))));
        FunPicViewHolder card = cards.onCreateViewHolder(new FrameLayout(app), 0);
        DiyPathAdapter recents = new DiyPathAdapter(app);
        recents.setItems(new ArrayList<>(Arrays.asList(shown, missing)));
        DiyPathHolder recent = recents.onCreateViewHolder(new FrameLayout(app), 0);
        ImageView cover = card.itemView.findViewById(R.id.iv_fun_cover);
        ImageView recentImage = recent.itemView.findViewById(R.id.iv_diy_pic);
        // Gives each item an exact 200 × 200 size and layout, so the image views have a non-zero
        // size when their pictures load.
        for (View item : Arrays.asList(card.itemView, recent.itemView)) {
            item.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            item.layout(0, 0, 200, 200);
        }
        cards.onBindViewHolder(card, 0);
        recents.onBindViewHolder(recent, 0);
        // Both holders must show position 0's bitmap before they are rebound.
        FunFragmentTest.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && recentImage.getDrawable() instanceof BitmapDrawable);

        // Position 1 points at /b.png, which the server answers with 404, so the bitmap from
        // position 0 is what the views still hold.
        cards.onBindViewHolder(card, 1);
        recents.onBindViewHolder(recent, 1);
        // Waits for four requests, /a.png and /b.png for each of the two holders, up to 5 s each.
        // takeRequest returns null on timeout rather than failing, and the sleep and idle then let
        // the failures be handled on the main thread.
        for (int i = 0; i < 4; i++) server.takeRequest(5, TimeUnit.SECONDS);
        Thread.sleep(300);
        KeyboardHost.idle();
        cover.performClick();
        recentImage.performClick();
        KeyboardHost.idle();
        // Clicking the views after the failed load must start no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDestroyedKeyboardLeavesNoPanelSubscribed() {
        IMEContainer container = KeyboardHost.showFor(new EditText(app)).getKeyboardContainer();
        container.findViewById(R.id.iv_fun).performClick();
        KeyboardHost.idle();
        // Opens the text emoji panel too, so it is among the panels checked.
        container.showTextEmoji(true);
        KeyboardHost.idle();
        ViewPager pager = container.getFunPicContainer().findViewById(R.id.funpic_viewPager);
        List<View> panels = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) panels.add(pager.getChildAt(i));
        panels.add(container.getTextEmojiContainer());
        // Four pager children plus the text emoji panel make five; the count guards against a
        // pager that built fewer pages.
        assertEquals(5, panels.size());
        for (View panel : panels) assertTrue(EventBus.getDefault().isRegistered(panel));

        KeyboardHost.stop();
        // Destroying the service must unregister every panel; the message names the panel class
        // that stayed subscribed.
        for (View panel : panels) assertFalse(panel.getClass().getSimpleName(), EventBus.getDefault().isRegistered(panel));
    }

    /**
     * Looks only at the pages the pager has built as children, and returns the first one of the
     * requested type. A page that is not built fails with its class name.
     */
    private static <T extends View> T page(ViewPager pager, Class<T> type) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) return type.cast(pager.getChildAt(i));
        }
        throw new AssertionError(type.getSimpleName() + " not built");
    }

    /**
     * Collects the cover views of FunPicViewHolder rows whose drawable is a BitmapDrawable,
     * meaning the picture has loaded. Rows with other holder types and covers still showing
     * another drawable are skipped.
     */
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
