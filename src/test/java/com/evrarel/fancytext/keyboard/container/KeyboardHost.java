/*
 * Static helpers that act as the system around FTKeyboardService. showFor creates the service and
 * binds an EditText's input connection, using an EditorInfo that names EDITOR_PACKAGE and accepts
 * PNG content. It then shows the input window and drains the main looper. stop destroys the
 * service, idle runs all queued main-looper work, and tapKey sends a touch down and up at the
 * centre of the key with a given code. Only the latest service is kept in a static field, so tests
 * call stop in @After before any later showFor.
 */
package com.evrarel.fancytext.keyboard.container;

import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.evrarel.fancytext.keyboard.FTKeyboardService;
import com.evrarel.fancytext.keyboard.view.FTKeyboadView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Plays the system's part for the keyboard: binds an editor of another app and shows the window. */
final class KeyboardHost {
    /**
     * FunPicContainerTest installs a package with this name and expects send intents to target it.
     */
    static final String EDITOR_PACKAGE = "com.example.chat";

    private KeyboardHost() {}

    /**
     * stop destroys only the controller held here; showFor replaces it each time.
     */
    private static ServiceController<FTKeyboardService> running;

    static FTKeyboardService showFor(EditText editor) {
        // create() runs the service's onCreate, so the keyboard container exists before any input
        // is started.
        running = Robolectric.buildService(FTKeyboardService.class).create();
        FTKeyboardService service = running.get();
        EditorInfo info = new EditorInfo();
        info.packageName = EDITOR_PACKAGE;
        info.inputType = InputType.TYPE_CLASS_TEXT;
        info.contentMimeTypes = new String[] {"image/png"};
        // The InputMethod interface is what the system calls; driving startInput and
        // showSoftInputWithToken on it runs the service through its normal lifecycle.
        InputMethod im = service.onCreateInputMethodInterface();
        // The window token the system hands over with attachToken.
        ReflectionHelpers.callInstanceMethod(service.getWindow(), "setToken",
                ClassParameter.from(IBinder.class, new Binder()));
        // Binds the editor's connection before the window is shown, in the order the system uses.
        im.startInput(editor.onCreateInputConnection(info), info);
        ((InputMethodService.InputMethodImpl) im).showSoftInputWithToken(
                InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
        // Runs the UI work posted while the window was shown, so callers can find the laid-out
        // views at once.
        idle();
        return service;
    }

    /** The system destroys the service when it is done; its instance must not outlive the test. */
    static void stop() {
        // Does nothing when no keyboard was shown; clearing the field makes a second call harmless
        // too.
        if (running != null) running.destroy();
        running = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the key with this code as a finger would. */
    static void tapKey(FTKeyboadView view, int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            // Matches on the key's first code only.
            if (key.codes[0] == code) {
                // Key coordinates are relative to the keyboard, so the view's padding is added.
                // For example, a key at x = 0 that is 100 px wide, with 8 px left padding, is
                // tapped at x = 58.
                float x = view.getPaddingLeft() + key.x + key.width / 2f;
                float y = view.getPaddingTop() + key.y + key.height / 2f;
                long t = SystemClock.uptimeMillis();
                // Both events hit the same point 50 ms apart, so the view sees a tap rather than a
                // move.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                // Runs the effects the key posted before returning, so callers can check the
                // result directly.
                idle();
                return;
            }
        }
        // Fails the test when no key on the current keyboard carries that code.
        throw new AssertionError("no key " + code);
    }
}
