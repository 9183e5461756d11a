/*
 * These tests check what a refresh stores in the feedsentrys table and what it notifies: the
 * snackbar, home-screen widgets, category notifications and the local channel. The @Config
 * annotation installs two shadows. One geocoder returns a fixed place list, and one widget manager
 * records the ids it is told about. Both keep static lists, which a test clears before it relies
 * on them. Results are read back through SQL on the app database, broadcast intents, the
 * notification manager and the activities that were started.
 */
package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * What a refresh (UpdateFeeds) stores and whom it tells, and local news.
 */
@Config(shadows = {RefreshTest.ShadowPlaceGeocoder.class, RefreshTest.ShadowRecordingAppWidgetManager.class})
public class RefreshTest extends AppTest {

    /** Robolectric's Geocoder answers per instance; the app makes its own, so this one answers every instance. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * This is static so that every Geocoder instance the app creates sees the same list.
         */
        static final List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // It ignores the coordinates and maxResults and returns the whole list as set by the
            // test.
            return places;
        }
    }

    /** Records which widgets were told that their list data changed. */
    @Implements(AppWidgetManager.class)
    public static class ShadowRecordingAppWidgetManager extends ShadowAppWidgetManager {
        /**
         * The list is synchronized so that additions and the test's reads can happen on different
         * threads. Because it is static, it outlives a single test, hence the clear() before each
         * check.
         */
        static final List<Integer> changed = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            // Only the widget id is recorded, and the view id is dropped.
            changed.add(appWidgetId);
        }
    }

    @Test
    public void refreshShiftsEqualDatesGivesUndatedItemsTheFetchTimeUnwrapsGoogleLinksAndAKnownLinkEndsOnlyItsFeed() throws Exception {
        start();
        // "Erste" and "Zweite" share this date, so the refresh has to separate them.
        String date = hoursAgo(24);
        String older = hoursAgo(48);
        String erste = item("Erste", "http://a.example/1", date, "");
        // Taken before the serve and add, so it gives a lower bound for the time stamped on the
        // undated item.
        long before = System.currentTimeMillis();
        String url = serve("/a.xml", rss("A", null, erste,
                item("Zweite", "http://a.example/2", date, ""),
                item("Ohne Datum", "http://a.example/3", null, ""),
                item("Google", "http://news.google.com/news/url?sa=t&amp;fd=R&amp;url=http://ziel.example/artikel",
                        older, "")));
        addChannel(url, 1);
        long after = System.currentTimeMillis();

        // With "Erste" stored at the parsed time T, the duplicate date "Zweite" must be stored at
        // T - 1. For example, 1700000000000 becomes 1699999999999.
        long time = RSS_DATE.parse(date).getTime();
        assertEquals(String.valueOf(time), value("SELECT rss_date FROM feedsentrys WHERE rss_title = 'Erste'"));
        assertEquals(String.valueOf(time - 1), value("SELECT rss_date FROM feedsentrys WHERE rss_title = 'Zweite'"));
        // An item without a date gets the fetch time, which must fall between before and after.
        long undated = Long.parseLong(value("SELECT rss_date FROM feedsentrys WHERE rss_title = 'Ohne Datum'"));
        assertTrue(undated >= before && undated <= after);
        // The url parameter of the news.google.com redirect is stored as the link, and the item
        // keeps its own date.
        assertEquals("http://ziel.example/artikel", value("SELECT rss_link FROM feedsentrys WHERE rss_title = 'Google'"));
        assertEquals(String.valueOf(RSS_DATE.parse(older).getTime()), value("SELECT rss_date FROM feedsentrys WHERE rss_title = 'Google'"));

        // Feed A now repeats a known link between two new items; feed B comes after it.
        serve("/a.xml", rss("A", null, item("Neu", "http://a.example/4", null, ""), erste,
                item("Danach", "http://a.example/5", null, "")));
        // Channel B is added straight to the database in category 1, after A, without a fetch of
        // its own.
        new Database_Feeds(app).addtoFeeds(serve("/b.xml", rss("B", null,
                item("Anderswo", "http://b.example/1", null, ""))), "B", "", "", 1, 0, false);
        pullToRefresh();
        // B's entry arriving shows that B was still fetched after A's read stopped.
        waitFor(() -> count("feedsentrys", "rss_title = 'Anderswo'") == 1 && !FragmentNewsFeed.mSwipeRefreshLayout.isRefreshing());
        assertEquals(1, count("feedsentrys", "rss_title = 'Neu'"));
        // "Danach" follows the known link "Erste", so A's read ends there. "Neu", which comes
        // before it, is stored.
        assertEquals(0, count("feedsentrys", "rss_title = 'Danach'"));
        // The known link is not stored a second time.
        assertEquals(1, count("feedsentrys", "rss_link = 'http://a.example/1'"));
    }

    @Test
    public void newEntriesWhileTheListIsScrolledDownBringTheSnackbarAndReachTheWidgets() {
        start();
        // A widget must exist for the update to notify it.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetActivity.class, R.layout.widget);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        long now = System.currentTimeMillis();
        String items = "";
        // 20 items a minute apart, with "Meldung 0" the newest.
        for (int i = 0; i < 20; i++) items += item("Meldung " + i, "http://a.example/" + i, rfc822.format(now - (i + 1) * 60000L), "");
        addChannel(serve("/feed.xml", rss("Kanal", null, items)), 1);
        waitForFeedShowing("Meldung 0");
        // The list is scrolled away from the top, where the snackbar case applies.
        FragmentNewsFeed.mRecyclerView.scrollToPosition(10);
        idle(50);
        assertFalse(texts(FragmentNewsFeed.mRecyclerView).contains("Meldung 0"));
        View screen = tab.getWindow().getDecorView();
        String snackbar = app.getString(R.string.neuemeldungen);

        // The background update finds nothing new: no snackbar, widgets left alone.
        ShadowRecordingAppWidgetManager.changed.clear();
        // The SHOWPROGRESSNOT broadcasts are counted before the update. One more broadcast then
        // marks that this update ran before the snackbar and widgets are checked.
        long refreshes = shadowOf(app).getBroadcastIntents().stream().filter(i -> "SHOWPROGRESSNOT".equals(i.getAction())).count();
        // This runs UpdateService's command as the background update does.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().filter(i -> "SHOWPROGRESSNOT".equals(i.getAction())).count() == refreshes + 1);
        assertFalse(texts(screen).contains(snackbar));
        assertTrue(ShadowRecordingAppWidgetManager.changed.isEmpty());

        // The new undated item is prepended to the same 20 items.
        serve("/feed.xml", rss("Kanal", null, item("Eilmeldung", "http://a.example/eil", null, ""), items));
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        waitFor(() -> texts(screen).contains(snackbar));
        // While scrolled down, the list keeps its 20 cards. The new entry waits for the snackbar.
        assertEquals(20, FragmentNewsFeed.cards.size());
        // Exactly this widget was told, and only once.
        assertEquals(List.of(widget), ShadowRecordingAppWidgetManager.changed);

        // "Ja" on the snackbar reloads the list from the top.
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitForFeedShowing("Eilmeldung");
        // After the reload, the list holds the new entry plus the 20 old ones.
        assertEquals(21, FragmentNewsFeed.cards.size());
    }

    @Test
    public void aCategoryWithNotificationsAnnouncesItsNewestEntryAndTheTapOpensIt() {
        start();
        // The settings screen for category 1 is opened, and its change listener is handed true, as
        // a ticked box would do.
        CategorySettings settings = Robolectric.buildActivity(CategorySettings.class, new Intent().putExtra("catid", "1")).setup().get();
        CheckBoxPreference notify = (CheckBoxPreference) settings.findPreference("categorynotify");
        notify.getOnPreferenceChangeListener().onPreferenceChange(notify, true);
        // The newest entry's picture comes after a pause, while memory is collected.
        server.createContext("/bild.jpg", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        String picture = "<enclosure url=\"http://127.0.0.1:" + server.getAddress().getPort() + "/bild.jpg\" type=\"image/jpeg\"/>";
        Database_Feeds feeds = new Database_Feeds(app);
        // Channel "Eins" is in category 1. "Neueste", at 24 hours old, is its newest entry.
        feeds.addtoFeeds(serve("/eins.xml", rss("Eins", null,
                item("Ältere", "http://a.example/alt", hoursAgo(48), ""),
                item("Neueste", "http://a.example/neu", hoursAgo(24), picture))), "Eins", "", "", 1, 0, false);
        // A newer entry in category 2, whose notifications are off.
        feeds.addtoFeeds(serve("/zwei.xml", rss("Zwei", null,
                item("Anderes", "http://b.example/1", hoursAgo(22), ""))), "Zwei", "", "", 2, 0, false);
        pullToRefresh();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The loop polls until the refresh has ended and a notification exists, collecting memory
        // on each round.
        waitFor(() -> {
            System.gc();
            idle(100);
            return !FragmentNewsFeed.mSwipeRefreshLayout.isRefreshing() && shadowOf(manager).size() > 0;
        });
        // Exactly one notification, for category 1 only.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The title is "NewsAir - " followed by that category's name from the database.
        assertEquals("NewsAir - " + value("SELECT categoriename FROM categories WHERE id = 1"),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Neueste", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        try {
            // A failed send becomes an assertion error and fails the test.
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://a.example/neu", open.getStringExtra("url"));
        assertEquals("Neueste", open.getStringExtra("title"));
        // The id extra must match the entry's database row id.
        assertEquals(value("SELECT id FROM feedsentrys WHERE rss_title = 'Neueste'"), open.getStringExtra("id"));
    }

    @Test
    public void theLocalChannelAsksForTheGeocodedPlaceAndItsCardsShowIt() {
        start();

        // The shadow geocoder returns this place for any coordinates.
        Address place = new Address(Locale.GERMANY);
        place.setLocality("Musterstadt");
        ShadowPlaceGeocoder.places.clear();
        ShadowPlaceGeocoder.places.add(place);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1);
        here.setLongitude(11.6);
        here.setTime(System.currentTimeMillis());
        // A GPS fix is simulated so the app has a location to geocode.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle(10); // the location reaches SmartLocation's listener through the main looper

        // The seeded "Lokales" channel keeps "&q=LOCATION" apart; its address moves to the local server.
        String served = serve("/rss/lokal?hl=de&q=Musterstadt", rss("Lokal", null, item("Stadtfest", "http://lokal.example/1", null, "")));
        db().execSQL("UPDATE feedsurls SET rss_url = ? WHERE sparam = '&q=LOCATION'", new Object[] {served.replace("&q=Musterstadt", "")});
        pullToRefresh();

        // The card's text joins the geradeeben string and the place with " - ".
        waitForFeedShowing(app.getString(R.string.geradeeben) + " - Musterstadt");
        // The place is also stored in the entry's location column.
        assertEquals("Musterstadt", value("SELECT location FROM feedsentrys WHERE rss_title = 'Stadtfest'"));
    }
}
