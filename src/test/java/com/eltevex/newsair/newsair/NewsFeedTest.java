/*
 * These tests drive the news feed end to end. Each one starts the app, serves an RSS document
 * built in code under a local path, and adds it as a channel. It then polls until the static
 * FragmentNewsFeed.cards list or the recycler view reaches the expected size, because the cards
 * arrive only after the refresh has run. Those static fields are the state every assertion reads.
 * The tests cover newest-first order, which card class follows from an enclosure, the 1000-entry
 * page, read marking, repeated pull-to-refresh and the share chooser.
 */
package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A refresh reads the channels into entries, the news feed shows them, pages
 * back, refreshes on a pull, and shares a card.
 */
public class NewsFeedTest extends AppTest {

    @Test
    public void refreshShowsEntriesNewestFirstWithAndWithoutImage() {
        start();
        // "Alt" is 48 hours old with no enclosure. "Neu" is 24 hours old and carries a JPEG
        // enclosure. So the newer entry must come first, and it is the one with an image.
        String url = serve("/feed.xml", rss("Lokalblatt", "http://logos.example/l.png",
                item("Alt", "http://a.example/1", hoursAgo(48), ""),
                item("Neu", "http://a.example/2", hoursAgo(24),
                        "<enclosure url=\"http://img.example/2.jpg\" type=\"image/jpeg\"/>")));
        addChannel(url, 1);
        // Reading the cards before both exist would race the refresh.
        waitFor(() -> FragmentNewsFeed.cards.size() == 2);

        assertEquals("Neu", ((RSSCard) FragmentNewsFeed.cards.get(0))._entry_title);
        // This compares the exact class, so a card whose class is any subclass of RSSCard fails
        // here.
        assertTrue(FragmentNewsFeed.cards.get(0).getClass() == RSSCard.class);
        assertTrue(FragmentNewsFeed.cards.get(1) instanceof RSSCard_withoutImage);
        // This only prints the visible card texts for whoever reads the test output. It asserts
        // nothing.
        System.out.println(texts(FragmentNewsFeed.mRecyclerView));
    }

    @Test
    public void scrollingToTheEndLoadsOlderEntriesMarksShownOnesReadAndTheFabGoesBackToTheTop() {
        start();
        // One page holds 1000 entries; a feed with more is stored in one refresh.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        long now = System.currentTimeMillis();
        // 1003 items make one full page of 1000 plus three for the next page.
        String[] items = new String[1003];
        for (int i = 0; i < items.length; i++) {
            // Item i is dated (i + 1) minutes before now. So "Meldung 0" is the newest, and
            // "Meldung 1002" is 1003 minutes old and the oldest.
            items[i] = item("Meldung " + i, "http://a.example/" + i, rfc822.format(now - (i + 1) * 60000L), "");
        }
        addChannel(serve("/viele.xml", rss("Viele", null, items)), 1);
        waitForFeedShowing("Meldung 0");
        // Although all 1003 entries are stored, the first page stops at 1000 cards.
        assertEquals(1000, FragmentNewsFeed.cards.size());
        // Only the cards bound on screen are read.
        assertEquals("1", value("SELECT rss_read FROM feedsentrys WHERE rss_title = 'Meldung 0'"));
        assertEquals("0", value("SELECT rss_read FROM feedsentrys WHERE rss_title = 'Meldung 500'"));

        // The drag goes on until the three remaining entries are appended, 1000 + 3 = 1003.
        dragThroughNextPage(FragmentNewsFeed.mRecyclerView, () -> FragmentNewsFeed.cards.size() == 1003);
        assertTrue(texts(FragmentNewsFeed.mRecyclerView).contains("Meldung 1002"));
        assertEquals("1", value("SELECT rss_read FROM feedsentrys WHERE rss_title = 'Meldung 1002'"));

        // idle(100) lets the scroll back to the top settle before the visible texts are read.
        FragmentNewsFeed.fab.performClick();
        idle(100);
        assertTrue(texts(FragmentNewsFeed.mRecyclerView).contains("Meldung 0"));
    }

    @Test
    public void everyPullToRefreshFetchesTheNewEntries() {
        start();
        // Serving the same path again later replaces what the channel returns, so each pull sees a
        // longer feed.
        String first = item("Erste", "http://a.example/1", hoursAgo(24), "");
        addChannel(serve("/feed.xml", rss("Kanal", null, first)), 1);
        waitFor(() -> FragmentNewsFeed.cards.size() == 1);

        // Dated 23 hours ago, one hour newer than "Erste", so it must take the top card.
        String second = item("Zweite", "http://a.example/2", hoursAgo(23), "");
        serve("/feed.xml", rss("Kanal", null, second, first));
        pullToRefresh();
        // Waiting for the spinner to stop keeps the next pull from starting while this refresh is
        // still running.
        waitFor(() -> FragmentNewsFeed.cards.size() == 2 && !FragmentNewsFeed.mSwipeRefreshLayout.isRefreshing());
        assertEquals("Zweite", ((RSSCard) FragmentNewsFeed.cards.get(0))._entry_title);

        // A third round shows that a refresh still fetches after earlier ones have finished, not
        // only on the first pull.
        serve("/feed.xml", rss("Kanal", null, item("Dritte", "http://a.example/3", hoursAgo(22), ""), second, first));
        pullToRefresh();
        waitFor(() -> FragmentNewsFeed.cards.size() == 3 && !FragmentNewsFeed.mSwipeRefreshLayout.isRefreshing());
        assertEquals("Dritte", ((RSSCard) FragmentNewsFeed.cards.get(0))._entry_title);
    }

    @Test
    public void theShareIconOfACardOffersItsTitleAndLink() {
        start();
        addChannel(serve("/feed.xml", rss("Kanal", null,
                item("Teilbar", "http://a.example/teilen", hoursAgo(24), ""))), 1);
        // The share button sits on the bound child view, not on the card object, so the test waits
        // for that view.
        waitFor(() -> FragmentNewsFeed.mRecyclerView.getChildCount() == 1);

        FragmentNewsFeed.mRecyclerView.getChildAt(0).findViewById(R.id.entry_sharebutton).performClick();
        // The click starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent chooser = nextStarted(main.get());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.feedteilen), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is a newline, the title, a blank line and then the link.
        assertEquals("\nTeilbar\n\nhttp://a.example/teilen", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
