/*
 * Drives FTKeyboardService the way the system does and checks what it draws, types, commits,
 * shares and saves. show creates the service, gives its window a binder token by reflection, and
 * starts input on an EditText whose connection is wrapped so that commitContent and editor actions
 * are recorded; it then shows the keyboard. Keys are pressed by dispatching a down and an up touch
 * at a key's centre on FTKeyboadView. Drawn bitmaps are caught by a Canvas subclass and matched by
 * identity against DrawableCache entries, so assertions can name skin images. Each test installs
 * the bundled skin first, listens on EventBus for diy-list refreshes, and destroys the service
 * afterwards.
 */
package com.evrarel.fancytext.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.evrarel.fancytext.R;
import com.evrarel.fancytext.event.RefreshDiyListEvent;
import com.evrarel.fancytext.keyboard.container.IMEContainer;
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper;
import com.evrarel.fancytext.ui.fragment2.FunFragmentTest;
import com.evrarel.fancytext.keyboard.view.FTKeyboadView;
import com.evrarel.fancytext.keyboard.view.bitmap.DrawableCache;
import com.evrarel.fancytext.ui.view.GuideTipsView;
import com.evrarel.fancytext.util.FileOpUtils;
import com.evrarel.fancytext.util.PrefsUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The keyboard as the system runs it: the service is created, an editor starts input and asks for
 * the keyboard, and keys are touched on the key view.
 */
