/*
 * Each test starts a local server answering 404 to everything and points "fancytext.server" at it,
 * so the tabs' start-up fetches stay local. makeDefaultKeyboard marks this app's keyboard service
 * as the default input method, and startFromLauncher starts whichever activity the launch intent
 * names. startNext takes the next intent an activity started, checks that it targets AgentActivity
 * with the expected "extra_fragment" code, and starts it; shownIn then reads the fragment in
 * R.id.base. The skin test subscribes the test instance itself to EventBus to see
 * ThemeChangeEvent.
 */
package com.evrarel.fancytext.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrarel.fancytext.R;
import com.evrarel.fancytext.base.AgentActivity;
import com.evrarel.fancytext.event.ThemeChangeEvent;
import com.evrarel.fancytext.keyboard.skin.ThemeSettings;
import com.evrarel.fancytext.ui.fragment.FavoriteFragment;
import com.evrarel.fancytext.ui.fragment.OpenKeyboardFragment;
import com.evrarel.fancytext.ui.fragment2.ThemeFragment;
import com.evrarel.fancytext.util.ContextHolder;
import com.evrarel.fancytext.util.FileOpUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Scanner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The home app from its launcher intent: tabs, keyboard setup, menu, favourites, first-start skin.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server; stopServer clears the property and shuts it down
        // afterwards.
        server = serveNothing();
    }

    /** The tabs fetch their lists on start; a local server, the app's server, answers 404 to all of them. */
    public static MockWebServer serveNothing() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("fancytext.server", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("fancytext.server");
        server.shutdown();
    }

    private void makeDefaultKeyboard() {
        // The value is the package name plus "/.keyboard.FTKeyboardService". The test that skips
        // this call expects the setup screen to open.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/.keyboard.FTKeyboardService");
    }

    /** Starts the activity the launcher intent names, as the launcher does. */
    private Activity startFromLauncher() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loads the launcher activity's class by name, so the test follows whatever activity the
        // launch intent names.
        return start(launch, Class.forName(launch.getComponent().getClassName()));
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, Class<?> type) {
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // first page is resumed when this returns.
        return Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
    }

    /** Starts the screen the activity opened last, checking it is AgentActivity with that code. */
    private AgentActivity startNext(Activity from, int code) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(AgentActivity.class.getName(), next.getComponent().getClassName());
        // -1 is the fallback when the extra is missing, which fails the check.
        assertEquals(code, next.getIntExtra("extra_fragment", -1));
        return (AgentActivity) start(next, AgentActivity.class);
    }

    private Fragment shownIn(AgentActivity agent) {
        return agent.getSupportFragmentManager().findFragmentById(R.id.base);
    }

    @Test
    public void launcherOpensHomeWithThreeTabsOnTheThemePage() throws Exception {
        makeDefaultKeyboard();
        HomeActivity home = (HomeActivity) startFromLauncher();

        // The application installed its crash handler.
        assertSame(ContextHolder.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // The first child of the tab layout holds one view per tab; the checks below treat each
        // tab view as a TextView.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs_home)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("THEME", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("FUN", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("DIY", ((TextView) strip.getChildAt(2)).getText().toString());

        ViewPager pager = home.findViewById(R.id.vp_home);
        assertEquals(0, pager.getCurrentItem());
        Fragment page = home.getSupportFragmentManager().getFragments().get(0);
        assertTrue(page instanceof ThemeFragment);
        assertTrue(page.isResumed());
        // No keyboard setup while this keyboard is the default.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void setupScreenOpensWhileThisKeyboardIsNotTheDefault() throws Exception {
        Activity home = startFromLauncher();

        // With no default keyboard set, home opens AgentActivity with code 65, which must show
        // OpenKeyboardFragment.
        assertTrue(shownIn(startNext(home, 65)) instanceof OpenKeyboardFragment);
    }

    @Test
    public void menuAboutShowsVersionAndItsTermsShowTheAgreement() throws Exception {
        makeDefaultKeyboard();
        Activity home = startFromLauncher();

        home.findViewById(R.id.iv_menu).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.ll_about).performClick();
        // Choosing "about" must also close the menu.
        assertFalse(menu.isShowing());

        AgentActivity about = startNext(home, 55);
        assertEquals("v1.1.2", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());

        about.findViewById(R.id.ll_terms_of_service).performClick();
        AgentActivity terms = startNext(about, 75);
        WebView page = terms.findViewById(R.id.webview_agreement);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/agreement/user_agreement_en.html", url);
        try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Terms of Use"));
        }
    }

    @Test
    public void favouritesEntryOpensTheFavouritesScreen() throws Exception {
        makeDefaultKeyboard();
        Activity home = startFromLauncher();

        home.findViewById(R.id.iv_favorite).performClick();

        assertTrue(shownIn(startNext(home, 85)) instanceof FavoriteFragment);
    }

    /**
     * Set by onThemeChange when EventBus delivers a ThemeChangeEvent to this instance; the skin
     * test polls it.
     */
    private boolean themeChanged;

    @Subscribe
    public void onThemeChange(ThemeChangeEvent event) {
        themeChanged = true;
    }

    @Test
    public void classicSkinIsUnpackedOnFirstStart() throws Exception {
        makeDefaultKeyboard();
        File skin = new File(FileOpUtils.INSTANCE.getTempThemeDir());
        // The skin folder must be absent before start, so what follows shows that the first start
        // unpacks it.
        assertFalse(skin.exists());
        // Registers before the activity starts so the event cannot be missed. The finally block
        // unregisters even when the test fails.
        EventBus.getDefault().register(this);
        try {
            startFromLauncher();
            // Unpacked on a worker thread, which then tells the home screen on the main thread.
            for (int i = 0; i < 200 && !themeChanged; i++) {
                // Polls for at most 200 × 50 ms, about 10 s, draining the main looper each time so
                // a post to the main thread is delivered.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue(themeChanged);
        // list() returns null for a missing folder, so an absent "images" folder fails here with
        // an exception rather than a plain assert.
        assertTrue(new File(skin, "images").list().length > 0);
        assertEquals("Classic", ThemeSettings.INSTANCE.getCurrentTheme());
        assertFalse(ThemeSettings.INSTANCE.isLocked());
    }
}
