package com.eltevex.newsair.newsair;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

/**
 * Started service only; onBind returns null, so it cannot be bound.
 */
public class UpdateService extends Service {


    private UpdateFeeds mUpdateFeeds;

    private boolean jobsFinished = false;

    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        if (mUpdateFeeds==null) mUpdateFeeds = new UpdateFeeds(this);

        jobsFinished = false;

        if (isConnected()) {

            // app_update 0 means refresh only over WiFi. Any larger value, including the default
            // 1, allows any connection.
            int _updatetyp = getSharedPreferences("NewsAir",0).getInt("app_update",1);

            final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

            // 0 = update only over WiFi
            if ( (_updatetyp==0 && isWiFi) || _updatetyp>0 ) {
                mUpdateFeeds.RefreshFeeds(0);
                jobsFinished = true;
            }
        }

        // The refresh runs on its own task, so the service stops once it has started it, and the
        // alarm starts it again. START_STICKY makes the system restart the service only if it is
        // killed before it stopped. The intent is not read here, so a null intent on restart is
        // harmless.
        stopSelf(startId);
        return Service.START_STICKY;
    }

    private boolean isConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
