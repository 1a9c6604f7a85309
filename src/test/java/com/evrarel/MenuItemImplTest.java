/*
 * Checks, from outside the widget package, that MenuItemImpl returns the group id, item id and
 * order passed to its constructor, and that setTitle with a string resource gives back that
 * resource's text.
 */
package com.evrarel;

import static org.junit.Assert.assertEquals;

import com.evrarel.fancytext.R;
import com.evrarel.widget.MenuItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A caller outside the library's package, as the app would be. */
@RunWith(RobolectricTestRunner.class)
public class MenuItemImplTest {

    @Test
    public void holdsItsIdsAndResolvesItsTitle() {
        MenuItemImpl item = new MenuItemImpl(RuntimeEnvironment.getApplication(), 1, 2, 3);
        assertEquals(1, item.getGroupId());
        assertEquals(2, item.getItemId());
        assertEquals(3, item.getOrder());
        assertEquals("Fancy Text", item.setTitle(R.string.app_name).getTitle().toString());
    }
}
