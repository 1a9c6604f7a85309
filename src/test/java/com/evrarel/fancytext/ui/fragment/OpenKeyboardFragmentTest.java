/*
 * Robolectric tests for the keyboard setup screen inside AgentActivity. Before the keyboard is
 * enabled, the enable button starts AddFancyService, opens the input method settings and, a little
 * later, a hint activity. Once the keyboard is enabled, the switch button counts down in an
 * overlay window and then calls the input method picker. Started intents are read one by one from
 * the shared Application's queues, so each test consumes them in the order the code under test
 * queued them. enableKeyboard fakes the enabled state and has to run before the screen opens, or
 * before a change broadcast is sent. Time moves only through idle, which advances the main
 * looper's clock.
 */
package com.evrarel.fancytext.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evrarel.fancytext.R;
import com.evrarel.fancytext.base.AgentActivity;
import com.evrarel.fancytext.event.FinishAddFancyTipEvent;
import com.evrarel.fancytext.keyboard.FTKeyboardService;
import com.evrarel.fancytext.service.AddFancyService;
import com.evrarel.fancytext.ui.activity.TipShowAddKeyboardActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job A7: the keyboard setup screen (AgentActivity 65) as HomeActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OpenKeyboardFragmentTest.PickerShadow.class)
public class OpenKeyboardFragmentTest {

    /** Records the system input-method picker, which the host cannot show. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static, so it counts across whatever shadow instances Robolectric creates; setUp sets it
         * back to zero so each test starts counting from zero.
         */
        static int pickerShown;

