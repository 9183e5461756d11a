/*
 * Schedules the background feed update. Every broadcast this receiver gets runs startService. That
 * method clears the "Feedupdating" flag in the "NewsAir" preferences, turns the stored interval
 * index into minutes and, when the minutes are positive, sets alarms that start UpdateService. The
 * method is static and needs only a Context, so other code can call it as well.
 */
package com.eltevex.newsair.newsair;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
    UpdateFeeds mUpdateFeeds;
    public static final String PREFS_NAME = "NewsAir";
    /**
     * Reassigned on every startService call; it is static, so all callers share one instance.
     */
    static SharedPreferences settings;

    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startService(context);
    }

    static void startService(Context mcontext) {
        settings = mcontext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Clears the update-in-progress flag before any alarm is set; commit writes it
        // synchronously.
        editor.putInt("Feedupdating", 0);
        editor.commit();
        // Maps the index to minutes: 0 gives 0, and 1 to 8 give 15, 30, 60, 120, 240, 480, 720 and
        // 1440. A missing key defaults to 1, so 15 minutes, and any other index leaves 0.
        int _updateinterval = settings.getInt("app_updateinterval", 1);
        int minutes = 0;
        if (_updateinterval == 0) {
            minutes = 0;
        } else {
            if (_updateinterval == 1) {
                minutes = 15;
            } else {
                if (_updateinterval == 2) {
                    minutes = 30;
                } else {
                    if (_updateinterval == 3) {
                        minutes = 60;
                    } else {
                        if (_updateinterval == 4) {
                            minutes = 120;
                        } else {
                            if (_updateinterval == 5) {
                                minutes = 240;
                            } else {
                                if (_updateinterval == 6) {
                                    minutes = 480;
                                } else {
                                    if (_updateinterval == 7) {
                                        minutes = 720;
                                    } else {
                                        if (_updateinterval == 8) {
                                            minutes = 1440;
                                        }
                                    }

                                }


                            }

                        }

                    }
                }
            }

        }

        // With 0 minutes, from index 0 or an unknown index, this method schedules nothing.
        if (minutes > 0) {
            Intent service = new Intent(mcontext, UpdateService.class);
            long now = SystemClock.elapsedRealtime();
            PendingIntent pending = PendingIntent.getService(mcontext, 1002,
                    service, 0);

            AlarmManager alarmManager = (AlarmManager) mcontext
                    .getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.RTC uses wall-clock time and does not wake the device.
            alarmManager.set(AlarmManager.RTC,
                    Calendar.getInstance().getTimeInMillis(), pending);
            // The first run comes 10 s after now on the since-boot clock, then every 60000 ×
            // minutes ms. Index 3 gives 3,600,000 ms, and even 1440 minutes (86,400,000 ms) fits
            // in an int.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, now + 10 * 1000, 1000 * 60
                    * minutes, pending);
        }
    }
}
