/*
 * Checks the background refresh path under Robolectric. The alarm armed once the app has started
 * must carry an intent for UpdateService, and each start command of that one service instance
 * fetches the served feed or skips it, depending on the faked connection type and the stored
 * app_update value. The second test calls BootReceiver directly and reads the alarm shadow to see
 * whether an alarm was scheduled, and with which repeat interval. Preference writes are committed
 * before the service or receiver runs, so each call reads the new value.
 */
package com.eltevex.newsair.newsair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/**
 * The update alarm starts UpdateService, which refreshes the channels (over WiFi only when
 * app_update is 0); after a boot BootReceiver arms the alarm again.
 */
public class BackgroundUpdateTest extends AppTest {

    /**
     * Fakes the current connection: the ConnectivityManager shadow reports a connected network of
     * the given type, such as TYPE_WIFI or TYPE_MOBILE, as active until the next call replaces it.
     */
    private void network(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Alarms scheduled through the app's AlarmManager are read back from this Robolectric shadow.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmStartsUpdateServiceThatRefreshesOverWifiOnlyWhenSetToWifiOnly() throws Exception {
        start();
        String first = item("Erste", "http://a.example/1", hoursAgo(24), "");
        String url = serve("/feed.xml", rss("Lokalblatt", null, first));
        new Database_Feeds(app).addtoFeeds(url, "Lokalblatt", "", "", 1, 0, false);
        // The intent comes from the pending operation of the next scheduled alarm, so this throws
        // a NullPointerException if start() armed none.
        Intent fromAlarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UpdateService.class.getName(), fromAlarm.getComponent().getClassName());
        // create() runs onCreate once; the three startCommand calls below reuse this instance with
        // start ids 1, 2 and 3.
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, fromAlarm).create();

        app.getSharedPreferences("NewsAir", 0).edit().putInt("app_update", 0).commit();
        network(ConnectivityManager.TYPE_WIFI);
        service.startCommand(0, 1);
        waitFor(() -> count("feedsentrys", "rss_title = 'Erste'") == 1);

        serve("/feed.xml", rss("Lokalblatt", null, item("Zweite", "http://a.example/2", hoursAgo(1), ""), first));
        network(ConnectivityManager.TYPE_MOBILE);
        service.startCommand(0, 2);
        // No condition can be awaited when no fetch should happen, so the loop gives the service
        // about a second (25 rounds of idling plus a 40 ms sleep) before asserting that 'Zweite'
        // is still absent.
        for (int i = 0; i < 25; i++) {
            idle(10);
            Thread.sleep(40);
        }
        assertEquals(0, count("feedsentrys", "rss_title = 'Zweite'"));

        // Any other update type ("every network") refreshes over the mobile network too.
        app.getSharedPreferences("NewsAir", 0).edit().putInt("app_update", 1).commit();
        service.startCommand(0, 3);
        waitFor(() -> count("feedsentrys", "rss_title = 'Zweite'") == 1);
    }

    @Test
    public void bootReArmsTheAlarmFromTheStoredInterval() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        // Confirms that the manifest registers BootReceiver for ACTION_BOOT_COMPLETED in this
        // package.
        assertEquals(BootReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // An interval of 0 must leave no alarm armed and reset Feedupdating from 1 to 0.
        app.getSharedPreferences("NewsAir", 0).edit().putInt("app_updateinterval", 0).putInt("Feedupdating", 1).commit();
        new BootReceiver().onReceive(app, boot);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, app.getSharedPreferences("NewsAir", 0).getInt("Feedupdating", -1));

        app.getSharedPreferences("NewsAir", 0).edit().putInt("app_updateinterval", 3).commit();
        new BootReceiver().onReceive(app, boot);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Interval setting 3 is expected to become a repeat of 60 × 60 × 1000 = 3 600 000 ms, one
        // hour.
        assertEquals(60 * 60 * 1000, alarm.interval);
        assertEquals(UpdateService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
