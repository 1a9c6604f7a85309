package com.evrarel.fancytext;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.evrarel.fancytext.keyboard.FTKeyboardService;
import com.evrarel.fancytext.ui.activity.HomeActivityTest;
import com.evrarel.fancytext.util.FileOpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.mockwebserver.MockWebServer;

/**
 * Not a test: starts the app in Robolectric from the launcher intent, starts the keyboard on the
 * home screen's text field, and saves target/home.png and target/keyboard.png.
 * Run: mvn -q test -Pscreenshots (not part of the normal test run; see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenshots {

    @Test
    public void saveHomeAndKeyboard() throws Exception {
        // The content server can't be had: a server on this machine answers 404, so the tabs show
        // what the app bundles.
        MockWebServer server = HomeActivityTest.serveNothing();
        // The finally clears fancytext.server and stops the server, even when a step fails.
        try {
            Application app = RuntimeEnvironment.getApplication();
            // This keyboard is the default, so the setup screen does not open over the home screen.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                    app.getPackageName() + "/.keyboard.FTKeyboardService");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
            Activity home = Robolectric.buildActivity(type, launch).setup().get();

            // The first start unpacks the Classic skin on a worker thread.
            File skin = new File(FileOpUtils.INSTANCE.getTempThemeDir());
            // Waits at most 200 × 50 ms = 10 s. isDirectory is checked first because list()
            // returns null for a missing directory.
            for (int i = 0; i < 200 && !(skin.isDirectory() && skin.list().length > 0); i++) {
                Thread.sleep(50);
            }
            // The first unpacked file appearing does not mean unpacking is done; the pause and the
            // idle let the remaining work finish.
            Thread.sleep(500);
            idle();

            View screen = home.getWindow().getDecorView();
            save(screen, screen.getWidth(), screen.getHeight(), "home.png");

            EditText field = home.findViewById(R.id.et_home);
            field.requestFocus();
            FTKeyboardService keyboard = Robolectric.buildService(FTKeyboardService.class).create().get();
            EditorInfo info = new EditorInfo();
            info.packageName = app.getPackageName();
            // The window token the system hands over when it binds the input method.
            IBinder token = new Binder();
            // The window and InputMethodService's own field get the same token, as binding would
            // set both.
            Method setToken = keyboard.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
            setToken.setAccessible(true);
            setToken.invoke(keyboard.getWindow(), token);
            Field mToken = InputMethodService.class.getDeclaredField("mToken");
            mToken.setAccessible(true);
            mToken.set(keyboard, token);
            InputMethod im = keyboard.onCreateInputMethodInterface();
            im.startInput(field.onCreateInputConnection(info), info);
            ((InputMethodService.InputMethodImpl) im).showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
            idle();

            // Lays out the keyboard's window at the screen's size.
            View input = keyboard.getKeyboardContainer().getRootView();
            // The width is exact and the height at most the screen's, so the keyboard keeps its
            // natural height.
            input.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
            input.layout(0, 0, input.getMeasuredWidth(), input.getMeasuredHeight());
            View container = keyboard.getKeyboardContainer();
            save(container, container.getWidth(), container.getHeight(), "keyboard.png");
        } finally {
            System.clearProperty("fancytext.server");
            server.shutdown();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(View view, int width, int height, String name) throws Exception {
        // createBitmap throws on a zero width or height, so the view must already be laid out.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        // The target directory must exist; a Maven build has made it before tests run.
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Saved " + file.getAbsolutePath() + " (" + width + "x" + height + ")");
    }
}
