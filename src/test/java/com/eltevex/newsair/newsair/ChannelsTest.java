/*
 * Exercises the channels tab at index 2 and ChannelSettings end to end against locally served
 * feeds. New channels come from the FAB or from shared ACTION_SEND text, and each one opens
 * ChannelSettings with a channelid extra; the tests build that activity from the started intent
 * and close it with back plus a full lifecycle teardown. Between steps they read feedsurls columns
 * by id to see what each preference or switch wrote, including the locked flag, which is 1 while
 * the settings screen is open and 0 after it closes. They then wait on FragmentRSS and
 * FragmentNewsFeed statics for the lists to reload.
 */
package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.widget.Switch;

import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The channels tab, a channel's settings screen and subscribing by sharing.
 * The screen is tall enough for every card.
 */
@Config(qualifiers = "h1200dp")
public class ChannelsTest extends AppTest {

    /**
     * A fixed pubDate for every served item, so stored entries do not depend on the clock.
     */
    private static final String DATE = "Wed, 16 Dec 2026 10:00:00 +0100";

    /**
     * Reads one column or SQL expression of a feedsurls row; expressions joined with || check
     * several columns as one string.
     */
    private String channel(String column, long id) {
        return value("SELECT " + column + " FROM feedsurls WHERE id = " + id);
    }

    /** Opens the settings screen the app has just asked for. */
    private ActivityController<ChannelSettings> openedSettings() {
        // Fails at once if the app asked to start anything other than ChannelSettings.
        Intent intent = nextStarted(main.get());
        assertEquals(ChannelSettings.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChannelSettings.class, intent).setup();
    }

    /**
     * Back runs first so the screen does its own closing work, and only then does the lifecycle
     * end; the checks on dropped rows, the cleared locked flag and the fetch come after this.
     */
    private static void close(ActivityController<ChannelSettings> settings) {
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
    }

    @Test
    public void channelCardsShowNameUrlAndCategoryAndTheirSwitchTurnsTheChannelOffAndOn() {
        start();
        String url = serve("/feed.xml", rss("Lokalblatt", null, item("Markt", "http://l.example/1", DATE, "")));
        // addChannel places the channel in Sport, which its card later shows as the third text.
        long id = addChannel(url, Integer.parseInt(catid("Sport")));
        ((TabLayout) TabActivity.tabHost).getTabAt(2).select();

        // The FAB opens a new channel; closed without a URL, it is dropped and the list reloads.
        FragmentRSS.fab.performClick();
        ActivityController<ChannelSettings> settings = openedSettings();
        long neu = Long.parseLong(settings.getIntent().getStringExtra("channelid"));
        // One concatenation checks the default title and the locked flag of the new row together.
        assertEquals("Neuer Channel 1", channel("rss_rsstitle || ' ' || locked", neu));
        // A channel created from the FAB does not check its URL on opening; a shared one does.
        assertFalse(settings.getIntent().getBooleanExtra("autocheck", true));
        close(settings);
        // Closed with no URL, the new row is deleted.
        assertEquals(0, count("feedsurls", "id = " + neu));
        // The wait covers both the reloaded row count and the added channel's card, which keeps
        // the name Testkanal rather than the feed's own title.
        waitFor(() -> FragmentRSS.mRecyclerView.getChildCount() == 6 && texts(FragmentRSS.mRecyclerView).contains("Testkanal"));

        // A card's texts are its name, its URL and its category name.
        assertEquals("[Testkanal, " + url + ", Sport]", texts(row(FragmentRSS.mRecyclerView, "Testkanal")).toString());
        assertTrue(texts(FragmentRSS.mRecyclerView).contains("Lokale Nachrichten"));
        Switch sw = row(FragmentRSS.mRecyclerView, "Testkanal").findViewById(R.id.catSwitch);
        // Off sets rss_active 0 and empties the news feed; on restores it and the single entry
        // returns.
        sw.performClick();
        assertEquals("0", channel("rss_active", id));
        waitFor(() -> !FragmentNewsFeed.mRecyclerNew);
        assertEquals(0, FragmentNewsFeed.cards.size());
        sw.performClick();
        assertEquals("1", channel("rss_active", id));
        waitFor(() -> FragmentNewsFeed.cards.size() == 1);
    }

