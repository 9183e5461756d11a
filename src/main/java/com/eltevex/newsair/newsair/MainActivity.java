/*
 * Acts as the launch screen. It asks for fine-location permission; once that is settled, either at
 * once or in the permission callback, GoFor opens the three databases and exits with a toast if
 * there are no stored RSS entries and no network. Otherwise it schedules the UpdateService alarm
 * and, after a short delay, hands off to TabActivity with any shared plain text. The activity and
 * the application context are kept in static fields so that the static helpers called from other
 * screens can start activities and reach the RSS database. Each onResume builds a Wearable client,
 * and once it connects a background thread sends a greeting to every connected node.
 */
package com.eltevex.newsair.newsair;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Calendar;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    static SharedPreferences settings;
    /**
     * Assigned in GoFor; shareLink reads it, so sharing only works after GoFor has run.
     */
    static Database_RSS m_database_rss;
    /**
     * Set in onCreate and used by every static helper as the activity that calls startActivity;
     * nothing in this class clears it.
     */
    static Activity mactivity = null;
    static Context mcontext = null;
    public final static String PREFS_NAME = "NewsAir";
    /**
     * True only when fine location was granted, either already at startup or in the permission
     * callback.
     */
    public static boolean locationallow = false;
    public static boolean accountallow = false;

    Database_Categories m_database_categories;
    Database_Feeds m_database_feeds;

    private static final String START_ACTIVITY = "/MainActivity";
    /**
     * Replaced on every onResume; SendToDataLayerThread reads this static field when it runs, so
     * it uses whichever client is current then.
     */
    private static GoogleApiClient mApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        mcontext = getApplicationContext();
        mactivity = this;

        // Without the permission, request code 800 is sent and GoFor runs later from
        // onRequestPermissionsResult instead, so startup continues whether the user grants or
        // denies it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 800);
        } else {
            // This branch is reached only when the check above already passed, so locationallow
            // ends up true here.
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                locationallow = true;
            } else {
                locationallow = false;
            }
            GoFor();
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called after mApiClient.connect() in onResume succeeds; the send runs on its own thread
     * because it blocks on await().
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        String message = "Hello wearable\n Via the data layer";
        new SendToDataLayerThread("/message_path", message).start();
    }


    /**
     * Each CheckTable call comes before getCount so that the RSS query runs against a prepared
     * table.
     */
    private void GoFor() {
        m_database_categories = new Database_Categories(mcontext);
        m_database_feeds = new Database_Feeds(mcontext);
        m_database_rss = new Database_RSS(mcontext);

        m_database_categories.CheckTable();
        m_database_feeds.CheckTable();
        m_database_rss.CheckTable();

        try {
            int check = m_database_rss.getCount();
            // Exits only when nothing is stored and there is no network; with cached entries the
            // app opens offline.
            if ((check == 0) && (isConnected() == false)) {
                Toast.makeText(mcontext, mcontext.getString(R.string.nointernet), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch (Exception e) {
            // If counting fails, the database is treated as empty and only the network state
            // decides whether to quit.
            if (isConnected() == false) {
                Toast.makeText(mcontext, mcontext.getString(R.string.nointernet), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        String sharedText = null;
        try {
            Intent intent_share = getIntent();
            // A launcher intent normally has no MIME type, so getType() returns null; the
            // resulting exception is swallowed and sharedText stays null.
            if (intent_share.getType().equals("text/plain")) {
                sharedText = intent_share.getStringExtra(Intent.EXTRA_TEXT);
            }
        } catch (Exception e) {
        }

        // The alarm is scheduled before the splash delay starts, so updates begin even if
        // TabActivity is opened quickly.
        startService();
        startSplash(sharedText);

    }

    public void onDestroy() {
        super.onDestroy();
        // Disconnects whichever client the most recent onResume built, if one was built.
        if (mApiClient != null) mApiClient.disconnect();
    }

    public void onResume() {
        super.onResume();
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mApiClient.connect();

    }

    /**
     * Returns false when there is no active network at all or the active one is not connected.
     */
    private boolean isConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Matches by fully qualified class name against every running service; it uses mcontext, so
     * onCreate must have run first.
     */
    static boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 800: {
                // An empty grantResults array, as for a cancelled request, counts as denied; GoFor
                // runs in both cases.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //ok permission available

                    locationallow = true;
                } else {
                    locationallow = false;
                }
                GoFor();
                return;
            }
        }
    }


    /**
     * Does nothing while UpdateService is already running. The stored index maps to minutes (1→15,
     * 2→30, 3→60 … 8→1440). With no stored value it defaults to 1, which gives 15 minutes; index 0
     * or any value outside 0–8 leaves interval at 0 and cancels the alarm instead.
     */
    static void startService() {
        if (isMyServiceRunning(UpdateService.class) == false) {
            settings = mcontext.getSharedPreferences("NewsAir", 0);
            int _updateinterval = settings.getInt("app_updateinterval", 1);
            int interval = 0;
            if (_updateinterval == 0) interval = 0;
            else if (_updateinterval == 1) interval = 15;
            else if (_updateinterval == 2) interval = 30;
            else if (_updateinterval == 3) interval = 60;
            else if (_updateinterval == 4) interval = 120;
            else if (_updateinterval == 5) interval = 240;
            else if (_updateinterval == 6) interval = 480;
            else if (_updateinterval == 7) interval = 720;
            else if (_updateinterval == 8) interval = 1440;

            if (interval > 0) {
                // Resets the Feedupdating flag in the same preferences before the service is
                // scheduled.
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("Feedupdating", 0);
                editor.commit();

                Intent intent = new Intent(mcontext, UpdateService.class);
                // elapsedRealtime counts from boot, matching the ELAPSED_REALTIME type used for
                // the repeating alarm.
                long firstTime = SystemClock.elapsedRealtime();
                firstTime += 10 * 1000; // first repeat offset: 10 seconds

                // Request code 1002 and this same intent let stopService rebuild an equal
                // PendingIntent to cancel it.
                PendingIntent pendingIntent = PendingIntent.getService(mcontext, 1002, intent, 0);
                AlarmManager alarmManager = (AlarmManager) mcontext.getSystemService(ALARM_SERVICE);
                // time to init
                alarmManager.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                // time to repeat
                alarmManager.setRepeating(
                        AlarmManager.ELAPSED_REALTIME,
                        firstTime, interval * 60 * 1000,
                        pendingIntent);

            } else {
                stopService();
            }
        }
    }

    /**
     * Rebuilds a PendingIntent equal to the one startService scheduled (same component, request
     * code 1002), so cancel matches that alarm.
     */
    static void stopService() {
        Intent intent = new Intent(mcontext, UpdateService.class);
        PendingIntent pendingIntent = PendingIntent.getService(mcontext, 1002, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mcontext.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }


    /**
     * After 500 ms, opens TabActivity as the root of a fresh task; this activity finishes itself
     * there only when shared text was passed on.
     */
    private void startSplash(final String shareurl) {

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(mactivity, TabActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (shareurl != null) intent.putExtra("shareurl", shareurl);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                if (shareurl != null) finish();
            }
        }, 500);

    }


    /**
     * Looks the title up by row id and sends a newline, the title, a blank line, then the URL:
     * title "X" and url "u" give "\nX\n\nu". Any exception is swallowed and no chooser appears.
     */
    static void shareLink(String _url, int _rowid) {
        try {
            String newtitle = m_database_rss.getTitle(String.valueOf(_rowid));
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, mcontext.getString(R.string.app_name));
            String sAux = "\n" + newtitle + "\n\n";
            sAux += _url;
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            mactivity.startActivity(Intent.createChooser(i, mcontext.getString(R.string.feedteilen)));
        } catch (Exception e) {
        }
    }


    /**
     * An exception, such as mactivity still being null, is ignored.
     */
    static void closeall() {
        try {
            mactivity.finish();
        } catch (Exception e) {
        }
    }


    /**
     * Passes the channel id and the autocheck flag as extras; failures to start are ignored.
     */
    static void startChannelSettings(String channelid, boolean autocheck) {
        try {
            Intent intent = new Intent(mactivity, ChannelSettings.class);
            intent.putExtra("channelid", channelid);
            intent.putExtra("autocheck", autocheck);
            mactivity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike most helpers here, this one has no try block, so exceptions reach the caller.
     */
    static void startCategorySettings(String catid) {
        Intent intent = new Intent(mactivity, CategorySettings.class);
        intent.putExtra("catid", catid);
        mactivity.startActivity(intent);
    }

    static void startAppSettings() {
        try {
            Intent intent = new Intent(mactivity, AppSettings.class);
            mactivity.startActivity(intent);
        } catch (Exception e) {
        }
    }


    /**
     * Sends url, title and id as extras; newtask adds FLAG_ACTIVITY_NEW_TASK. Exceptions are
     * ignored.
     */
    static void showWebView(String _url, String _title, boolean newtask, String id) {
        try {
            Intent intent = new Intent(mactivity, DetailActivity.class);
            intent.putExtra("url", _url);
            intent.putExtra("title", _title);
            intent.putExtra("id", id);
            if (newtask == true) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mactivity.startActivity(intent);
        } catch (Exception e) {
        }
    }


    /**
     * The numeric category id is sent as a string extra; exceptions reach the caller.
     */
    static void showCatergoryView(long catid) {
        Intent intent = new Intent(mactivity, DetailCategorieNews.class);
        intent.putExtra("catid", String.valueOf(catid));
        mactivity.startActivity(intent);

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Runs off the main thread because each await() blocks until the Wearable API answers.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        String message;

        // Constructor to send a message to the data layer
        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mApiClient).await();
            // Sends the message bytes, encoded with the platform default charset, to each
            // connected node and logs success or failure per node.
            for (Node node : nodes.getNodes()) {
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mApiClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v("myTag", "Message: {" + message + "} sent to: " + node.getDisplayName());
                } else {
                    // Log an error
                    Log.v("myTag", "ERROR: failed to send Message");
                }
            }
        }
    }
}
