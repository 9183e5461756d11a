/*
 * Drives the categories tab of the running app and checks both the database rows and the card
 * views it produces. Each test starts from the seeded data, selects tab index 1 and then works
 * through the UI: the FAB, a card's switch, and a card tap that starts CategorySettings with its
 * preferences and delete dialog. One test instead swaps the static database helper to watch
 * cursors. CategorySettings is built by hand from the intent the main activity asked to start, and
 * its teardown precedes the card reload the tests wait for. Static fields of FragmentCategories
 * and FragmentNewsFeed are read directly between steps.
 */
package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Switch;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The categories tab and a category's settings screen.
 * The screen is tall enough for every card.
 */
@Config(qualifiers = "h1200dp")
public class CategoriesTest extends AppTest {

    /**
     * A fixed pubDate for every served item, so stored entries do not depend on the clock.
     */
    private static final String DATE = "Wed, 16 Dec 2026 10:00:00 +0100";

    /** Starts the app with its seeded channels and shows the categories tab. */
    private void startOnCategoriesTab() {
        start();
        ((TabLayout) TabActivity.tabHost).getTabAt(1).select();
        // Three bound cards means the seeded categories are shown; the later counts of 4 and 2
        // build on this.
        waitFor(() -> FragmentCategories.mRecyclerView.getChildCount() == 3);
    }

