package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 3 and 4: a refresh reads the channels into entries, and the news feed shows them.
 */
public class NewsFeedTest extends AppTest {

    @Test
    public void refreshShowsEntriesNewestFirstWithAndWithoutImage() {
        start();
        String url = serve("/feed.xml", rss("Lokalblatt", "http://logos.example/l.png",
                item("Alt", "http://a.example/1", "Tue, 15 Dec 2026 10:00:00 +0100", ""),
                item("Neu", "http://a.example/2", "Wed, 16 Dec 2026 10:00:00 +0100",
                        "<enclosure url=\"http://img.example/2.jpg\" type=\"image/jpeg\"/>")));
        addChannel(url, 1);
        waitFor(() -> FragmentNewsFeed.cards.size() == 2);

        assertEquals("Neu", ((RSSCard) FragmentNewsFeed.cards.get(0))._entry_title);
        assertTrue(FragmentNewsFeed.cards.get(0).getClass() == RSSCard.class);
        assertTrue(FragmentNewsFeed.cards.get(1) instanceof RSSCard_withoutImage);
        System.out.println(texts(FragmentNewsFeed.mRecyclerView));
    }
}
