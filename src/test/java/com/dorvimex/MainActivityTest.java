/*
 * Drives the signed-in main screen under Robolectric: setUp stubs the backend, signs a user in and
 * builds a visible MainActivity that each test inspects. One test checks that the tab strip, the
 * drawer rows and the pager stay in step. Another runs the Home tab's tip and news services by
 * hand and compares the screen with the JSON files under stubs/backend. The last checks that a
 * recreated activity again passes result receivers to those services. Robolectric only records
 * started services, so the tests drain the application's started-service queue themselves, and
 * settle() pumps frames so the drawer's slide finishes.
 */
package com.dorvimex;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvimex.services.home.NewsService;
import com.dorvimex.services.home.TipService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs and drawer, and the Home tab's tip and news. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * Display name of the user signed in by setUp; the drawer header must show exactly this text.
     */
    private String name;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.stub("backend", TestSupport.BACKEND);
        TestSupport.quietFacebook();
        name = TestSupport.signIn("Ana").getName();
        // visible() attaches the window and gives the decor view a real size; settle() needs that,
        // because Bitmap.createBitmap throws on a zero width or height.
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    @Test
    public void tabsAndDrawerRowsSwitchTheTab() throws Exception {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String[] titles = {"Home", "Library", "Profile"};
        assertEquals(3, tabs.getTabCount());
        // Tab order is fixed: index 0 Home, 1 Library, 2 Profile, and the drawer rows below use
        // the same order.
        for (int i = 0; i < 3; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(name, ((TextView) activity.findViewById(R.id.drawerUserName)).getText().toString());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.drawerList);
        drawer.openDrawer(GravityCompat.START);
        // openDrawer only starts the slide animation, so isDrawerOpen stays false until frames
        // have run.
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The drawer list holds exactly three laid-out rows, one per tab.
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.listText)).getText().toString());
        }
        // Clicking the third row must do two things: close the drawer and move the pager to index
        // 2, which also selects the matching tab.
        rows.getChildAt(2).performClick();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getTabAt(2).isSelected());
    }

    @Test
    public void homeShowsTipOfTheDayAndAtMostTwentyNews() throws Exception {
        String ran = "";
        Intent intent;
        // Drains every recorded service start, and runs only the tip and news services; any other
        // service in the queue is skipped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == TipService.class || type == NewsService.class) {
                TestSupport.run(type.asSubclass(Service.class), intent);
                ran += type.getSimpleName() + " ";
            }
        }
        // The trailing space comes from the concatenation above, and the order is checked as well:
        // tip first, then news.
        assertEquals("TipService NewsService ", ran);

        final TextView tipText = (TextView) activity.findViewById(R.id.tipText);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.newsRV);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // All three conditions are required: the tip text has arrived, the adapter holds
                // items, and the RecyclerView has laid out at least one row, so getChildAt(0)
                // below is not null.
                return tipText.length() > 0 && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0;
            }
        }, 10000);

        JSONArray tips = new JSONArray(read("tips.json"));
        // Expects the tip chosen by day: whole days since the epoch modulo the number of tips. For
        // example, 172800000 ms is two days, so with 5 tips the index is 2 % 5 = 2.
        JSONObject today = tips.getJSONObject((int) (System.currentTimeMillis() / 86400000L % tips.length()));
        assertEquals(today.getString("tip"), tipText.getText().toString());
        assertEquals(today.getString("author"), ((TextView) activity.findViewById(R.id.tipAuthor)).getText().toString());

        JSONArray atp = new JSONObject(read("news.json")).getJSONArray("atp");
        // Guards the next check: the file must hold more than 20 entries, or a count of 20 would
        // not prove a cap.
        assertTrue(atp.length() > 20);
        // The adapter keeps exactly 20 items even though more are available.
        assertEquals(20, list.getAdapter().getItemCount());
        JSONObject first = atp.getJSONObject(0);
        assertEquals(first.getString("title"), ((TextView) list.getChildAt(0).findViewById(R.id.newsTitle)).getText().toString());
        assertEquals(first.getString("description"), ((TextView) list.getChildAt(0).findViewById(R.id.newsText)).getText().toString());
        assertEquals(first.getString("source"), ((TextView) list.getChildAt(0).findViewById(R.id.newsSource)).getText().toString());
    }

    @Test
    public void recreatedHomeStillHandsItsReceiversToTheServices() throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        // A second MainActivity is set up and then recreated, so its services are started once on
        // setup() and again after recreate().
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        Intent intent;
        int services = 0;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.hasExtra("tipReceiver") || intent.hasExtra("newsReceiver")) {
                // An intent counts only if its receiver extra is a real parcelable and not just a
                // key.
                assertNotNull(intent.getParcelableExtra(intent.hasExtra("tipReceiver") ? "tipReceiver" : "newsReceiver"));
                services++;
            }
        }
        // Four matches: a tip intent and a news intent from setup(), and both again after
        // recreate().
        assertEquals(4, services);
    }

    /** Runs frames for a second: draws the window, as Android does each frame, so the drawer's slide moves on. */
    private void settle() {
        // Uses the decor view so that the drawer and everything else in the window are drawn.
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 50 frames of 20 ms each makes one second of looper time, enough for the drawer animation
        // to start and finish.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(canvas);
        }
    }

    /**
     * Paths are relative to the working directory. The files are read as UTF-8 text for comparison
     * with what the screen shows.
     */
    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/backend", file)), StandardCharsets.UTF_8);
    }
}