    @Test
    public void channelSettingsKeepOnlyAUrlThatServesAFeedAndSaveTheOtherFieldsAndFetchOnClose() {
        start();
        ((TabLayout) TabActivity.tabHost).getTabAt(2).select();
        FragmentRSS.fab.performClick();
        ActivityController<ChannelSettings> settings = openedSettings();
        ChannelSettings screen = settings.get();
        long id = Long.parseLong(settings.getIntent().getStringExtra("channelid"));

        // The page is not a feed: once the check runs, a toast reports it and rss_url stays empty.
        enter(screen, "channelurl", serve("/seite.html", "<html><body>keine Meldungen</body></html>"));
        // idle(1600) lets the URL check finish before its result is read; the same wait follows
        // each URL entry.
        idle(1600);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Channel konnte nicht gelesen werden"));
        assertEquals("", channel("rss_url", id));

        String feed = rss("Lokalblatt", "http://logos.example/l.png", item("Markt", "http://l.example/1", DATE, ""));
        String url = serve("/feed.xml", feed);
        // The same feed is also served with the ?ausgabe=1 suffix entered into channelprefs below,
        // so the fetch after closing finds a feed at either address.
        serve("/feed.xml?ausgabe=1", feed);
        enter(screen, "channelurl", url);
        idle(1600);
        // A readable feed fills URL, title and picture URL from the feed itself, and the name
        // preference's summary follows.
        assertEquals(url + " Lokalblatt http://logos.example/l.png", channel("rss_url || ' ' || rss_rsstitle || ' ' || rss_picurl", id));
        assertEquals("Lokalblatt", screen.findPreference("channelname").getSummary());

        enter(screen, "channelprefs", "?ausgabe=1");
        enter(screen, "channelpicurl", "http://logos.example/neu.png");
        clickPreference(screen, "channelactive");
        assertEquals("0", channel("rss_active", id));
        clickPreference(screen, "channelactive");
        clickPreference(screen, "listcategorie");
        // Item 2 of the category dialog is expected to be Sport, which the stored rss_rssgroup and
        // the summary confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle(0);
        // While the screen is open, locked is 1; closing sets it to 0 and starts the fetch that
        // stores the feed's one entry.
        assertEquals("?ausgabe=1 http://logos.example/neu.png 1 " + catid("Sport") + " 1",
                channel("sparam || ' ' || rss_picurl || ' ' || rss_active || ' ' || rss_rssgroup || ' ' || locked", id));
        assertEquals("Sport", screen.findPreference("listcategorie").getSummary());

        close(settings);
        assertEquals("0", channel("locked", id));
        waitFor(() -> count("feedsentrys", "rss_feedid = " + id) == 1);
        waitFor(() -> texts(FragmentRSS.mRecyclerView).contains("Lokalblatt"));
    }

    @Test
    public void aChannelNamedByTheUserKeepsItsNameAndATappedCardDeletesItOnlyAfterConfirming() {
        start();
        ((TabLayout) TabActivity.tabHost).getTabAt(2).select();
        FragmentRSS.fab.performClick();
        ActivityController<ChannelSettings> settings = openedSettings();
        long id = Long.parseLong(settings.getIntent().getStringExtra("channelid"));
        // Entered before the URL, the user's name survives the check instead of being replaced by
        // the feed's Lokalblatt title.
        enter(settings.get(), "channelname", "Mein Blatt");
        String url = serve("/feed.xml", rss("Lokalblatt", null, item("Markt", "http://l.example/1", DATE, "")));
        enter(settings.get(), "channelurl", url);
        idle(1600);
        assertEquals(url + " Mein Blatt", channel("rss_url || ' ' || rss_rsstitle", id));
        close(settings);
        waitFor(() -> count("feedsentrys", "rss_feedid = " + id) == 1 && texts(FragmentRSS.mRecyclerView).contains("Mein Blatt"));

        // Tapping a card's click layout reopens that same channel's settings.
        row(FragmentRSS.mRecyclerView, "Mein Blatt").findViewById(R.id.entry_clickLayout).performClick();
        settings = openedSettings();
        assertEquals(String.valueOf(id), settings.getIntent().getStringExtra("channelid"));
        clickPreference(settings.get(), "channeldelete");
        // Cancel keeps the row; confirming deletes it, finishes the screen and also removes the
        // channel's stored entries.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, count("feedsurls", "id = " + id));
        clickPreference(settings.get(), "channeldelete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(settings.get().isFinishing());
        assertEquals(0, count("feedsurls", "id = " + id));
        assertEquals(0, count("feedsentrys", "rss_feedid = " + id));
    }

    @Test
    public void aFeedUrlSharedToTheAppBecomesAChannelThatIsCheckedAndKept() {
        // Shared text becomes a channel whose URL is checked on opening, with nothing entered by
        // hand.
        String url = serve("/geteilt.xml", rss("Geteiltes Blatt", "http://logos.example/g.png",
                item("Markt", "http://g.example/1", DATE, "")));
        // The ACTION_SEND intent is aimed at MainActivity, the way a share from another app
        // arrives.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url).setClass(app, MainActivity.class));

        ActivityController<ChannelSettings> settings = openedSettings();
        assertTrue(settings.getIntent().getBooleanExtra("autocheck", false));
        long id = Long.parseLong(settings.getIntent().getStringExtra("channelid"));
        // No URL is entered here; the stored URL, title and picture come from the automatic check
        // alone.
        idle(1600);
        assertEquals(url + " Geteiltes Blatt http://logos.example/g.png",
                channel("rss_url || ' ' || rss_rsstitle || ' ' || rss_picurl", id));
        close(settings);
        assertEquals("0", channel("locked", id));
    }

    @Test
    public void eachLoadOfTheChannelCardsClosesItsCursor() {
        start();
        // A one-slot array because the anonymous subclass can only capture effectively final
        // locals; it holds the last cursor the fragment read.
        Cursor[] read = new Cursor[1];
        FragmentRSS.m_database_feeds = new Database_Feeds(app) {
            @Override
            public Cursor getOrderedFeeds() {
                return read[0] = super.getOrderedFeeds();
            }
        };
        CardArrayRecyclerViewAdapter before = FragmentRSS.mCardArrayAdapter;
        ((TabLayout) TabActivity.tabHost).getTabAt(2).select();
        // A new adapter instance marks a finished load, and by then the cursor it read must be
        // closed.
        waitFor(() -> FragmentRSS.mCardArrayAdapter != before);
        assertTrue(read[0].isClosed());
    }
}
