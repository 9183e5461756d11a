/*
 * Each test starts the app through AppTest.start, opens AppSettings as an activity and drives it
 * with the helpers below. choose feeds a value straight to a preference's change listener, click
 * performs a preference's click, and saveSettings taps the toolbar's save item. After that the
 * tests check SharedPreferences, the alarm, toasts or a restart.
 */
package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/**
 * The app settings, opened from the main screen's menu and saved from their toolbar; and the
 * retention setting applied when the main screen starts.
 */
public class AppSettingsTest extends AppTest {

    private SharedPreferences prefs() {
        return app.getSharedPreferences("NewsAir", 0);
    }

    private static void choose(AppSettings settings, String key, String value) {
        Preference list = settings.findPreference(key);
        // This skips the list dialog, so only the listener's reaction to the string value is
        // exercised.
        list.getOnPreferenceChangeListener().onPreferenceChange(list, value);
    }

    private static void click(AppSettings settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
    }

    @Test
    public void settingsFromTheMenuAreSavedFromTheToolbarAndReArmTheAlarm() {
        start();
        idle(100);
        // onOptionsItemSelected opens the app settings whatever item it gets, so passing the first
        // menu item is enough.
        tab.onOptionsItemSelected(TabActivity.toolbar.getMenu().getItem(0));
        AppSettings settings = Robolectric.buildActivity(AppSettings.class, shadowOf(app).getNextStartedActivity()).setup().get();

        choose(settings, "app_updateinterval", "3");
        choose(settings, "app_update", "0");
        choose(settings, "app_delete", "2");
        assertEquals("1 Stunde", settings.findPreference("app_updateinterval").getSummary().toString());
        saveSettings(settings);

        assertEquals(3, prefs().getInt("app_updateinterval", -1));
        assertEquals(0, prefs().getInt("app_update", -1));
        assertEquals(2, prefs().getInt("app_delete", -1));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Interval "3" gives a repeating alarm of 3,600,000 ms.
        assertEquals(60 * 60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().interval);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changingTheShownTabsRestartsTheApp() {
        start();
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        // app_showfeeds starts true, so one click turns it off, as the assertion below confirms.
        click(settings, "app_showfeeds");
        // restartApp sends the launch intent and then calls System.exit(0), which is refused here
        // so that the test's JVM goes on.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("restartApp ends the process");
            }
        };
        System.setSecurityManager(noExit);
        try {
            saveSettings(settings);
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so that later tests run without the exit check.
            System.setSecurityManager(null);
        }

        assertFalse(prefs().getBoolean("app_showfeeds", true));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        start(restart);
        // With app_showfeeds false, TabActivity adds no channels tab, which leaves two tabs.
        assertEquals("[Nachrichten, Kategorien]", texts(TabActivity.tabHost).toString());
    }

    @Test
    public void unpaidSettingsKeepFullVersionItemsOffAndBuyingEndsUnpaid() {
        start();
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        for (String key : new String[] {"app_openinbrowser", "app_google"}) {
            // Unpaid, these items are disabled and show the nurvollversion string as their
            // summary.
            assertFalse(key, settings.findPreference(key).isEnabled());
            assertEquals(app.getString(R.string.nurvollversion), settings.findPreference(key).getSummary());
        }
        for (String key : new String[] {"app_backup", "app_restore"}) {
            assertFalse(key, settings.findPreference(key).isEnabled());
        }

        // The billing helper that TabActivity created reports no payment here, so buy shows the
        // kaufnichtabgeschlossen toast and "iv" stays false.
        click(settings, "app_buy");
        assertEquals(app.getString(R.string.kaufnichtabgeschlossen), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("iv", false));
    }

    @Test
    public void fullVersionEnablesItsItemsAndAFailedGoogleConnectionIsReported() {
        start();
        buyFullVersion();
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        // With "iv" set, the buy item is gone from the screen.
        assertNull(settings.findPreference("app_buy"));
        assertTrue(settings.findPreference("app_openinbrowser").isEnabled());
        assertTrue(settings.findPreference("app_google").isEnabled());

        // No Play services here: the connection fails, and the failure is shown as a toast.
        click(settings, "app_google");
        // The toast may arrive later, so waitFor idles the looper until it does.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("ConnectionResult{"));
        // The failed connection leaves app_googlec false and the title unchanged.
        assertFalse(prefs().getBoolean("app_googlec", false));
        assertEquals(app.getString(R.string.mitgoogleverbinden), settings.findPreference("app_google").getTitle());
    }

    @Test
    public void retentionDeletesOlderEntriesWhenTheMainScreenStarts() {
        start();
        long now = System.currentTimeMillis();
        long day = 24 * 60 * 60 * 1000L;
        long minute = 60 * 1000L;
        // Each entry's age sits a minute to one side of 14 or 5 days, so the edge of each
        // retention setting is checked.
        insertEntry("14 Tage", "http://a.example/1", now - 14 * day + minute, 1);
        insertEntry("14 Tage alt", "http://a.example/2", now - 14 * day - minute, 1);
        insertEntry("5 Tage", "http://a.example/3", now - 5 * day + minute, 1);
        insertEntry("5 Tage alt", "http://a.example/4", now - 5 * day - minute, 1);

        start();
        assertEquals(0, count("feedsentrys", "rss_title = '14 Tage alt'"));
        // The default retention deletes only the entry older than 14 days, leaving 3.
        assertEquals(3, count("feedsentrys", "1"));

        // With app_delete 2, entries older than 5 days go, so of the three left only "5 Tage", a
        // minute inside the limit, survives.
        prefs().edit().putInt("app_delete", 2).commit();
        start();
        assertEquals(1, count("feedsentrys", "rss_title = '5 Tage'"));
        assertEquals(1, count("feedsentrys", "1"));
    }
}
