/*
 * Shows a CustomDialog with a TextView as its content over a live activity. It checks that the
 * content sits in the dialog's middlePanel and is attached to a window, then that dismiss hides
 * the dialog.
 */
package com.evrarel.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void showsContentOverTheActivityAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView content = new TextView(activity);
        CustomDialog dialog = new CustomDialog(activity).setContent(content, false, false);

        dialog.show();
        // Idling the main looper for a second lets work posted by show() run before the checks.
        // The same applies to dismiss() below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialog.isShowing());
        assertSame(dialog.middlePanel, content.getParent());
        assertTrue(content.isAttachedToWindow());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
    }
}
