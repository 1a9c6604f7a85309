/*
 * Checks the emoji flow of text mode. The test shows the keyboard for an EditText, switches to
 * text mode and lets 500 ms of looper time pass, then opens the emoji panel. It checks the page
 * count and the starting page, and taps the third emoji of the people page. That emoji must be
 * committed to the editor, appear first on the recent page and be saved under
 * "KEY_RECENT_USE_EMOJI" in the preferences. page() finds a built pager page by its category
 * title.
 */
package com.evrarel.fancytext.keyboard.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrarel.fancytext.R;
import com.evrarel.fancytext.keyboard.container.textemoji.TextEmojiRecyclerContainer;
import com.evrarel.fancytext.keyboard.FTKeyboardService;
import com.evrarel.fancytext.util.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TextEmojiContainerTest {

    @After
    public void stopKeyboard() {
        KeyboardHost.stop();
    }

    @Test
    public void emojiButtonListsCategoriesAndTapCommitsEmojiAndPutsItFirstOnRecentPage() {
        EditText editor = new EditText(RuntimeEnvironment.getApplication());
        FTKeyboardService service = KeyboardHost.showFor(editor);
        IMEContainer container = service.getKeyboardContainer();
        // The emoji button belongs to text mode: switch to it first.
        container.findViewById(R.id.iv_switch).performClick();
        // idleFor moves the looper clock forward by 500 ms, so tasks posted with a delay run too;
        // a plain idle runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View emojiButton = container.findViewById(R.id.iv_emoji);
        assertEquals(View.VISIBLE, emojiButton.getVisibility());
        emojiButton.performClick();
        KeyboardHost.idle();

        View panel = container.getTextEmojiContainer();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewPager pager = panel.findViewById(R.id.view_pager);
        // the recent page, then people, animal, food, travel, sports, symbol, goods, flag
        assertEquals(9, pager.getAdapter().getCount());
        // The panel opens on index 1, the first category, not on the recent page at index 0.
        assertEquals(1, pager.getCurrentItem());

        RecyclerView people = page(pager, "people");
        // Takes the third cell; the holder is null unless the page has been laid out.
        TextView emoji = people.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_emoji);
        String tapped = emoji.getText().toString();
        emoji.performClick();
        KeyboardHost.idle();

        // The editor started empty, so its whole text must be just the tapped emoji.
        assertEquals(tapped, editor.getText().toString());
        // The recent page sits next to the current page, so the pager has already built it.
        RecyclerView recent = page(pager, "recent");
        assertEquals(tapped, ((TextView) recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_emoji)).getText().toString());
        // contains rather than equals, because the stored string may hold other recent emoji as
        // well.
        assertTrue(PrefsUtils.INSTANCE.getString("KEY_RECENT_USE_EMOJI", "").contains(tapped));
    }

    private static RecyclerView page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Casts every child, so a pager child of any other type would throw ClassCastException
            // here.
            TextEmojiRecyclerContainer page = (TextEmojiRecyclerContainer) pager.getChildAt(i);
            if (title.equals(page.getTextEmojiCategoryData().getTitle())) return page;
        }
        throw new AssertionError("page " + title + " not shown");
    }
}