@RunWith(RobolectricTestRunner.class)
public class FTKeyboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last service show created. unregister destroys it; tests that show twice destroy the
     * first service themselves before showing again.
     */
    private ServiceController<FTKeyboardService> controller;
    private FTKeyboardService service;
    private EditText editor;
    /**
     * Filled by the connection wrapper in show, in the order the keyboard commits content.
     */
    private final List<InputContentInfo> committed = new ArrayList<>();
    /**
     * Action codes the keyboard passes to performEditorAction; the editor never sees them.
     */
    private final List<Integer> actions = new ArrayList<>();
    private InputMethod im;
    /**
     * Each RefreshDiyListEvent posted on the default EventBus while the test is registered.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void installSkin() throws Exception {
        FunFragmentTest.clearFileProviderRoots();
        // The home app unpacks the bundled Classic skin on its first start (off the main thread).
        Thread t = new Thread(() -> KeyboardHelper.INSTANCE.installDefaultTheme(false, null));
        t.start();
        // join waits until the skin is on disk, so no test shows the keyboard before its images
        // exist.
        t.join();
        // From here on, onDiyListReload receives each RefreshDiyListEvent that is posted.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
        // The system destroys the service when it is done; its instance must not outlive the test.
        if (controller != null) controller.destroy();
    }

    @Subscribe
    public void onDiyListReload(RefreshDiyListEvent event) {
        events.add(event);
    }

    /** The system's part: create the service, start input on an editor and show the keyboard. */
    private IMEContainer show(String packageName, boolean acceptsPng) throws Exception {
        // create() runs only onCreate; input starts and the keyboard shows later in this method.
        controller = Robolectric.buildService(FTKeyboardService.class).create();
        service = controller.get();
        EditorInfo info = new EditorInfo();
        info.packageName = packageName;
        info.inputType = InputType.TYPE_CLASS_TEXT;
        editor = new EditText(app);
        // Wraps the editor's own connection, so typed text still reaches the EditText while
        // commitContent and performEditorAction are recorded and answered true.
        InputConnectionWrapper connection = new InputConnectionWrapper(editor.onCreateInputConnection(info), true) {
            @Override
            public boolean commitContent(InputContentInfo content, int flags, Bundle opts) {
                committed.add(content);
                return true;
            }

            @Override
            public boolean performEditorAction(int action) {
                actions.add(action);
                return true;
            }
        };
        // set after the EditText filled in its own
        info.imeOptions = EditorInfo.IME_ACTION_SEND;
        // This flag alone separates the two send tests: with image/png the picture is committed,
        // without it the picture is shared.
        if (acceptsPng) info.contentMimeTypes = new String[]{"image/png"};
        // The window token the system hands over when it binds the input method
        IBinder token = new Binder();
        // The window and the service must hold the same token. Both are reached by reflection
        // because the code here cannot access them directly.
        Method setToken = service.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(service.getWindow(), token);
        Field mToken = InputMethodService.class.getDeclaredField("mToken");
        mToken.setAccessible(true);
        mToken.set(service, token);

        // Kept in im so showAgain can ask for the keyboard again after a hide.
        im = service.onCreateInputMethodInterface();
        im.startInput(connection, info);
        return showAgain();
    }

    /** The keyboard for an editor in packageName, past the first-launch guide and switched to text mode. */
    private IMEContainer showTextMode(String packageName) throws Exception {
        PrefsUtils.INSTANCE.putValue("KEY_FIRST_LAUNCH", false);
        IMEContainer container = show(packageName, false);
        // iv_switch leaves picture mode for text mode; the 500 ms idle lets the work it posts with
        // a delay run.
        container.findViewById(R.id.iv_switch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return container;
    }

    private IMEContainer showAgain() {
        ((InputMethodService.InputMethodImpl) im).showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
        // Runs the work the show posts to the main looper before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return service.getKeyboardContainer();
    }

    private FTKeyboadView keys() {
        return (FTKeyboadView) service.getKeyboardContainer().findViewById(R.id.ft_keyboard);
    }

    private void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap, not a long press or a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tap(int code) {
        FTKeyboadView view = keys();
        for (Keyboard.Key k : view.getKeyboard().getKeys()) {
            // Keys are matched on their first code; the first matching key is tapped, and a code
            // with no key fails the test.
            if (k.codes[0] != code) continue;
            touch(view, k.x + k.width / 2f, k.y + k.height / 2f);
            // Lets key handling posted with a delay run before the next tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return;
        }
        throw new AssertionError("no key " + code);
    }

    private void type(String s) {
        // Case comes from the keyboard's shift state, not from the string. The keyboard starts
        // shifted, so type("Hi") and type("hi") both give H then i unless shift is tapped first.
        for (char c : s.toCharArray()) tap(Character.toLowerCase(c));
    }

    /** Records the bitmaps a view draws. */
    private static class Recorder extends Canvas {
        /**
         * Bitmaps in draw order, with repeats kept, so count can see a sticker drawn twice.
         */
        final List<Bitmap> drawn = new ArrayList<>();

        /**
         * These overloads record the bitmap and draw nothing.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            drawn.add(bitmap);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            drawn.add(bitmap);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            drawn.add(bitmap);
        }

        int count(String skinImage) {
            // Compares by reference with the cached skin bitmap, so only draws that use
            // DrawableCache's own instance are counted.
            Bitmap b = DrawableCache.INSTANCE.get(skinImage).getBitmap();
            int n = 0;
            for (Bitmap d : drawn) if (d == b) n++;
            return n;
        }
    }

    private Recorder drawPreview() {
        Recorder r = new Recorder();
        service.getKeyboardContainer().getMPreView().draw(r);
        return r;
    }

    /** Waits for the capture written on the worker thread and for the main-thread work it posts. */
    private File awaitPng(String dir) throws Exception {
        // Up to 100 rounds of 100 ms of looper time plus 20 ms of real sleep. Once a file is
        // found, 100 ms of real sleep and 600 ms of looper time let the commit, share or event
        // that follows the write happen.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            File[] files = new File(dir).listFiles();
            // A file that exists but is still empty is not taken as the finished capture.
            if (files != null && files.length > 0 && files[0].length() > 0) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                return files[0];
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing written to " + dir);
    }

    @Test
    public void firstShowDrawsSkinKeysAndPreviewsFancyOnce() throws Exception {
        IMEContainer container = show("com.example.chat", false);
        assertTrue(service.isInputViewShown());
        // The keyboard opens in picture mode full screen; text mode is not full screen.
        assertTrue(container.isFullScreen());

        Recorder keysDrawn = new Recorder();
        keys().draw(keysDrawn);
        // the keyboard starts shifted: the q key shows the skin's upper-case q
        assertEquals(1, keysDrawn.count("key_up_q"));
        // The action key shows the send image because show set IME_ACTION_SEND.
        assertEquals(1, keysDrawn.count("key_send"));

        Recorder preview = drawPreview();
        assertEquals(View.VISIBLE, container.getMPreView().getVisibility());
        // Each sample sticker is drawn exactly once, not once per layer or pass.
        assertEquals(1, preview.count("sticky_up_f"));
        assertEquals(1, preview.count("sticky_char_excla"));

        controller.destroy();
        container = show("com.example.chat", false);
        // A new service for the same editor, started after destroy, begins with an empty preview.
        assertFalse(container.getMPreView().hasContent());
    }

    @Test
    public void pictureModeTypesLetterImagesAndDeletes() throws Exception {
        PrefsUtils.INSTANCE.putValue("KEY_FIRST_LAUNCH", false);
        IMEContainer container = show("com.example.chat", false);
        type("Hi");
        Recorder r = drawPreview();
        assertEquals(1, r.count("sticky_up_h"));
        assertEquals(1, r.count("sticky_low_i"));

        // Delete removes the last sticker. The editor text stays empty because picture mode writes
        // nothing into it.
        tap(Keyboard.KEYCODE_DELETE);
        r = drawPreview();
        assertEquals(1, r.count("sticky_up_h"));
        assertEquals(0, r.count("sticky_low_i"));
        assertEquals("", editor.getText().toString());
    }

    @Test
    public void switchToTextModeCommitsTextAndHideHides() throws Exception {
        IMEContainer container = showTextMode("com.example.chat");
        assertFalse(container.isFullScreen());
        assertTrue(service.isInputViewShown());
        assertFalse(service.getWindowHidden());

        keys().draw(new Recorder());
        // One shift tap cancels the starting shift, so "hi" stays lower-case.
        tap(Keyboard.KEYCODE_SHIFT);
        type("hi");
        assertEquals("hi", editor.getText().toString());
        assertFalse(container.getMPreView().hasContent());
        // -105 is the code of the action key this keyboard lays out; with IME_ACTION_SEND it
        // becomes one editor action and adds no text.
        tap(-105);
        assertEquals(Collections.singletonList(EditorInfo.IME_ACTION_SEND), actions);

        container.findViewById(R.id.iv_hide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getWindowHidden());
        assertFalse(service.isInputViewShown());
    }

    @Test
    public void actionKeyTypesANewLineWhenTheEditorNamesNoAction() throws Exception {
        IMEContainer container = showTextMode("com.example.chat");
        // Changed on the service's own EditorInfo after input started, so the action key reads the
        // new value when tapped.
        service.getCurrentInputEditorInfo().imeOptions = EditorInfo.IME_ACTION_NONE;
        type("hi");
        tap(-105);
        // No shift tap here, so the starting shift gives "H". With no action named, the key
        // commits a newline.
        assertEquals("Hi\n", editor.getText().toString());
        assertTrue(actions.isEmpty());
    }

    @Test
    public void deleteInThisAppsBoxTakesTheCharacterBeforeTheCursorNotTheEmojiAtTheEnd() throws Exception {
        // For this app's own package, keys edit the container's box rather than the bound editor.
        IMEContainer container = showTextMode(app.getPackageName());
        EditText box = container.getMKeyboardEdit();
        // "a", "b", then an emoji stored as two UTF-16 chars. With the cursor at 2, delete must
        // take "b" and leave both emoji chars.
        box.setText("ab\uD83D\uDE00");
        box.setSelection(2);
        tap(Keyboard.KEYCODE_DELETE);
        assertEquals("a\uD83D\uDE00", box.getText().toString());

        // the emoji panel's delete button
        container.showTextEmoji(true);
        box.setText("ab\uD83D\uDE00");
        box.setSelection(2);
        container.getTextEmojiContainer().findViewById(R.id.iv_del).performClick();
        assertEquals("a\uD83D\uDE00", box.getText().toString());
    }

    @Test
    public void sendCommitsPngToAnEditorThatTakesIt() throws Exception {
        PrefsUtils.INSTANCE.putValue("KEY_FIRST_LAUNCH", false);
        show("com.example.chat", true);
        type("Hi");
        // Done writes the picture as a PNG under the share temp path on a worker thread, then
        // hands it to the editor.
        tap(Keyboard.KEYCODE_DONE);
        awaitPng(FileOpUtils.INSTANCE.getShareTempPath());
        assertEquals(1, committed.size());
        assertEquals("image/png", committed.get(0).getDescription().getMimeType(0));
        // The PNG is committed as a content URI rather than a file path, and the preview is
        // cleared afterwards.
        assertEquals("content", committed.get(0).getContentUri().getScheme());
        assertFalse(service.getKeyboardContainer().getMPreView().hasContent());
    }

    @Test
    public void sendSharesToAnEditorThatDoesNotTakePng() throws Exception {
        PrefsUtils.INSTANCE.putValue("KEY_FIRST_LAUNCH", false);
        show("com.example.chat", false);
        type("Hi");
        tap(Keyboard.KEYCODE_DONE);
        awaitPng(FileOpUtils.INSTANCE.getShareTempPath());
        assertTrue(committed.isEmpty());
        // Without PNG support the picture goes out through an ACTION_SEND intent aimed at the
        // editor's package.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.chat", sent.getPackage());
        assertEquals("image/png", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveInThisAppLandsInTheDiyFolder() throws Exception {
        PrefsUtils.INSTANCE.putValue("KEY_FIRST_LAUNCH", false);
        // The save into the diy folder runs with external-storage write permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        show(app.getPackageName(), false);
        type("Hi");
        tap(Keyboard.KEYCODE_DONE);
        // In this app's own box, done saves the picture instead of sending it. The file ends in
        // _fancy.png, and exactly one diy-list refresh is posted.
        File saved = awaitPng(FileOpUtils.INSTANCE.getDiyDirectory());
        assertTrue(saved.getName().endsWith("_fancy.png"));
        assertEquals(1, events.size());
        assertTrue(committed.isEmpty());
    }

    @Test
    public void reshowKeepsOneOfEachSticker() throws Exception {
        PrefsUtils.INSTANCE.putValue("KEY_FIRST_LAUNCH", false);
        IMEContainer container = show("com.example.chat", false);
        type("Hi");
        container.setPreviewDrawable("sticky_decora_01");
        // Hiding and showing twice must not add the preview's stickers again; each is still drawn
        // once.
        for (int i = 0; i < 2; i++) {
            service.hideWindow();
            showAgain();
        }
        Recorder r = drawPreview();
        assertEquals(1, r.count("sticky_decora_01"));
        assertEquals(1, r.count("sticky_up_h"));
    }

    /** Lays the keyboard out, as the first frame does; the save guide waits for the save key's place. */
    private ViewGroup layOutKeyArea(IMEContainer container) {
        keys().draw(new Recorder());
        container.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // When a guide is shown, it is added as this key area's last child.
        return container.findViewById(R.id.rl_keyboard_container);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720x1280 phone: the tip sits 260 dp left of the save key
    public void saveGuideShowsOnceOverTheSaveKeyAndATouchThereSaves() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ViewGroup keyArea = layOutKeyArea(show(app.getPackageName(), false));
        ViewGroup guide = (ViewGroup) keyArea.getChildAt(keyArea.getChildCount() - 1);
        assertTrue(guide instanceof GuideTipsView);
        // the hand lies in the guide and touches the save key; the tip lies on screen
        Rect save = keys().getSaveBounds();
        View hand = guide.getChildAt(0);
        // The hand must lie fully inside the guide and overlap the save key's rectangle on both
        // axes.
        assertTrue(hand.getLeft() >= 0 && hand.getTop() >= 0 && hand.getRight() <= guide.getWidth() && hand.getBottom() <= guide.getHeight());
        assertTrue(hand.getLeft() <= save.right && save.left <= hand.getRight() && hand.getTop() <= save.bottom && save.top <= hand.getBottom());
        View tip = guide.getChildAt(1);
        int[] at = new int[2];
        tip.getLocationOnScreen(at);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // The tip's screen position plus its size must stay within the 720x1280 screen.
        assertTrue(at[0] >= 0 && at[1] >= 0 && at[0] + tip.getWidth() <= screen.widthPixels && at[1] + tip.getHeight() <= screen.heightPixels);

        // A touch at the save key's centre removes the guide and saves as the save key would: one
        // _fancy.png file and one event.
        touch(keyArea, save.exactCenterX(), save.exactCenterY());
        assertEquals(-1, keyArea.indexOfChild(guide));
        assertTrue(awaitPng(FileOpUtils.INSTANCE.getDiyDirectory()).getName().endsWith("_fancy.png"));
        assertEquals(1, events.size());

        controller.destroy();
        keyArea = layOutKeyArea(show(app.getPackageName(), false));
        // A fresh service no longer adds the guide, so the guide appears only once.
        assertFalse(keyArea.getChildAt(keyArea.getChildCount() - 1) instanceof GuideTipsView);

        // a guide touched elsewhere only goes
        controller.destroy();
        // With this guide's preference key set to true, the next show adds the guide again.
        PrefsUtils.INSTANCE.putValue("KEY_GUIDE_TIPS_" + R.id.id_guide_save_fun_pic, true);
        keyArea = layOutKeyArea(show(app.getPackageName(), false));
        guide = (ViewGroup) keyArea.getChildAt(keyArea.getChildCount() - 1);
        // A touch at (1, 1), away from the save key, only removes the guide. The folder still
        // holds the one earlier file and no new event arrives.
        touch(keyArea, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(-1, keyArea.indexOfChild(guide));
        assertEquals(1, new File(FileOpUtils.INSTANCE.getDiyDirectory()).listFiles().length);
        assertEquals(1, events.size());
    }
}