    /**
     * Reads the solid colour of a card's circle badge; the cast throws if circleView's background
     * is not a GradientDrawable.
     */
    private static int dot(View card) {
        return ((GradientDrawable) card.findViewById(R.id.circleView).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void categoryCardsShowCountsIconAndColourAndTheSwitchTurnsTheirChannelsOffAndOn() {
        startOnCategoriesTab();
        String url = serve("/sport.xml", rss("Sportblatt", null, item("Tor", "http://s.example/1", DATE, "")));
        // The channel joins Sport, and after it is added the Sport card reads 3 Channels.
        long channel = addChannel(url, Integer.parseInt(catid("Sport")));

        // The FAB adds "Neue Kategorie" and opens its settings; closing them reloads the cards.
        FragmentCategories.fab.performClick();
        // nextStarted returns the intent the main activity asked to start; the new category's id
        // travels in it as the string extra catid.
        Intent settings = nextStarted(main.get());
        assertEquals(CategorySettings.class.getName(), settings.getComponent().getClassName());
        assertEquals("Neue Kategorie", value("SELECT categoriename FROM categories WHERE id = " + settings.getStringExtra("catid")));
        // setup followed by pause, stop and destroy runs the whole settings lifecycle without user
        // input, after which the tab must reload.
        Robolectric.buildActivity(CategorySettings.class, settings).setup().pause().stop().destroy();
        // Both the adapter's card list and the bound rows must reach 4, since the list can change
        // before the RecyclerView lays the rows out.
        waitFor(() -> FragmentCategories.cards.size() == 4 && FragmentCategories.mRecyclerView.getChildCount() == 4);

        // texts yields each row's strings in order, name then channel count, and the rows come in
        // alphabetical order; an empty category reads Keine Channels, and a single channel is
        // counted in the singular.
        assertEquals("[Lokales, 1 Channel, Neue Kategorie, Keine Channels, Politik, 2 Channels, Sport, 3 Channels]",
                texts(FragmentCategories.mRecyclerView).toString());
        View sport = row(FragmentCategories.mRecyclerView, "Sport");
        View neu = row(FragmentCategories.mRecyclerView, "Neue Kategorie");
        assertEquals(View.VISIBLE, sport.findViewById(R.id.catImage).getVisibility());
        // A category with no icon keeps its image view INVISIBLE rather than GONE, so it still
        // takes up its space in the card.
        assertEquals(View.INVISIBLE, neu.findViewById(R.id.catImage).getVisibility());
        assertEquals(0xFF2E7D32, dot(sport));
        // The new category has no colour of its own and shows the 0xFFCCCCCC default, while Sport
        // shows its stored colour.
        assertEquals(0xFFCCCCCC, dot(neu));

        // Off: the category and its channels are switched off and the feed no longer shows them.
        Switch sw = sport.findViewById(R.id.catSwitch);
        assertTrue(sw.isChecked());
        sw.performClick();
        // Switching off writes categorieactive 0 and sets rss_active 0 for every channel in Sport,
        // as the count of active ones confirms.
        assertEquals("0", value("SELECT categorieactive FROM categories WHERE id = " + catid("Sport")));
        assertEquals(0, count("feedsurls", "rss_rssgroup = " + catid("Sport") + " AND rss_active = 1"));
        // mRecyclerNew turning false marks the end of the news feed's reload; only then is its
        // empty card list meaningful.
        waitFor(() -> !FragmentNewsFeed.mRecyclerNew);
        assertEquals(0, FragmentNewsFeed.cards.size());

        // On: the snackbar offers to fetch the feeds, and its action does.
        pages.put("/sport.xml", rss("Sportblatt", null, item("Elfmeter", "http://s.example/2", DATE, ""),
                item("Tor", "http://s.example/1", DATE, "")));
        sw.performClick();
        waitFor(() -> FragmentNewsFeed.cards.size() == 1);
        // Turning the category back on reactivates all 3 of its channels.
        assertEquals(3, count("feedsurls", "rss_rssgroup = " + catid("Sport") + " AND rss_active = 1"));
        // Gives the snackbar time to appear before its text is looked up in the activity's window.
        idle(500);
        assertTrue(texts(tab.getWindow().getDecorView()).contains("Feeds aktualisieren?"));
        tab.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Two entries for the channel: Tor from the first fetch plus Elfmeter from the changed
        // feed.
        waitFor(() -> count("feedsentrys", "rss_feedid = " + channel) == 2);
    }

    @Test
    public void tappingACardOpensItsSettingsWhoseNameColourActiveAndNotifyShowAfterClosing() {
        startOnCategoriesTab();
        String politik = catid("Politik");
        row(FragmentCategories.mRecyclerView, "Politik").findViewById(R.id.categorielayout).performClick();
        Intent intent = nextStarted(main.get());
        assertEquals(politik, intent.getStringExtra("catid"));
        ActivityController<CategorySettings> settings = Robolectric.buildActivity(CategorySettings.class, intent).setup();
        CategorySettings screen = settings.get();

        // Each preference change writes to the categories row at once, as the queries right after
        // it show without closing the screen.
        enter(screen, "categoryname", "Inland");
        clickPreference(screen, "categorycolor");
        // Item 0 of the colour dialog is stored as #fff44336, the value checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickPreference(screen, "categoryactive");
        assertEquals("0", value("SELECT categorieactive FROM categories WHERE id = " + politik));
        // The second click sets categorieactive back to 1 before notify is turned on.
        clickPreference(screen, "categoryactive");
        clickPreference(screen, "categorynotify");
        // Joining the four columns with spaces lets one query check name, colour, active flag and
        // notify together.
        assertEquals("Inland #fff44336 1 1", value("SELECT categoriename || ' ' || categoriecolor || ' ' || categorieactive"
                + " || ' ' || notify FROM categories WHERE id = " + politik));

        screen.onBackPressed();
        settings.pause().stop().destroy();
        waitFor(() -> texts(FragmentCategories.mRecyclerView).contains("Inland"));
        // The badge shows the stored colour as the opaque int 0xFFF44336.
        assertEquals(0xFFF44336, dot(row(FragmentCategories.mRecyclerView, "Inland")));
        Drawable icon = null;
        // Scans the drawer for the renamed category's item; if none matches, icon stays null and
        // the assertion below throws.
        for (IDrawerItem item : TabActivity.result.getDrawerItems()) {
            if (item instanceof PrimaryDrawerItem && "Inland".equals(String.valueOf(((PrimaryDrawerItem) item).getName()))) {
                icon = ((PrimaryDrawerItem) item).getIcon().getIcon();
            }
        }
        // The drawer icon must be tinted with a MULTIPLY filter in the category colour; the
        // assertion compares the filter by equality.
        assertEquals(new PorterDuffColorFilter(0xFFF44336, PorterDuff.Mode.MULTIPLY), icon.getColorFilter());
    }

    @Test
    public void deletingACategoryAsksFirst() {
        startOnCategoriesTab();
        String sport = catid("Sport");
        row(FragmentCategories.mRecyclerView, "Sport").findViewById(R.id.categorielayout).performClick();
        ActivityController<CategorySettings> settings = Robolectric.buildActivity(CategorySettings.class, nextStarted(main.get())).setup();

        clickPreference(settings.get(), "categorydelete");
        // The negative button must leave both the row and the screen untouched; idle(0) first runs
        // the click handling posted to the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, count("categories", "id = " + sport));
        assertFalse(settings.get().isFinishing());

        clickPreference(settings.get(), "categorydelete");
        // The positive button deletes the row and finishes the settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, count("categories", "id = " + sport));
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        // Only Lokales and Politik remain after Sport is deleted and the screen is torn down.
        waitFor(() -> FragmentCategories.cards.size() == 2);
        assertEquals("[Lokales, 1 Channel, Politik, 2 Channels]", texts(FragmentCategories.mRecyclerView).toString());
    }

    @Test
    public void eachLoadOfTheCategoryCardsClosesItsCursor() {
        start();
        // A one-slot array because the anonymous subclass can only capture effectively final
        // locals; it holds the last cursor the fragment read.
        Cursor[] read = new Cursor[1];
        // Replacing the static helper before the tab is selected routes the next load through this
        // override.
        FragmentCategories.m_database_categories = new Database_Categories(app) {
            @Override
            public Cursor getCategories() {
                return read[0] = super.getCategories();
            }
        };
        CardArrayRecyclerViewAdapter before = FragmentCategories.mCardArrayAdapter;
        ((TabLayout) TabActivity.tabHost).getTabAt(1).select();
        // A new adapter instance marks a finished load, and by then the cursor it read must be
        // closed.
        waitFor(() -> FragmentCategories.mCardArrayAdapter != before);
        assertTrue(read[0].isClosed());
    }
}
