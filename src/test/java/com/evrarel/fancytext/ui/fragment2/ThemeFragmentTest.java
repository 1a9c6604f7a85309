/*
 * Robolectric tests for the Theme tab. They cover the listing of bundled and server themes,
 * downloading a theme zip with a progress ring, applying a theme, and the storage permission path
 * taken when the permission is missing. A MockWebServer serves themes_v2.json, an Ocean.zip built
 * in memory, and empty Fun pages. The test object subscribes to EventBus and records each theme
 * event's toString in events, so tests can assert on the exact sequence. listGate, malformedList
 * and listsServed let a test hold back, spoil or count the list answer from the server's threads.
 */
package com.evrarel.fancytext.ui.fragment2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evrarel.fancytext.R;
import com.evrarel.fancytext.bean.ThemeData;
import com.evrarel.fancytext.download.DownloadService;
import com.evrarel.fancytext.event.DownloadThemeEvent;
import com.evrarel.fancytext.event.ThemeChangeEvent;
import com.evrarel.fancytext.event.ThemeChangeSuccessEvent;
import com.evrarel.fancytext.keyboard.skin.ThemeSettings;
import com.evrarel.fancytext.ui.activity.PermissionActivity;
import com.evrarel.fancytext.ui.fragment.OpenKeyboardFragmentTest;
import com.evrarel.fancytext.ui.view.CircleProgressBar;
import com.evrarel.fancytext.util.FileOpUtils;
import com.evrarel.fancytext.db.FancyDBUtil;
import com.evrarel.fancytext.ui.activity.HomeActivity;
import com.evrarel.fancytext.ui.funpic.ThemeViewHolder;

