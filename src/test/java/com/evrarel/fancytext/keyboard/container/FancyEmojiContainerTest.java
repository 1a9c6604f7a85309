/*
 * Checks that the sticker panel sends a chosen sticker to the text preview and that its delete
 * button takes it out again. The test unpacks the default skin and waits for its sticker image to
 * exist and for the theme to unlock. It then shows the keyboard for an EditText through
 * KeyboardHost and taps the key with code -103. It checks the panel's first two pages, clicks the
 * first sticker on the second tab, and reads the preview's private sticker list before and after
 * the panel's delete button is clicked. The @After method destroys the service, so no test leaves
 * a keyboard running.
 */
package com.evrarel.fancytext.keyboard.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;

import com.evrarel.fancytext.R;
import com.evrarel.fancytext.keyboard.FTKeyboardService;
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper;
import com.evrarel.fancytext.keyboard.skin.ThemeSettings;
import com.evrarel.fancytext.util.FileOpUtils;
import com.evrarel.fancytext.keyboard.view.FTKeyboadView;
import com.evrarel.fancytext.keyboard.view.FTTextPreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FancyEmojiContainerTest {

    @After
    public void stopKeyboard() {
        KeyboardHost.stop();
    }

    @Test
    public void stickerKeyOpensPanelWhoseStickerIsAddedToPreviewAndDeleteRemovesIt() throws Exception {
        // The home app unpacks the bundled skin on first start; the decora stickers come from it.
        KeyboardHelper.INSTANCE.installDefaultTheme(false, null);
        File decora = new File(FileOpUtils.INSTANCE.getImageDir(), "sticky_decora_01.png");
        // Polls at most 250 times at 20 ms each, about 5 s, and stops once the sticker file exists
        // and ThemeSettings reports unlocked. If time runs out, the loop simply ends and the later
        // asserts report the failure.
        for (int i = 0; i < 250 && !(decora.exists() && !ThemeSettings.INSTANCE.isLocked()); i++) Thread.sleep(20);
        FTKeyboardService service = KeyboardHost.showFor(new EditText(RuntimeEnvironment.getApplication()));
        IMEContainer container = service.getKeyboardContainer();
        // Taps by touch events rather than calling a listener, so the key goes through the
        // keyboard view's own touch handling.
        KeyboardHost.tapKey((FTKeyboadView) container.findViewById(R.id.ft_keyboard), -103);

        View panel = container.getMEmojiContainer();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewPager pager = panel.findViewById(R.id.view_pager);
        // The first page's list shows 18 entries, counted through its adapter.
        assertEquals(18, ((RecyclerView) pager.getChildAt(0)).getAdapter().getItemCount());
        ((TabLayout) panel.findViewById(R.id.tl_emoji_root)).getTabAt(1).select();
        // Selecting a tab only queues work on the main looper; draining it lets the pager build
        // and lay out page 1 before the next line reads it.
        KeyboardHost.idle();
        RecyclerView page = (RecyclerView) pager.getChildAt(1);
        assertEquals(12, page.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a cell that is not laid out, so this
        // line also depends on the idle above.
        ImageView cell = page.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_emoji);
        assertNotNull("shows the skin's image", cell.getDrawable());
        cell.performClick();

        FTTextPreview preview = container.findViewById(R.id.ftTextPreview);
        // The same list object is checked again after the delete click, so the final assert relies
        // on the preview removing from this list rather than replacing it.
        List<?> stickers = ReflectionHelpers.getField(preview, "stickers");
        assertEquals(1, stickers.size());
        FTTextPreview.StickerInfo sticker = (FTTextPreview.StickerInfo) stickers.get(0);
        // The stored name is the skin file's name without its ".png" extension.
        assertEquals("sticky_decora_01", sticker.drawableName);

        panel.findViewById(R.id.iv_del).performClick();
        assertEquals(0, stickers.size());
    }
}
