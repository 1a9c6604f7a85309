/*
 * Robolectric tests of a picture card in the home screen's fun tab. Tapping the card's favourite
 * button stores the flag in the database and moves the favourites screen off its empty view.
 * Tapping the card's picture clears the "new" mark and opens the share screen, whose share button
 * sends a PNG file written to the share folder. setUp points the app at a MockWebServer using
 * FunFragmentTest's dispatcher, opens the home screen and waits until both lists have loaded;
 * tearDown undoes the server, the property and the stored pictures.
 */
package com.evrarel.fancytext.ui.funpic;

import static com.evrarel.fancytext.ui.fragment2.FunFragmentTest.clearFileProviderRoots;
import static com.evrarel.fancytext.ui.fragment2.FunFragmentTest.clearFunPics;
import static com.evrarel.fancytext.ui.fragment2.FunFragmentTest.funPicServer;
import static com.evrarel.fancytext.ui.fragment2.FunFragmentTest.funTab;
import static com.evrarel.fancytext.ui.fragment2.FunFragmentTest.openHome;
import static com.evrarel.fancytext.ui.fragment2.FunFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrarel.fancytext.R;
import com.evrarel.fancytext.base.AgentActivity;
import com.evrarel.fancytext.bean.FunPicData;
import com.evrarel.fancytext.db.FancyDBUtil;
import com.evrarel.fancytext.ui.activity.HomeActivity;
import com.evrarel.fancytext.ui.activity.ShareFunPicActivity;
import com.evrarel.fancytext.ui.fragment.FavoriteFragment;
import com.evrarel.fancytext.util.FileOpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class FunPicViewHolderTest {
    private MockWebServer server;
    private HomeActivity home;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Stored pictures and file provider roots are cleared first, so flags or files left by an
        // earlier test in the same run can't change the counts and flags asserted here.
        clearFunPics();
        clearFileProviderRoots();
        server = new MockWebServer();
        server.setDispatcher(funPicServer());
        server.start();
        // The port is known only after start(). The property is set before openHome(), so it is
        // already in place when the home screen begins loading.
        System.setProperty("fancytext.server", "http://127.0.0.1:" + server.getPort());
        home = openHome();
        View tab = funTab(home).getView();
        list = tab.findViewById(R.id.xRecyclerView);
        RecyclerView header = tab.findViewById(R.id.head_recyclerView);
        // waitFor polls until the main list holds 10 + 3 items and the header list holds 2. Only
        // then is the card at adapter position 2, which firstCard() reads, bound.
        waitFor(() -> list.getAdapter().getItemCount() == 10 + 3 && header.getAdapter().getItemCount() == 2);
    }

    @After
    public void tearDown() throws Exception {
        // Undoes each part of setUp, so the next test starts with no server address, no running
        // server and no stored pictures.
        System.clearProperty("fancytext.server");
        server.shutdown();
        clearFunPics();
    }

    /** The card of page 1's first picture "p1-0": after the pull-refresh header and the recommended header. */
    private View firstCard() {
        // This returns a holder only because setUp waited for the list to fill; before that, the
        // lookup could find nothing.
        return list.findViewHolderForAdapterPosition(2).itemView;
    }

    /** The favourites screen as the home screen's entry opens it, and the view shown when it has none. */
    private AgentActivity openFavourites() {
        // Under Robolectric the click only records the start intent. Building an AgentActivity
        // from that intent and calling setup() takes it to resumed, so its fragment exists. Each
        // call yields a fresh screen that reflects the database at that moment.
        home.findViewById(R.id.iv_favorite).performClick();
        return Robolectric.buildActivity(AgentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static View emptyView(AgentActivity favourites) {
        // Relies on the layout: FavoriteFragment is the activity's first fragment, and the empty
        // view is the second child of its custom content view.
        FavoriteFragment fragment = (FavoriteFragment) favourites.getSupportFragmentManager().getFragments().get(0);
        return ((ViewGroup) fragment.getCustomContentView()).getChildAt(1);
    }

    @Test
    public void favouriteTapIsStoredAndListedOnTheFavouritesScreen() throws Exception {
        // With nothing favourited yet, the favourites screen shows its empty view.
        assertEquals(View.VISIBLE, emptyView(openFavourites()).getVisibility());

        firstCard().findViewById(R.id.iv_add_fav).performClick();
        // The favourite flag is stored as the string "1" on the row whose uuid is "p1-0".
        assertEquals("1", FancyDBUtil.INSTANCE.getFunPicDao().queryByUuid("p1-0").isFav());

        AgentActivity favourites = openFavourites();
        RecyclerView favList = favourites.findViewById(R.id.xRecyclerView);
        // the pull-refresh header and the favourite
        assertEquals(2, favList.getAdapter().getItemCount());
        assertEquals(View.GONE, emptyView(favourites).getVisibility());
    }

    @Test
    public void pictureTapClearsNewAndOpensTheShareScreenWhichSharesAnImage() throws Exception {
        View card = firstCard();
        // The same card view is checked before and after the tap, so the mark must be hidden in
        // place as well as cleared in the database.
        assertEquals(View.VISIBLE, card.findViewById(R.id.iv_new).getVisibility());
        card.findViewById(R.id.iv_fun_cover).performClick();
        assertFalse(FancyDBUtil.INSTANCE.getFunPicDao().queryByUuid("p1-0").getNew());
        assertEquals(View.GONE, card.findViewById(R.id.iv_new).getVisibility());

        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareFunPicActivity.class.getName(), open.getComponent().getClassName());
        // The share screen receives the whole picture record as a parcelable under
        // "KEY_FUN_PIC_DATA".
        assertEquals("p1-0", ((FunPicData) open.getParcelableExtra("KEY_FUN_PIC_DATA")).getUuid());
        ShareFunPicActivity share = Robolectric.buildActivity(ShareFunPicActivity.class, open).setup().get();
        ImageView picture = share.findViewById(R.id.iv_share_picture);
        // The share picture loads asynchronously, so the test waits for a drawable before tapping
        // share.
        waitFor(() -> picture.getDrawable() != null);

        share.findViewById(R.id.tv_share).performClick();
        // The send intent is read from the application's shadow, not from the share activity's.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // the picture, written to the share folder
        File[] written = new File(FileOpUtils.INSTANCE.getShareTempPath()).listFiles();
        assertTrue(written.length == 1 && written[0].length() > 0);
        assertEquals(written[0].getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }
}