import org.junit.After;
import org.junit.Before;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ThemeFragmentTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because the subscribers run on whatever thread posts an event, and the server
     * threads and test thread read it too.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Two entries of 32 KiB random bytes each, drawn from seed 1, so every test instance gets the
     * same archive.
     */
    private final byte[] oceanZip = zip("images/key_a.png", "images/key_b.png");
    /**
     * Kept so that tearDown can destroy the home screen a test opened.
     */
    private ActivityController<HomeActivity> home;
    /** The theme list is answered once this opens. */
    private CountDownLatch listGate = new CountDownLatch(0);
    /**
     * Volatile because the test thread writes it and a server thread reads it.
     */
    private volatile boolean malformedList;
    private final AtomicInteger listsServed = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The database helper and the theme name cache are process-wide objects, so the state of
        // earlier tests is removed.
        for (ThemeData theme : FancyDBUtil.INSTANCE.getThemeDao().queryAll()) {
            FancyDBUtil.INSTANCE.getThemeDao().deleteByName(theme.getName());
        }
        ThemeSettings.INSTANCE.setCurrentTheme("Classic");
        // Registered before any screen opens, so the events from opening the tab, such as
        // ThemeChangeEvent for Classic, are recorded.
        EventBus.getDefault().register(this);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/themes_v2.json")) {
                    try {
                        // Waits at most 10 seconds for the gate, then answers anyway.
                        listGate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    listsServed.incrementAndGet();
                    // An HTML body where JSON is expected, so the list cannot be parsed.
                    if (malformedList) return new MockResponse().setBody("<html>busy</html>");
                    // A single theme, Ocean, whose download URL points back at this server's
                    // /Ocean.zip.
                    return new MockResponse().setBody("[{\"name\":\"Ocean\",\"pic\":\"\",\"download\":\""
                            + server.url("/Ocean.zip") + "\",\"size\":\"64K\",\"version\":\"1\",\"min_version\":\"2018071102\","
                            + "\"createTime\":\"201807040000\",\"hot\":\"0\",\"new\":false}]");
                }
                // The Fun tab's pages are empty.
                if (!request.getPath().equals("/Ocean.zip")) return new MockResponse().setBody("[]");
                // The zip is a little over 64 KiB of random bytes, sent 8192 bytes every 40 ms.
                // That is about eight chunks, roughly a third of a second, long enough for the
                // ring to show values between 0 and 100.
                return new MockResponse().setBody(new Buffer().write(oceanZip)).throttleBody(8192, 40, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        String url = server.url("").toString();
        // server.url("") ends with a slash, and it is dropped here so the property holds only the
        // base URL.
        System.setProperty("fancytext.server", url.substring(0, url.length() - 1));
    }

    @After
    public void tearDown() throws Exception {
        // The screen is destroyed first, so it stops reacting before the bus and the server go
        // away.
        if (home != null) home.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
        System.clearProperty("fancytext.server");
        // Opening the gate lets any server thread still waiting on it return before shutdown.
        listGate.countDown();
        server.shutdown();
    }

    /**
     * Each subscriber records the event's toString, for example
     * "ThemeChangeEvent(themeName=Classic)", so tests compare plain strings.
     */
    @Subscribe
    public void on(ThemeChangeEvent event) {
        events.add(event.toString());
    }

    @Subscribe
    public void on(ThemeChangeSuccessEvent event) {
        events.add(event.toString());
    }

    @Subscribe
    public void on(DownloadThemeEvent event) {
        events.add(event.toString());
    }

    /**
     * Failures are wrapped in AssertionError so that the helper can be used in a field
     * initializer.
     */
    private static byte[] zip(String... names) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                Random random = new Random(1);
                for (String name : names) {
                    byte[] data = new byte[32 * 1024];
                    random.nextBytes(data);
                    out.putNextEntry(new ZipEntry(name));
                    out.write(data);
                }
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the home app from its launcher intent and returns the Theme tab's list. */
    private RecyclerView openThemeTab() throws Exception {
        // Uses the PackageManager's launch intent for this package, as a launcher would, and keeps
        // the controller in home for tearDown.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        return home.get().findViewById(R.id.xRecyclerView);
    }

    private static List<ThemeViewHolder> holders(RecyclerView list) {
        // A measure spec of 0 is UNSPECIFIED. Laying out at 1000 by 20000 pixels binds every row
        // as a child, and non-theme holders such as headers are skipped.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        List<ThemeViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof ThemeViewHolder) holders.add((ThemeViewHolder) holder);
        }
        return holders;
    }

    private static String name(ThemeViewHolder holder) {
        // Reads the holder's private themeData field by reflection, so renaming that field breaks
        // every lookup here.
        return ReflectionHelpers.<ThemeData>getField(holder, "themeData").getName();
    }

    private static List<String> shownThemes(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (ThemeViewHolder holder : holders(list)) names.add(name(holder));
        return names;
    }

    private static void tap(RecyclerView list, String theme) {
        for (ThemeViewHolder holder : holders(list)) {
            // Every holder whose theme has this name gets a tap on its cover.
            if (name(holder).equals(theme)) holder.itemView.findViewById(R.id.iv_theme_cover).performClick();
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            // Unlike FunFragmentTest.waitFor, each round advances the looper's clock by 200 ms, so
            // delayed main-thread tasks also run; there are at most 500 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * With the list held back, the tab first shows only the three bundled themes; once the gate
     * opens, Ocean appears ahead of them.
     */
    @Test
    public void firstOpenListsTheBundledThemesAndTheRefreshAddsTheServersTheme() throws Exception {
        listGate = new CountDownLatch(1);
        RecyclerView list = openThemeTab();
        // Shown newest saved first, as loadThemes reverses the seeded rows.
        assertEquals("[Night, Candy, Classic]", shownThemes(list).toString());

        listGate.countDown();
        waitFor(() -> shownThemes(list).contains("Ocean"));
        assertEquals("[Ocean, Night, Candy, Classic]", shownThemes(list).toString());
    }

    @Test
    public void aRefreshWithTheServerDownShowsLoadFail() throws Exception {
        RecyclerView list = openThemeTab();
        waitFor(() -> shownThemes(list).contains("Ocean"));
        ShadowToast.reset();
        server.shutdown();

        SwipeRefreshLayout swipe = home.get().findViewById(R.id.swipe_refresh);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        String fail = RuntimeEnvironment.getApplication().getString(R.string.toast_load_fail);
        waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * With storage granted, the first tap only queues DownloadService, which the test then runs
     * itself. The ring is sampled while it is visible until DownloadThemeEvent for Ocean arrives;
     * at least one sample must lie strictly between 0 and 100, and the saved file must match the
     * served bytes exactly.
     */
    @Test
    public void firstTapDownloadsTheThemeWithProgressAndTheNextTapAppliesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = openThemeTab();
        waitFor(() -> shownThemes(list).contains("Ocean") && events.contains("ThemeChangeEvent(themeName=Classic)"));

        tap(list, "Ocean");
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        CircleProgressBar ring = null;
        // The ring is looked up once, before waiting; the final copy is what the lambda below
        // captures.
        for (ThemeViewHolder holder : holders(list)) if (name(holder).equals("Ocean")) ring = holder.itemView.findViewById(R.id.progressBar);
        CircleProgressBar progressBar = ring;
        List<Integer> progress = new ArrayList<>();
        waitFor(() -> {
            int value = ReflectionHelpers.<Integer>getField(progressBar, "progress");
            if (progressBar.getVisibility() == View.VISIBLE) progress.add(value);
            return events.contains("DownloadThemeEvent(themeName=Ocean)");
        });
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < 100));
        File zip = new File(FileOpUtils.INSTANCE.getThemeDir(), "Ocean.zip");
        // The file can still be growing after the event arrives, so the test waits until its
        // length matches before comparing bytes.
        waitFor(() -> zip.length() == oceanZip.length);
        assertArrayEquals(oceanZip, Files.readAllBytes(zip.toPath()));

        // Cleared so that only the second tap's events are compared. Applying Ocean must post the
        // success event before ThemeChangeEvent, and then unpack the zip's two images into the
        // temp theme directory.
        events.clear();
        tap(list, "Ocean");
        waitFor(() -> events.contains("ThemeChangeEvent(themeName=Ocean)"));
        assertEquals("[ThemeChangeSuccessEvent(themeName=Ocean), ThemeChangeEvent(themeName=Ocean)]", events.toString());
        assertEquals("Ocean", ThemeSettings.INSTANCE.getCurrentTheme());
        File skin = new File(FileOpUtils.INSTANCE.getTempThemeDir(), "images");
        assertEquals("[key_a.png, key_b.png]", Arrays.toString(Arrays.stream(skin.list()).sorted().toArray()));
    }

    @Test
    public void classicAppliesFromTheBundledZip() throws Exception {
        RecyclerView list = openThemeTab();
        waitFor(() -> events.contains("ThemeChangeEvent(themeName=Classic)"));
        // The current theme is moved to Night and the temp directory is emptied, so the
        // btn_del.png found afterwards must come from unpacking Classic's bundled zip.
        ThemeSettings.INSTANCE.setCurrentTheme("Night");
        FileOpUtils.INSTANCE.clearDirectory(FileOpUtils.INSTANCE.getTempThemeDir());
        events.clear();

        tap(list, "Classic");
        waitFor(() -> events.contains("ThemeChangeSuccessEvent(themeName=Classic)"));
        assertEquals("Classic", ThemeSettings.INSTANCE.getCurrentTheme());
        assertTrue(new File(FileOpUtils.INSTANCE.getTempThemeDir(), "images/btn_del.png").isFile());
    }

    @Test
    public void aMalformedThemeListDoesNotStopTheNextRefresh() throws Exception {
        malformedList = true;
        RecyclerView list = openThemeTab();
        waitFor(() -> listsServed.get() > 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        malformedList = false;
        SwipeRefreshLayout swipe = home.get().findViewById(R.id.swipe_refresh);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> shownThemes(list).contains("Ocean"));
    }

    /**
     * Without the storage permission, an Ocean tap starts no service and opens PermissionActivity
     * instead. Started activities are drained until that one appears, and the helper checks that
     * the activity asked with request code 1111.
     */
    private PermissionActivity askForStorageOnOcean() throws Exception {
        RecyclerView list = openThemeTab();
        waitFor(() -> shownThemes(list).contains("Ocean"));

        tap(list, "Ocean");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Intent ask;
        do {
            ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!ask.getComponent().getClassName().equals(PermissionActivity.class.getName()));
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        assertEquals(1111, shadowOf(activity).getLastRequestedPermission().requestCode);
        return activity;
    }

    @Test
    public void withoutStoragePermissionTheTapWaitsForPermissionActivityAndGrantingDownloads() throws Exception {
        PermissionActivity activity = askForStorageOnOcean();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result finishes the activity and starts the download service, with the zip's URL
        // in EXTRA_DOWNLOAD_URL.
        activity.onRequestPermissionsResult(1111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(server.url("/Ocean.zip").toString(), download.getStringExtra("EXTRA_DOWNLOAD_URL"));
    }

    @Test
    public void anInterruptedRequestIsADenialAndDownloadsNothing() throws Exception {
        PermissionActivity activity = askForStorageOnOcean();
        // Empty permission and result arrays, the form an interrupted request takes, count as a
        // denial: the activity finishes and no service is started.
        activity.onRequestPermissionsResult(1111, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void aDenialThatAsksNoMoreShowsTheSettingsDialogWithNoTitleAndCancelDownloadsNothing() throws Exception {
        PermissionActivity activity = askForStorageOnOcean();
        // A denial leaves the activity open and shows the custom dialog after a second of looper
        // time. The message names storage, the title and icon are hidden and the top panel has
        // zero height.
        activity.onRequestPermissionsResult(1111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(activity.isFinishing());
        TextView message = (TextView) OpenKeyboardFragmentTest.windowView(R.id.custom_dialog_message);
        assertTrue(message.isShown());
        assertTrue(message.getText().toString().contains(activity.getString(R.string.storage)));
        assertFalse(OpenKeyboardFragmentTest.windowView(R.id.custom_dialog_title).isShown());
        assertFalse(OpenKeyboardFragmentTest.windowView(R.id.custom_dialog_icon).isShown());
        assertEquals(0, OpenKeyboardFragmentTest.windowView(R.id.custom_dialog_topPanel).getHeight());

        // Cancel closes the dialog and the activity, and no download is started.
        OpenKeyboardFragmentTest.windowView(R.id.custom_dialog_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.isFinishing());
        assertNull(OpenKeyboardFragmentTest.windowView(R.id.custom_dialog_message));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
