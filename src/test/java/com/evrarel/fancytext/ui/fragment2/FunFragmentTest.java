/*
 * Robolectric tests for the Fun tab of the home screen, run against a MockWebServer whose base URL
 * goes into the fancytext.server system property. funPicServer answers the hot list, two list
 * pages and every picture. Tests wrap or replace it to send malformed bodies, errors or stalled
 * answers, then check adapter counts, the footer and what lands in the funpic table. waitFor mixes
 * real sleeps with looper idling, because requests run on other threads while main-thread results
 * move only when the looper is idled. The public static helpers are shared with the other tab
 * tests.
 */
package com.evrarel.fancytext.ui.fragment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrarel.fancytext.R;
import com.evrarel.fancytext.bean.FunPicData;
import com.evrarel.fancytext.db.FancyDBUtil;
import com.evrarel.fancytext.ui.activity.HomeActivity;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class FunFragmentTest {
    private MockWebServer server;

    /**
     * Serves funpic-hot.json (2 pictures), funpic1.json and funpic2.json (10 each, all created now,
     * so "new") and a small PNG for every picture.
     */
    public static Dispatcher funPicServer() throws Exception {
        // One 8x8 PNG is encoded up front, and every picture request is answered with these same
        // bytes.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] pngBytes = png.toByteArray();
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Picture URLs are built from the request's Host header, so they point back at
                // whichever port this server is listening on.
                String base = "http://" + request.getHeader("Host");
                if (path.equals("/funpic-hot.json")) return new MockResponse().setBody(page(base, "hot", 2));
                if (path.equals("/funpic1.json")) return new MockResponse().setBody(page(base, "p1-", 10));
                if (path.equals("/funpic2.json")) return new MockResponse().setBody(page(base, "p2-", 10));
                if (path.endsWith(".png")) return new MockResponse().setBody(new Buffer().write(pngBytes));
                // Every other path, /funpic3.json included, gets a 404, which the tests treat as
                // the end of the list.
                return new MockResponse().setResponseCode(404);
            }
        };
    }

    /**
     * Builds a JSON array of count objects with uuid prefix+index, the current minute in
     * yyyyMMddHHmm as createTime, hot "0" and a download URL of base/pic/uuid.png. For example,
     * page(base, "p1-", 2) yields the uuids p1-0 and p1-1.
     */
    private static String page(String base, String prefix, int count) {
        String now = new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date());
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            if (i > 0) json.append(',');
            json.append("{\"uuid\":\"").append(prefix).append(i).append("\",\"createTime\":\"").append(now).append("\",")
                    .append("\"hot\":\"0\",\"download\":\"").append(base).append("/pic/").append(prefix).append(i).append(".png\"}");
        }
        return json.append(']').toString();
    }

    /**
     * Tries the condition up to 500 times, sleeping 20 ms and then running the main looper's due
     * tasks each round, which comes to at least about 10 seconds of real time. Background threads
     * get real time to finish, and idle delivers what they posted. The final assertTrue fails the
     * test if the condition never held.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** The home screen as the launcher starts it. */
    public static HomeActivity openHome() {
        return startHome().get();
    }

    private static ActivityController<HomeActivity> startHome() {
        // This keyboard is the default, so the setup screen does not open over the home screen.
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/.keyboard.FTKeyboardService");
        // setup takes the activity through create, start and resume, so the tab fragments exist by
        // the time the controller is returned.
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /**
     * Searches the home activity's support FragmentManager; it throws AssertionError rather than
     * returning null, so a missing tab fails right here.
     */
    public static FunFragment funTab(HomeActivity home) {
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof FunFragment) return (FunFragment) f;
        }
        throw new AssertionError("no Fun tab");
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts with an empty funpic table and a new server on a free port; the
        // property holds the base URL with no trailing slash.
        clearFunPics();
        server = new MockWebServer();
        server.setDispatcher(funPicServer());
        server.start();
        System.setProperty("fancytext.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("fancytext.server");
        server.shutdown();
        clearFunPics();
    }

    /** The DB outlives a test (FancyDBUtil is a process-wide object): each test starts and ends with no pictures. */
    public static void clearFunPics() {
        // Also resets Glide's singleton, so no image load from a previous test can finish into the
        // next one.
        Glide.tearDown();
        FancyDBUtil.INSTANCE.openDatabase().delete("funpic", null, null);
        FancyDBUtil.INSTANCE.closeDatabase();
    }

    /**
     * FileProvider keeps the roots of its first use in a static map, while every Robolectric test
     * gets new data folders: tests that share a file forget the roots first.
     */
    public static void clearFileProviderRoots() throws Exception {
        // Reads the private static sCache field by reflection; getDeclaredField throws
        // NoSuchFieldException if the support library's FileProvider has no field with this name.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Scrolls to the last adapter row, runs the pending layout, and then reports the scroll as
     * settled by calling onScrollStateChanged directly. That direct call is what starts a
     * load-more check in these tests.
     */
    private static void scrollToEnd(XRecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    @Test
    public void funTabShowsHotAndFirstPageThenLoadsMoreIntoTheDb() throws Exception {
        final HomeActivity home = openHome();
        final View tab = funTab(home).getView();
        final RecyclerView header = tab.findViewById(R.id.head_recyclerView);
        final XRecyclerView list = tab.findViewById(R.id.xRecyclerView);
        // the list holds the pull-refresh header, the recommended header, page 1 and the load-more footer
        waitFor(() -> header.getAdapter().getItemCount() == 2 && list.getAdapter().getItemCount() == 10 + 3
                && ((ImageView) header.getChildAt(0).findViewById(R.id.iv_fun_cover)).getDrawable() != null);

        // The first scroll to the end fetches page 2, which adds ten rows: 20 + 3.
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == 20 + 3);
        // page 3 is missing (404): the footer says there is no more
        scrollToEnd(list);
        // The footer's second child is the text view that shows the load-more state.
        final TextView footer = (TextView) ((ViewGroup) list.getFootView()).getChildAt(1);
        waitFor(() -> list.getFootView().getVisibility() == View.VISIBLE
                && footer.getText().toString().equals(home.getString(R.string.tip_no_more)));

        // All three answers were stored: two hot rows as recommended, page 1 beginning with p1-0
        // and page 2 ending with p2-9.
        assertEquals(2, FancyDBUtil.INSTANCE.getFunPicDao().queryRecommended().size());
        assertEquals("p1-0", FancyDBUtil.INSTANCE.getFunPicDao().queryPage(1).get(0).getUuid());
        assertEquals("p2-9", FancyDBUtil.INSTANCE.getFunPicDao().queryPage(2).get(9).getUuid());
    }

    /**
     * Only the first request for each page fails: /funpic1.json gets an HTML body instead of JSON,
     * and /funpic2.json gets a 500. A manual onRefresh and a second scroll must then fetch each
     * page again and fill the list.
     */
    @Test
    public void aMalformedFirstPageAndAFailedLaterPageAreFetchedAgain() throws Exception {
        Dispatcher pictures = funPicServer();
        Map<String, Integer> served = new ConcurrentHashMap<>();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // merge counts requests per path, starting at 1. The map is concurrent because the
                // server dispatches on its own threads.
                int times = served.merge(request.getPath(), 1, Integer::sum);
                if (times == 1 && request.getPath().equals("/funpic1.json")) return new MockResponse().setBody("<html>busy</html>");
                if (times == 1 && request.getPath().equals("/funpic2.json")) return new MockResponse().setResponseCode(500);
                return pictures.dispatch(request);
            }
        });
        FunFragment fun = funTab(openHome());
        XRecyclerView list = fun.getView().findViewById(R.id.xRecyclerView);
        waitFor(() -> served.containsKey("/funpic1.json"));
        // The sleep and idle give the failed first request time to finish and deliver its result
        // on the main looper before the refresh asks again.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        fun.onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 10 + 3);

        scrollToEnd(list);
        waitFor(() -> served.containsKey("/funpic2.json"));
        // The same wait for the failed page 2 request, so the second scroll starts a fresh fetch.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == 20 + 3);
    }

    /**
     * The server holds /funpic1.json until the home activity has been destroyed. Once released,
     * all ten rows still reach the database, and running the posted result against the destroyed
     * screen must not throw.
     */
    @Test
    public void leavingTheScreenWhileAPageIsFetchedDropsThePage() throws Exception {
        Dispatcher pictures = funPicServer();
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/funpic1.json")) {
                    asked.countDown();
                    // The 10-second cap keeps the server thread from waiting forever if the test
                    // fails before it opens the latch.
                    answer.await(10, TimeUnit.SECONDS);
                }
                return pictures.dispatch(request);
            }
        });
        ActivityController<HomeActivity> home = startHome();
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // The screen is torn down while the request for page 1 is still held on the server.
        home.pause().stop().destroy();
        answer.countDown();
        waitFor(() -> FancyDBUtil.INSTANCE.getFunPicDao().queryPage(1).size() == 10);
        // The result is posted just after the last row is stored.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, FancyDBUtil.INSTANCE.getFunPicDao().queryPage(1).size());
    }

    @Test
    public void aPictureStoredWithNoRecommendFlagIsPaged() {
        // A row inserted straight into the DAO, with several fields null, must still come back
        // from queryPage(1).
        FancyDBUtil.INSTANCE.getFunPicDao().insert(new FunPicData("old", null, null, "0", "x.png", "0", null, null, false));
        assertEquals("old", FancyDBUtil.INSTANCE.getFunPicDao().queryPage(1).get(0).getUuid());
    }

    /**
     * The server is stopped first, so the opening load fails and the retry button's parent shows
     * while swipe_refresh is hidden. A new server on the same port keeps the property's URL valid,
     * and a retry tap then loads page 1 and swaps the views back.
     */
    @Test
    public void retryButtonLoadsOnceTheServerIsUp() throws Exception {
        int port = server.getPort();
        server.shutdown();
        HomeActivity home = openHome();
        View tab = funTab(home).getView();
        final View retry = tab.findViewById(R.id.bt_try);
        final View content = tab.findViewById(R.id.swipe_refresh);
        final XRecyclerView list = tab.findViewById(R.id.xRecyclerView);
        waitFor(() -> ((View) retry.getParent()).getVisibility() == View.VISIBLE && content.getVisibility() == View.GONE);

        server = new MockWebServer();
        server.setDispatcher(funPicServer());
        server.start(port);
        retry.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 10 + 3 && content.getVisibility() == View.VISIBLE
                && ((View) retry.getParent()).getVisibility() == View.GONE);
    }
}
