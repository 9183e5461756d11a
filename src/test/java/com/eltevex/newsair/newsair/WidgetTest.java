/*
 * These tests cover the home-screen widget and its WidgetSettings screen. The widget's list is
 * built by rendering ListProvider rows into the real ListView of the shadowed widget view.
 * Settings are kept in a SharedPreferences file named "WidgetData" plus the widget id. A settings
 * screen writes that file on save, and each later widgetView or rows call builds a fresh
 * ListProvider that reads the current data. The tests check the default view, row and button
 * clicks, the four styles, saved colour, transparency, title bar and icons, and the limit of one
 * widget without a purchase.
 */
package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltevex.newsair.newsair.util.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The home-screen widget and its settings screen.
 */
@Config(qualifiers = "h1200dp")
public class WidgetTest extends AppTest {

    /**
     * It returns the id of a new widget bound to WidgetActivity's layout.
     */
    private int newWidget() {
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetActivity.class, R.layout.widget);
    }

    /**
     * A new provider on each call, so it reflects the current settings and entries.
     */
    private ListProvider rows(int widget) {
        return new ListProvider(app, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
    }

    /** Starts the app with a Sport channel and a newer Politik channel, one entry each. */
    private void startWithTwoChannels() {
        start();
        // "Tor" (Sport, 15 Dec) is older than "Wahl" (Politik, 16 Dec). A list across all
        // categories therefore shows Wahl first.
        addChannel(serve("/sport.xml", rss("Sportblatt", null,
                item("Tor", "http://s.example/1", "Tue, 15 Dec 2026 10:00:00 +0100", ""))), Integer.parseInt(catid("Sport")));
        addChannel(serve("/politik.xml", rss("Politikblatt", null,
                item("Wahl", "http://p.example/1", "Wed, 16 Dec 2026 10:00:00 +0100", ""))), Integer.parseInt(catid("Politik")));
    }

    /** The widget as the home screen shows it, its list filled by the widget's ListProvider. */
    private View widgetView(int widget) {
        // The view is attached to an activity only once. On later calls it already has a parent
        // and is reused with a new adapter.
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        ListProvider rows = rows(widget);
        ((ListView) view.findViewById(R.id.listViewWidget)).setAdapter(new BaseAdapter() {
            public int getCount() { return rows.getCount(); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return rows.getItemId(i); }
            public View getView(int i, View old, ViewGroup parent) {
                RemoteViews row = rows.getViewAt(i);
                // As the home screen's adapter marks each row it gets from the factory.
                ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
                return row.apply(app, parent);
            }
        });
        if (view.getParent() == null) Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // Idling lets the ListView lay out its rows, so headings can read them.
        idle(0);
        return view;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The titles of the widget's rows. */
    private static List<String> headings(View widget) {
        ListView list = widget.findViewById(R.id.listViewWidget);
        List<String> out = new ArrayList<>();
        // Only rows that have been laid out are read. The tall screen qualifier gives room for all
        // of them.
        for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i), R.id.headingWithout));
        return out;
    }

    /** Taps the save item of the screen's toolbar. */
    private static void save(WidgetSettings screen) {
        saveSettings(screen);
        idle(0);
    }

    /** Opens the settings screen as the home screen does when a widget is placed. */
    private ActivityController<WidgetSettings> configure(int widget) {
        // The intent carries the configure action and the widget id, as the launcher sends them.
        return Robolectric.buildActivity(WidgetSettings.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup();
    }

    private static void choose(WidgetSettings screen, String key, int item) {
        clickPreference(screen, key);
        // item is the index of the choice in the list dialog that the preference opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
    }

    /** Drags the transparency seek bar to percent and lets go. */
    private static void setTransparency(WidgetSettings screen, int percent) {
        SeekBar bar = find(screen.getListView(), SeekBar.class);
        bar.setProgress(percent);
        // setProgress alone does not call onStopTrackingTouch. The screen reacts on release, so
        // the listener is called by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private SharedPreferences widgetData(int widget) {
        // One preference file per widget id.
        return app.getSharedPreferences("WidgetData" + widget, 0);
    }

    @Test
    public void widgetShowsTheLatestEntriesARowOpensItAndItsButtonsRefreshAndOpenTheSettings() {
        startWithTwoChannels();
        int widget = newWidget();
        View view = widgetView(widget);

        // By default the widget shows all categories under the large title bar.
        assertEquals("Alle Nachrichten", text(view, R.id.widget_titlebar_text));
        assertEquals("[Wahl, Tor]", headings(view).toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_titlebar).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.widget_titlebarG).getVisibility());

        ((ListView) view.findViewById(R.id.listViewWidget)).getChildAt(0).findViewById(R.id.headingWithout).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Wahl http://p.example/1 " + value("SELECT id FROM feedsentrys WHERE rss_title = 'Wahl'"),
                detail.getStringExtra("title") + " " + detail.getStringExtra("url") + " " + detail.getStringExtra("id"));

        // The served Sport feed is replaced with a newer "Sieg" ahead of "Tor".
        pages.put("/sport.xml", rss("Sportblatt", null, item("Sieg", "http://s.example/2", "Thu, 17 Dec 2026 10:00:00 +0100", ""),
                item("Tor", "http://s.example/1", "Tue, 15 Dec 2026 10:00:00 +0100", "")));
        view.findViewById(R.id.image_refresh).performClick();
        waitFor(() -> count("feedsentrys", "rss_title = 'Sieg'") == 1);
        // A freshly built view shows "Sieg" on top, as the newest entry.
        assertEquals("[Sieg, Wahl, Tor]", headings(widgetView(widget)).toString());

        view.findViewById(R.id.image_settings).performClick();
        idle(0);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetSettings.class.getName(), settings.getComponent().getClassName());
        // The widget id reaches the settings as a string extra named widgetid.
        assertEquals(String.valueOf(widget), settings.getStringExtra("widgetid"));
    }

    @Test
    public void eachStyleShowsItsTitleBarAndRowLayout() {
        startWithTwoChannels();
        int widget = newWidget();
        // Styles 0 and 1 use the plain title bar and image_settings. Styles 2 and 3 use the G
        // title bar, image_settingsDot and the list_row_google layout.
        for (int style = 0; style <= 3; style++) {
            View view = widgetView(widget);
            view.findViewById(style < 2 ? R.id.image_settings : R.id.image_settingsDot).performClick();
            idle(0);
            // The settings screen opens with the very intent that the settings button started.
            ActivityController<WidgetSettings> settings = Robolectric.buildActivity(WidgetSettings.class,
                    shadowOf(app).getNextStartedActivity()).setup();
            choose(settings.get(), "widget_style", style);
            save(settings.get());
            assertEquals(style, widgetData(widget).getInt("style", -1));

            view = widgetView(widget);
            assertEquals(style < 2 ? View.VISIBLE : View.GONE, view.findViewById(R.id.widget_titlebar).getVisibility());
            assertEquals(style < 2 ? View.GONE : View.VISIBLE, view.findViewById(R.id.widget_titlebarG).getVisibility());
            // Only style 3 gives the G title white text. The other styles use 0xFF212121.
            assertEquals(style == 3 ? 0xFFFFFFFF : 0xFF212121, ((TextView) view.findViewById(R.id.widget_titlebar_textG)).getCurrentTextColor());
            assertEquals(style < 2 ? R.layout.list_row : R.layout.list_row_google, rows(widget).getViewAt(0).getLayoutId());
        }
        // Transparency was never touched, so its hex stays "FF".
        assertEquals("FF", widgetData(widget).getString("transparenzhex", null));
    }

    @Test
    public void settingsSaveCategoryColourTransparencyTitleBarAndIconsAndTheWidgetDrawsThem() {
        startWithTwoChannels();
        int widget = newWidget();
        WidgetSettings screen = configure(widget).get();

        // Item 3 of the category list is Sport, as the summary confirms.
        choose(screen, "widget_categorie", 3);
        assertEquals("Sport", screen.findPreference("widget_categorie").getSummary());
        choose(screen, "widget_background", 4);
        // 50 percent stores 50 and hex "80", and 100 percent later stores "00". So the hex is an
        // alpha that falls as transparency rises.
        setTransparency(screen, 50);
        assertEquals("50 %", screen.findPreference("widget_transparenz").getSummary());
        // Both boxes are toggled off, which stores 0 for titlebar and caticons.
        clickPreference(screen, "widget_titlebar");
        clickPreference(screen, "widget_caticons");
        save(screen);

        // On save, the screen returns RESULT_OK with the widget id and finishes, as the launcher
        // expects.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widget, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());
        SharedPreferences data = widgetData(widget);
        assertEquals(catid("Sport") + " 50 80 0 0", data.getInt("category", -1) + " " + data.getInt("transparenz", -1) + " "
                + data.getString("transparenzhex", null) + " " + data.getInt("titlebar", -1) + " " + data.getInt("caticons", -1));

        View view = widgetView(widget);
        // The background is colour choice 4 with the alpha "80" from the 50 percent transparency.
        assertEquals(0x802196F3, ((ColorDrawable) view.findViewById(R.id.widgetcompleteLayout).getBackground()).getColor());
        assertEquals(View.GONE, view.findViewById(R.id.widget_titlebar).getVisibility());
        // With the title bar off, the small title bar takes its place.
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_titlebarSmall).getVisibility());
        assertEquals("Sport", text(view, R.id.widget_titlebar_text));
        // Filtered to Sport, only "Tor" is listed.
        assertEquals("[Tor]", headings(view).toString());

        // With Sport deleted, the settings still save, now for all categories.
        CategorySettings sport = Robolectric.buildActivity(CategorySettings.class, new Intent().putExtra("catid", catid("Sport"))).setup().get();
        // Deleting the category goes through its confirm dialog, whose positive button is pressed.
        clickPreference(sport, "categorydelete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        save(configure(widget).get());
        // Category 0 stands for all categories once the chosen one is gone.
        assertEquals(0, widgetData(widget).getInt("category", -1));
    }

    @Test
    public void aSecondWidgetIsSavedOnlyWithTheFullVersion() {
        startWithTwoChannels();
        // The first widget uses up the free allowance, so the second one must be refused.
        newWidget();
        int second = newWidget();
        ActivityController<WidgetSettings> settings = configure(second);
        save(settings.get());
        assertEquals(app.getString(R.string.keinweitereswidget), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings.get()).getResultCode());
        assertTrue(settings.get().isFinishing());
        // A refused save writes nothing, not even the style.
        assertFalse(widgetData(second).contains("style"));

        // Bought through the app's settings, with a billing service that answers paid.
        TabActivity.mHelper = new IabHelper(tab, "") {
            @Override
            public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
                listener.onIabPurchaseFinished(true);
            }
        };
        // Menu item 0 opens AppSettings, where the purchase is made.
        tab.onOptionsItemSelected(shadowOf(tab).getOptionsMenu().getItem(0));
        ActivityController<AppSettings> appSettings = Robolectric.buildActivity(AppSettings.class, nextStarted(main.get())).setup();
        clickPreference(appSettings.get(), "app_buy");

        settings = configure(second);
        setTransparency(settings.get(), 100);
        save(settings.get());
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        // After the purchase, the second widget saves, and 100 percent transparency is stored as
        // hex "00".
        assertEquals("00", widgetData(second).getString("transparenzhex", null));
    }
}
