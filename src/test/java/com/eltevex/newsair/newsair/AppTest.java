package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.eltevex.newsair.newsair.util.IabHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

/**
 * Runs the app as a user does: started from the launcher, with feeds from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected HttpServer server;
    protected final Map<String, String> pages = new ConcurrentHashMap<>();
    protected ActivityController<MainActivity> main;
    protected TabActivity tab;

    @Before
    public void setUpServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = pages.get(exchange.getRequestURI().toString());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** Lets the app's background tasks end within their own test, which their statics point at. */
    @After
    public void finishBackgroundWork() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop(0);
    }

    /** Serves body under path and returns its URL. */
    protected String serve(String path, String body) {
        pages.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected static String rss(String channel, String image, String... items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + channel
                + "</title>" + (image == null ? "" : "<image><url>" + image + "</url></image>")
                + String.join("", items) + "</channel></rss>";
    }

    protected static final SimpleDateFormat RSS_DATE = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /** An RSS date the given hours before now. */
    protected static String hoursAgo(int hours) {
        return RSS_DATE.format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    protected static String item(String title, String link, String pubDate, String extra) {
        return "<item><title>" + title + "</title><link>" + link + "</link>"
                + (pubDate == null ? "" : "<pubDate>" + pubDate + "</pubDate>")
                + "<description>Text zu " + title + "</description>" + extra + "</item>";
    }

    /**
     * Starts the app from the launcher, through the splash, into TabActivity, and lets the
     * channels seeded 1 s after a first start be stored and their first refresh end.
     */
    protected TabActivity start(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(600);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        tab = Robolectric.buildActivity(TabActivity.class, next).setup().get();
        waitFor(() -> TabActivity.mFrontProgress.getVisibility() == View.GONE);
        idle(1100);
        waitFor(() -> count("feedsurls", "1") >= 5 && shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "SHOWPROGRESSNOT".equals(sent.getAction())));
        return tab;
    }

    protected TabActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
    }

    /**
     * Pulls the news feed down with a finger. Robolectric draws no frames, so the end of the
     * spinner's animation, which hands an accepted pull to the refresh listener, is called here.
     */
    protected static void pullToRefresh() {
        pullToRefresh(FragmentNewsFeed.mSwipeRefreshLayout);
    }

    protected static void pullToRefresh(SwipeRefreshLayout swipe) {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 400; y += 50) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x, 400, 0));
        try {
            Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            animationEnd.setAccessible(true);
            for (int i = 0; i < swipe.getChildCount(); i++) {
                if (swipe.getChildAt(i) instanceof ImageView) animationEnd.invoke(swipe.getChildAt(i));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Jumps near the end of list, drags it with a finger until it moves no further, waits for the
     * next page that loads there and drags on. Frames come as time passes, as on a device, not at
     * each turn of the looper. The page is read in the background and shows only once the main
     * looper takes it, after the next frame.
     */
    protected static void dragThroughNextPage(RecyclerView list, Callable<Boolean> pageLoaded) {
        ShadowChoreographer.setPaused(true);
        list.scrollToPosition(list.getAdapter().getItemCount() - 10);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        dragToEnd(list);
        for (int i = 0; i < 500 && (pool.getCompletedTaskCount() == done || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            LockSupport.parkNanos(20000000);
        }
        try {
            assertFalse(pageLoaded.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle(100);
        waitFor(pageLoaded);
        dragToEnd(list);
    }

    private static void dragToEnd(RecyclerView list) {
        idle(100);
        int offset;
        do {
            offset = list.computeVerticalScrollOffset();
            list.scrollBy(0, 5000);
        } while (list.computeVerticalScrollOffset() != offset);
    }

    /** Waits until the news feed shows a card with this text and no reload of it is pending. */
    protected static void waitForFeedShowing(String text) {
        waitFor(() -> !FragmentNewsFeed.mRecyclerNew && texts(FragmentNewsFeed.mRecyclerView).contains(text));
    }

    /** Runs the main looper for ms of clock time. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background tasks run and the main looper take their results until cond holds. */
    protected static void waitFor(Callable<Boolean> cond) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (cond.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    /** Starts the app, adds a channel in category catid reading url, and fetches it. */
    protected long addChannel(String url, int catid) {
        long id = new Database_Feeds(app).addtoFeeds(url, "Testkanal", "", "", catid, 0, false);
        TabActivity.updateFeeds((int) id);
        waitFor(() -> app.getSharedPreferences("NewsAir", 0).getInt("Feedupdating", 0) == 0 && count("feedsentrys", "rss_feedid = " + id) > 0);
        return id;
    }

    protected int count(String table, String where) {
        try (Cursor c = db().rawQuery("SELECT id FROM " + table + " WHERE " + where, null)) {
            return c.getCount();
        }
    }

    protected String value(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    protected void insertEntry(String title, String link, long date, int feedid) {
        ContentValues values = new ContentValues();
        values.put("rss_title", title);
        values.put("rss_link", link);
        values.put("rss_date", date);
        values.put("rss_read", 0);
        values.put("rss_feedid", feedid);
        db().insert("feedsentrys", null, values);
    }

    protected SQLiteDatabase db() {
        return new Database_RSS(app).getWritableDatabase();
    }

    /** The texts of all visible TextViews below view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Buys the full version as a user does, from AppSettings' buy item, with a billing stand-in
     * that answers paid. Needs the app started (TabActivity.buy uses its activity).
     */
    protected void buyFullVersion() {
        TabActivity.mHelper = new IabHelper(app, "") {
            @Override
            public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
                listener.onIabPurchaseFinished(true);
            }
        };
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        settings.findPreference("app_buy").performClick(settings.getPreferenceScreen());
    }

    /** Taps the save item in AppSettings' (or WidgetSettings') toolbar. */
    protected static void saveSettings(Activity settings) {
        Toolbar bar = find(settings.getWindow().getDecorView(), Toolbar.class);
        bar.getMenu().performIdentifierAction(R.id.save, 0);
    }

    /** The first view of type at or below view, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A category's id by its name. */
    protected String catid(String name) {
        return value("SELECT id FROM categories WHERE categoriename = '" + name + "'");
    }

    /** The row of a list (e.g. a card of the categories or channels tab) that shows text. */
    protected static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Taps the row of the preference key on a settings screen. */
    protected static void clickPreference(PreferenceActivity screen, String key) {
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == screen.findPreference(key)) {
                screen.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Taps the EditTextPreference key, types text into its dialog and confirms with OK. */
    protected static void enter(PreferenceActivity screen, String key, String text) {
        clickPreference(screen, key);
        EditTextPreference pref = (EditTextPreference) screen.findPreference(key);
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
