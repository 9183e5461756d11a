/*
 * These tests check the app's start, from MainActivity to the tabbed main screen, by reading the
 * static views of TabActivity and its fragments after start(). startPrintsTheMainScreen prints the
 * toolbar, tabs, drawer, splash and cards. It then asserts the seeded data: three categories, five
 * channels, one local channel and a 15-minute alarm. Other tests cover the tab preferences, drawer
 * and menu navigation, the wearable client's failed connect, and a start with neither entries nor
 * a network.
 */
package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start and the main screen. startPrintsTheMainScreen is also the README's
 * start command: it prints what the screen shows.
 */
public class StartTest extends AppTest {

    @Test
    @Config(qualifiers = "h1200dp") // tall enough for every channel card
    public void startPrintsTheMainScreen() {
        start();

        List<String> drawer = new ArrayList<>();
        // Only PrimaryDrawerItem names are collected. Other drawer items are skipped.
        for (IDrawerItem item : TabActivity.result.getDrawerItems()) {
            if (item instanceof PrimaryDrawerItem) drawer.add(String.valueOf(((PrimaryDrawerItem) item).getName()));
        }
        System.out.println("Toolbar: " + TabActivity.toolbar.getTitle());
        System.out.println("Tabs:    " + texts(TabActivity.tabHost));
        System.out.println("Drawer:  " + drawer);
        System.out.println("Splash:  " + (TabActivity.SplashScreen.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("Cards:   " + texts(FragmentNewsFeed.mRecyclerView));

        assertEquals("[Alle Nachrichten, Lokales, Politik, Sport]", drawer.toString());
        // The condition "1" is true for every row, so these count all rows: 3 categories and 5
        // channels.
        assertEquals(3, count("categories", "1"));
        assertEquals(5, count("feedsurls", "1"));
        // The local channel is found by "lokal" in its URL and carries the LOCATION query marker.
        assertEquals("&q=LOCATION", value("SELECT sparam FROM feedsurls WHERE rss_url LIKE '%lokal%'"));
        assertEquals("[Nachrichten, Kategorien, Channels]", texts(TabActivity.tabHost).toString());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The repeating alarm interval is 15 minutes, 15 * 60 * 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().interval);

        // The channels are seeded after the tabs were built: selecting a tab lists them.
        TabLayout tabs = (TabLayout) TabActivity.tabHost;
        // Index 2 is the "Channels" tab, by the tab order asserted above.
        tabs.getTabAt(2).select();
        waitFor(() -> FragmentRSS.mRecyclerView.getChildCount() == 5);
        System.out.println("Channels:   " + texts(FragmentRSS.mRecyclerView));
        assertTrue(texts(FragmentRSS.mRecyclerView).containsAll(Arrays.asList("Politik aktuell", "Parlament aktuell", "Sport aktuell", "Fußball aktuell", "Lokale Nachrichten")));
        tabs.getTabAt(1).select();
        waitFor(() -> FragmentCategories.mRecyclerView.getChildCount() == 3);
        System.out.println("Kategorien: " + texts(FragmentCategories.mRecyclerView));
        // Each category is followed by its channel count, with "1 Channel" in the singular.
        assertEquals("[Lokales, 1 Channel, Politik, 2 Channels, Sport, 2 Channels]", texts(FragmentCategories.mRecyclerView).toString());
    }

    @Test
    public void mainScreenFollowsTabSettingsDrawerAndMenu() {
        // Both preferences are set to false before the start, which hides the tab bar. The splash
        // stays while there are no entries.
        app.getSharedPreferences("NewsAir", 0).edit().putBoolean("app_showcategories", false).putBoolean("app_showfeeds", false).commit();
        start();
        assertEquals(View.GONE, TabActivity.tabHost.getVisibility());
        assertEquals(View.VISIBLE, TabActivity.SplashScreen.getVisibility());

        int catid = Integer.parseInt(value("SELECT id FROM categories WHERE categoriename = 'Sport'"));
        // The drawer item whose identifier is the category id is selected, firing its listener.
        TabActivity.result.setSelection(catid, true);
        Intent category = nextStarted(main.get());
        assertEquals(DetailCategorieNews.class.getName(), category.getComponent().getClassName());
        // The category id travels as a string extra, not an int.
        assertEquals(String.valueOf(catid), category.getStringExtra("catid"));

        // The first options menu item opens AppSettings.
        shadowOf(tab).clickMenuItem(shadowOf(tab).getOptionsMenu().getItem(0).getItemId());
        assertEquals(AppSettings.class.getName(), nextStarted(main.get()).getComponent().getClassName());

        // The first entries hide the splash.
        addChannel(serve("/f.xml", rss("F", null, item("Eins", "http://a.example/1", null, ""))), catid);
        waitFor(() -> TabActivity.SplashScreen.getVisibility() == View.GONE);
    }

    @Test
    public void wearableClientConnectsAndItsFailureIsHandled() {
        // MainActivity is built directly here, because the test must reach its wearable client.
        main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        // The client is a static field, read by reflection.
        GoogleApiClient client = ReflectionHelpers.getStaticField(MainActivity.class, "mApiClient");
        waitFor(() -> !client.isConnecting());
        java.io.StringWriter dump = new java.io.StringWriter();
        // The client's dump text is captured so its connection state can be checked.
        client.dump("", null, new java.io.PrintWriter(dump), null);
        // Only a connect that was tried leaves a connection state for the API: it failed here.
        assertTrue(dump.toString().contains("Wearable.API:\n  mConnectState=DISCONNECTED"));
        // After the wait, the start goes on to TabActivity despite the failed connect.
        idle(600);
        assertEquals(TabActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
    }

    @Test
    public void noEntriesAndNoNetworkEndsTheStart() {
        // With a null active network, the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mApiClient", null); // a fresh process has no client
        // Only create() is run, because the activity finishes during onCreate.
        main = org.robolectric.Robolectric.buildActivity(MainActivity.class).create();
        // The no-internet toast is the visible sign that the start stopped.
        assertEquals(app.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        assertTrue(main.get().isFinishing());
        // As after a finish() in onCreate, the system destroys the activity without starting it.
        main.destroy();
    }
}
