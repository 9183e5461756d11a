/*
 * Follows an entry from its news feed card into DetailActivity, and a category's news into
 * DetailCategorieNews. tapCard waits for the feed to settle, clicks one view of the matching card
 * and returns the intent the app started; the tests then build the next activity from that intent
 * by hand. The entry tests check the web view, the ad banner, pull to refresh and the menu's
 * share, copy and browser actions, plus the full-version setting that hands the link to the
 * browser instead. The category test checks filtering by category and paging past the first 1000
 * entries.
 */
package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.eltevex.newsair.shortlinks.ShortLinkServer;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * An entry opened from its card in DetailActivity, with its menu, and the news of
 * one category in DetailCategorieNews.
 */
public class DetailTest extends AppTest {

    /**
     * Computed once when the class loads, a day before the clock at that moment.
     */
    private static final String DATE = hoursAgo(24);

    /** Waits for n cards in the news feed, taps view id of the card titled title: what it starts. */
    private Intent tapCard(int n, String title, int id) {
        waitFor(() -> !FragmentNewsFeed.mRecyclerNew && FragmentNewsFeed.cards.size() == n);
        idle(100);
        for (Card card : FragmentNewsFeed.cards) {
            // Every card with that title is clicked; the titles here are unique, so one activity
            // is started.
            if (((RSSCard) card)._entry_title.equals(title)) card.getCardView().findViewById(id).performClick();
        }
        // Null if no click started an activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void menu(DetailActivity detail, int id) {
        // Asserts that the menu item was handled; ids 1, 2 and 4 are used below for share, copy
        // and open in browser.
        assertTrue(detail.onOptionsItemSelected(DetailActivity.toolbar.getMenu().findItem(id)));
    }

    private static AdView banner(DetailActivity detail) {
        // Null when the main layout holds no AdView.
        return find(detail.findViewById(R.id.mainLayout), AdView.class);
    }

    @Test
    public void titleOpensTheEntryWithBannerAndTheMenuSharesAShortLinkCopiesAndOpensIt() throws Exception {
        start();
        String link = serve("/rathaus.html?a=1&b=2", "<html><body>Rathaus</body></html>");
        // The & in the link is written as &amp; inside the feed XML, so the stored link and the
        // loaded URL keep both query parameters.
        addChannel(serve("/feed.xml", rss("Lokalblatt", null, item("Neues Rathaus", link.replace("&", "&amp;"), DATE, ""))), 1);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, tapCard(1, "Neues Rathaus", R.id.entry_title)).setup().get();
        idle(100);

        assertEquals(link, shadowOf(detail.webview).getLastLoadedUrl());
        assertTrue(banner(detail) != null);

        // Pulling down reloads the page and ends this screen's spinner.
        pullToRefresh(DetailActivity.mSwipeRefreshLayout);
        assertEquals(1, shadowOf(detail.webview).getReloadInvocations());
        assertFalse(DetailActivity.mSwipeRefreshLayout.isRefreshing());