        @Implementation
        protected void showInputMethodPicker() {
            pickerShown++;
        }
    }

    /**
     * Lets a test block until a FinishAddFancyTipEvent is posted; the latch opens on the first
     * event and later events change nothing.
     */
    public static class TipEventWaiter {
        final CountDownLatch posted = new CountDownLatch(1);

        /**
         * EventBus's default mode runs this on the posting thread, so the latch is what carries
         * the signal to the waiting test thread.
         */
        @Subscribe
        public void onEvent(FinishAddFancyTipEvent event) {
            posted.countDown();
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        PickerShadow.pickerShown = 0;
    }

    /**
     * Makes this package's FTKeyboardService the single enabled input method; the screen reads
     * this to grey out btn_enable and enable btn_switch, as switchCountsDownThenOpensPicker
     * checks.
     */
    private void enableKeyboard() {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
                app.getPackageName(), FTKeyboardService.class.getName(), "Fancy", null)));
    }

    /**
     * A plain host activity calls AgentActivity.Companion.launch with 65, and the intent it queued
     * is replayed into a fresh AgentActivity that setup takes through create, start and resume.
     * Taking that intent off the queue means later getNextStartedActivity calls see only what the
     * screen itself starts.
     */
    private AgentActivity open() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AgentActivity.Companion.launch(home, 65);
        Intent launch = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(AgentActivity.class, launch).setup().get();
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
     * only tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The view with this id in a window added outside the activity's own (the overlay dialogs). */
    public static View windowView(int id) {
        // Walks every root view WindowManagerGlobal knows, including dialog windows, and returns
        // the first match that is still attached. A detached view left by a dismissed window is
        // skipped, so a null result is how the tests tell that a dialog has closed.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isAttachedToWindow()) return v;
        }
        return null;
    }

    /**
     * Before the keyboard is enabled, only the enable button is active. A tap queues the service
     * and the settings screen at once, and the hint activity once 300 ms of looper time has
     * passed; tapping the hint's layout finishes it.
     */
    @Test
    public void enableOpensSettingsThenHint_switchDisabledUntilEnabled() {
        AgentActivity activity = open();
        TextView enable = activity.findViewById(R.id.btn_enable);
        TextView switchBtn = activity.findViewById(R.id.btn_switch);
        assertTrue(enable.isEnabled());
        // Colours are compared as resolved ARGB ints, so the resource and the text view must agree
        // exactly.
        assertEquals(ContextCompat.getColor(app, R.color.white), enable.getCurrentTextColor());
        assertFalse(switchBtn.isEnabled());
        assertEquals(ContextCompat.getColor(app, R.color.text_btn_disable), switchBtn.getCurrentTextColor());

        enable.performClick();
        // The service intent and the settings intent are both checked before any idling, so
        // neither one waits on the looper.
        assertEquals(AddFancyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        idle(300);
        Intent tip = shadowOf(app).getNextStartedActivity();
        assertEquals(TipShowAddKeyboardActivity.class.getName(), tip.getComponent().getClassName());

        Activity hint = Robolectric.buildActivity(TipShowAddKeyboardActivity.class, tip).setup().get();
        hint.findViewById(R.id.ll_tip_add_keyboard).performClick();
        assertTrue(hint.isFinishing());
    }

    /**
     * The service started by the enable tap sees the keyboard enabled, posts
     * FinishAddFancyTipEvent and reopens the screen with extra_fragment 65. The delayed hint is
     * then dropped: after 300 ms no further activity is queued.
     */
    @Test
    public void serviceReopensScreenOnceEnabledAndDropsHint() throws Exception {
        open().findViewById(R.id.btn_enable).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        // Discarded so that the next read at the end of the test is the reopen intent.
        shadowOf(app).getNextStartedActivity(); // the input method settings
        TipEventWaiter waiter = new TipEventWaiter();
        EventBus.getDefault().register(waiter);
        try {
            enableKeyboard(); // before the service starts, so its worker does not spin
            // create and startCommand return at once; the event comes from the service's worker,
            // so the test waits for it on the latch for up to 10 seconds.
            Robolectric.buildService(AddFancyService.class, service).create().startCommand(0, 1);
            assertTrue(waiter.posted.await(10, TimeUnit.SECONDS));
        } finally {
            // Unregistered in finally, so a failed wait does not leave the waiter subscribed to
            // the process-wide default EventBus for later tests.
            EventBus.getDefault().unregister(waiter);
        }
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(AgentActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(65, reopen.getIntExtra("extra_fragment", -1));

        idle(300);
        // Null here means the hint activity that would have followed 300 ms after the tap was
        // never queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * With the keyboard enabled before the screen opens, a switch tap shows an overlay reading 3S,
     * then 2S, then 1S, one second apart. The picker is called only when the third second ends,
     * and the overlay is detached by then.
     */
    @Test
    public void switchCountsDownThenOpensPicker() {
        enableKeyboard();
        AgentActivity activity = open();
        TextView switchBtn = activity.findViewById(R.id.btn_switch);
        assertFalse(activity.findViewById(R.id.btn_enable).isEnabled());
        assertTrue(switchBtn.isEnabled());
        assertEquals(ContextCompat.getColor(app, R.color.white), switchBtn.getCurrentTextColor());

        switchBtn.performClick();
        // Runs the posted work so the overlay's window is attached before windowView searches for
        // it.
        idle(0);
        TextView countDown = (TextView) windowView(R.id.tv_count_down);
        assertNotNull(countDown);
        assertEquals("3S", countDown.getText().toString());
        idle(1000);
        assertEquals("2S", countDown.getText().toString());
        idle(1000);
        assertEquals("1S", countDown.getText().toString());
        // At 2000 ms after the tap the picker has not been asked for yet; the next 1000 ms brings
        // the count to exactly one.
        assertEquals(0, PickerShadow.pickerShown);
        idle(1000);
        assertEquals(1, PickerShadow.pickerShown);
        assertNull(windowView(R.id.tv_count_down));
    }

    /**
     * Writes this package's FTKeyboardService into DEFAULT_INPUT_METHOD in the package/class form
     * and sends INPUT_METHOD_CHANGED. The broadcast is delivered on the main looper, so idle(0)
     * has to run before the activity can be seen finishing.
     */
    @Test
    public void closesOnceThisKeyboardIsDefault() {
        enableKeyboard();
        AgentActivity activity = open();
        assertFalse(activity.isFinishing());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/" + FTKeyboardService.class.getName());
        app.sendBroadcast(new Intent("android.intent.action.INPUT_METHOD_CHANGED"));
        idle(0);
        assertTrue(activity.isFinishing());
    }

    /**
     * The second AgentActivity is only created from the first one's saved state. The keyboard then
     * becomes enabled and the change broadcast is delivered before start and resume, and the
     * switch button must still be enabled once the screen resumes.
     */
    @Test
    public void aChangeBeforeTheScreenHasItsViewIsShownOnceItHasOne() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AgentActivity.Companion.launch(home, 65);
        Intent opened = shadowOf(app).getNextStartedActivity();
        Bundle saved = new Bundle();
        // This first instance lives a full cycle only so that its saved state fills the bundle; it
        // is then destroyed.
        Robolectric.buildActivity(AgentActivity.class, opened).setup().saveInstanceState(saved).pause().stop().destroy();
        ActivityController<AgentActivity> screen = Robolectric.buildActivity(AgentActivity.class, opened).create(saved);
        enableKeyboard();
        app.sendBroadcast(new Intent("android.intent.action.INPUT_METHOD_CHANGED"));
        idle(0);
        assertTrue(screen.start().resume().get().findViewById(R.id.btn_switch).isEnabled());
    }

    /**
     * The clickable span that ends the privacy tip's text is clicked directly, as a tap on its
     * last words would do. The dialog must show the privacy_term title with a real height, and its
     * OK button must remove the dialog.
     */
    @Test
    public void privacyTermOpensDialogAndOkClosesIt() {
        TextView tip = open().findViewById(R.id.tv_privacy_tip);
        Spanned text = (Spanned) tip.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Only the span that reaches the end of the text is clicked; any other spans in the
            // tip are left alone.
            if (text.getSpanEnd(span) == text.length()) span.onClick(tip);
        }
        // A second of looper time lets the dialog's window be added and laid out, so the height
        // check below sees a measured title.
        idle(1000);
        View ok = windowView(R.id.custom_dialog_ok);
        assertNotNull(ok);
        TextView title = (TextView) windowView(R.id.custom_dialog_title);
        assertEquals(app.getString(R.string.privacy_term), title.getText().toString());
        assertTrue(title.isShown());
        assertTrue(title.getHeight() > 0);

        ok.performClick();
        idle(1000);
        assertNull(windowView(R.id.custom_dialog_ok));
    }
}