        // A local short-link server for the share action; it is stopped in finally, so a failing
        // assertion does not leave port 80 bound.
        HttpServer shortLinks = ShortLinkServer.start(80);
        try {
            menu(detail, 1);
            // The share action shows DetailActivity.dialog, and the chooser is read only after
            // that dialog has closed.
            waitFor(() -> !DetailActivity.dialog.isShowing());
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.startsWith("\nNeues Rathaus\n\nhttp://shortlinks.example/"));
            // The shared text is a newline, the 13-character title and two newlines: 1 + 13 + 2 =
            // 16 characters, so substring(16) leaves only the short link.
            HttpURLConnection shortLink = (HttpURLConnection) new URL(text.substring(16)).openConnection();
            // Redirects are not followed, so the 302 status and its Location header, which must be
            // the entry's link, can be read directly.
            shortLink.setInstanceFollowRedirects(false);
            assertEquals(302, shortLink.getResponseCode());
            assertEquals(link, shortLink.getHeaderField("Location"));
        } finally {
            shortLinks.stop(0);
        }

        menu(detail, 2);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the entry's link on the clipboard and confirms it with a toast.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.urlindiezwischenablage), ShadowToast.getTextOfLatestToast());

        menu(detail, 4);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }

    @Test
    public void withTheFullVersionOpenInBrowserHandsTheLinkToTheBrowserWithoutBanner() {
        start();
        buyFullVersion();
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        // The click toggles the switch, and saveSettings stores it as 1.
        settings.findPreference("app_openinbrowser").performClick(settings.getPreferenceScreen());
        saveSettings(settings);
        assertEquals(1, app.getSharedPreferences("NewsAir", 0).getInt("app_openinbrowser", 0));

        String link = serve("/rathaus.html", "<html><body>Rathaus</body></html>");
        addChannel(serve("/feed.xml", rss("Lokalblatt", null, item("Neues Rathaus", link, DATE, ""))), 1);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, tapCard(1, "Neues Rathaus", R.id.entry_title)).setup().get();

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        // With the setting on, DetailActivity hands the link to the browser and finishes without
        // adding a banner.
        assertTrue(detail.isFinishing());
        assertNull(banner(detail));
    }

    /** Opens DetailCategorieNews with intent and returns its subtitle and card titles. */
    private static List<String> categoryNews(Intent intent) {
        // Built fresh each call, so the static fields read next belong to this newest instance.
        Robolectric.buildActivity(DetailCategorieNews.class, intent).setup();
        waitFor(() -> !DetailCategorieNews.mRecyclerNew);
        List<String> shown = new ArrayList<>();
        // The subtitle is the category name, followed by the card titles.
        shown.add(String.valueOf(DetailCategorieNews.toolbar.getSubtitle()));
        for (Card card : DetailCategorieNews.cards) shown.add(((RSSCard) card)._entry_title);
        return shown;
    }

    @Test
    public void categoryLabelAndDrawerItemShowOnlyThatCategorysNews() {
        start();
        Database_Feeds feeds = new Database_Feeds(app);
        feeds.addtoFeeds(serve("/lokal.xml", rss("Lokalblatt", null, item("Stadtfest", "http://a.example/1", DATE, ""))),
                "Lokalblatt", "", "", 1, 0, false);
        feeds.addtoFeeds(serve("/politik.xml", rss("Politikblatt", null, item("Wahl", "http://b.example/1", DATE, ""))),
                "Politikblatt", "", "", 2, 0, false);
        // updateFeeds(0) fetches both channels, so the feed shows 2 cards.
        TabActivity.updateFeeds(0);

        // Tapping Wahl's category label opens only its category, Politik.
        assertEquals("[Politik, Wahl]", categoryNews(tapCard(2, "Wahl", R.id.entry_rsskategorie)).toString());

        // Selects drawer item 1 and fires its click listener, which opens the Lokales news.
        TabActivity.result.setSelection(1, true);
        Intent lokales = shadowOf(app).getNextStartedActivity();
        assertEquals("[Lokales, Stadtfest]", categoryNews(lokales).toString());

        // Past its first page of 1000, a finger drag to the end shows the next page.
        int feed = Integer.parseInt(value("SELECT id FROM feedsurls WHERE rss_rsstitle = 'Lokalblatt'"));
        // Each entry is one hour older than the last, starting 48 h back, so all sort after
        // Stadtfest: the first page holds Stadtfest plus Alt 0 to Alt 998, and Alt 999 comes only
        // on the next page.
        for (int i = 0; i < 1000; i++) insertEntry("Alt " + i, "http://a.example/alt" + i, System.currentTimeMillis() - (48 + i) * 3600000L, feed);
        // Reopened so the screen reads the 1001 entries now stored.
        categoryNews(lokales);
        // Dragging ends once all 1001 cards are loaded.
        dragThroughNextPage(DetailCategorieNews.mRecyclerView, () -> DetailCategorieNews.cards.size() == 1001);
        assertTrue(texts(DetailCategorieNews.mRecyclerView).contains("Alt 999"));
    }
}
