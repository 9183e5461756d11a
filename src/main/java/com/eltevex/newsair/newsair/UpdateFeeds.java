/*
 * Refreshes the stored news feeds in the background and then updates the screens that show them.
 * RefreshFeeds starts a task that reads the feed rows for a channel id and builds each feed URL.
 * It fetches the items through RssReader, turns each item's date into a millisecond stamp and
 * stores the item through Database_RSS, while caching images ahead of time and collecting the
 * groups that got items. The "Feedupdating", "feedcount" and "feedprogress" preferences and the
 * static notify text are shared by all tasks. onPostExecute then releases the lock and updates the
 * news list, the widgets and the notification check. makeOffline opens a LoadWebSiteOffline
 * activity for each row that Database_RSS.getOffline returns.
 */
package com.eltevex.newsair.newsair;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each instance owns its three database helpers, but context and settings are static, so the most
 * recently constructed instance sets them for the tasks of every instance.
 */
public class UpdateFeeds {

    /**
     * Name of the private preference file; UpdateService reads its "app_update" setting from the
     * same name.
     */
    public static final String PREFS_NAME = "NewsAir";

    Database_Feeds m_database_feeds;
    Database_RSS m_database_rss;
    Database_Categories m_database_categories;

    static Context context;
    static SharedPreferences settings;

    /**
     * Collects the " id = '…' " text for the groups that received items during one or more
     * refreshes; onPostExecute hands it to checkIfNotify and then resets it to empty.
     */
    static String notify = "";

    protected boolean isUpdating = false;

    /**
     * Overwrites the static context and settings with the given context each time it is called.
     */
    public UpdateFeeds(Context _context) {

        this.context = _context;

        m_database_feeds = new Database_Feeds(_context);
        m_database_rss = new Database_RSS(_context);
        m_database_categories = new Database_Categories(_context);
        settings  = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    }

    /**
     * The channel id travels to the task as a string and is parsed back in doInBackground. On
     * THREAD_POOL_EXECUTOR several refreshes can run in parallel, which is why the preference lock
     * and the monitors below are needed.
     */
    public void RefreshFeeds(int channelid) {

        class RefreshFeedsAsyncTask extends AsyncTask<String, Void, String> {

            /**
             * Becomes true once an item with a title has passed the store step without the item
             * loop breaking. Only then does onPostExecute reload the news views and the widgets.
             */
            boolean neue = false;

            /**
             * Returns "exit" when another task holds the lock. In every other case it returns
             * "ok", even when the query or every feed failed.
             */
            @Override
            protected String doInBackground(String... params) {

                String para = "";
                // This one editor writes the lock, the count and the progress. Each commit writes
                // synchronously, so other readers see a value as soon as the task sets it.
                SharedPreferences.Editor editor = settings.edit();

                // The "Feedupdating" preference works as a lock between tasks: 1 means a refresh
                // is running, and a second task returns "exit" without touching the network.
                // Checked and set under one monitor, so two tasks cannot both see 0.
                synchronized (UpdateFeeds.class) {
                    int bereitsamUpdaten = settings.getInt("Feedupdating", 0);

                    para = params[0];

                    if (bereitsamUpdaten == 1) return "exit";

                    editor.putInt("Feedupdating", 1);
                    editor.commit();
                }

                // Update Widget Progress
                Intent intent = new Intent(context, WidgetActivity.class);
                // Tells every WidgetActivity instance to show its progress state; onPostExecute
                // sends the matching "SHOWPROGRESSNOT" action.
                intent.setAction("SHOWPROGRESS");
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetActivity.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                context.sendBroadcast(intent);


                isUpdating = true;

                Cursor cursor = null;

                // Counts consecutive items that share a timestamp. It is declared outside the feed
                // loop, so it carries over between feeds, but the first item of a feed resets it
                // because altdate starts at 0.
                Integer zaehler = 0;

                long neudate = 0;

                int progress = 0;

                // RFC 822-style pubDate pattern. Locale.US makes English day and month names parse
                // whatever the device language is.
                SimpleDateFormat dfm = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

                // If the id does not parse or the query throws, the lock is released here and the
                // cursor stays null, so the task skips straight to returning "ok".
                try { cursor = m_database_feeds.getFeeds(Integer.parseInt(para)); } catch (Exception e) {
                    editor.putInt("Feedupdating", 0);
                    editor.commit();
                }

                if (cursor != null) {

                    if (cursor.getCount() > 0) {

                        if (cursor.moveToFirst()) {

                            // Total and 1-based progress are written per feed so that other code
                            // can show e.g. "3 of 10" while the loop runs.
                            editor.putInt("feedcount", cursor.getCount());
                            editor.commit();

                            do {

                                progress++;
                                editor.putInt("feedprogress", progress);
                                editor.commit();

                                String neurss_url = "";
                                boolean replaceLocationWithLocationService = false;

                                // The sparam column is appended to rss_url. Its "LOCATION" token
                                // is replaced by the stored location text, or removed when there
                                // is none, so a suffix "&q=LOCATION" with location "Paris" becomes
                                // "&q=Paris".
                                String _sparam = cursor.getString(cursor.getColumnIndex("sparam"));

                                if (_sparam != null ) {

                                    if (_sparam.contains("LOCATION")) replaceLocationWithLocationService = true;

                                    neurss_url = cursor.getString(cursor.getColumnIndex("rss_url")) + _sparam;  // URL + Parameter

                                    if (m_database_feeds.t_location != null) {
                                        neurss_url = neurss_url.replace("LOCATION", m_database_feeds.t_location);  // Mit Location füllen
                                    } else {
                                        neurss_url = neurss_url.replace("LOCATION", ""); // Entfernen
                                    }

                                } else {

                                    neurss_url = cursor.getString(cursor.getColumnIndex("rss_url"));

                                }

                                String neurss_rssgroup = cursor.getString(cursor.getColumnIndex("rss_rssgroup"));
                                Integer neurss_id = cursor.getInt(cursor.getColumnIndex("id"));
                                Integer neurss_interngroup = cursor.getInt(cursor.getColumnIndex("interngroup"));

                                // altdate restarts at 0 for every feed, so duplicate detection
                                // only compares items within one feed.
                                long altdate = 0;
                                // Taken once per feed, so every undated item of the same feed
                                // starts from the same stamp and is then spread out by the
                                // duplicate step.
                                long timestamp = System.currentTimeMillis();
                                String tempzeit = String.valueOf(timestamp);

                                int neurss_encoding = cursor.getInt(cursor.getColumnIndex("encoding"));
                                RssReader rssreader = null;

                                // Get News
                                if ( (replaceLocationWithLocationService && m_database_feeds.t_location != null) || (!replaceLocationWithLocationService))
                                    rssreader = new RssReader( neurss_url, neurss_encoding, neurss_id, context );

                                if (rssreader != null) {

                                    try {

                                        // Any exception from fetching or from parsing a date lands
                                        // in the catch below, which drops the rest of this feed's
                                        // items but keeps the feed loop going.
                                        List<RssItem> RssItems = rssreader.getItems();

                                        if (RssItems != null && RssItems.size() > 0) {

                                            // Alle Items abarbeiten
                                            for (RssItem _rssitem : RssItems) {

                                                String title = _rssitem.getTitle();

                                                if (_rssitem.getChannelImageUrl() != null && neurss_interngroup == 0 && _rssitem.getChannelImageUrl().length() > 5) {

                                                    // RSS Anbieter Logo

                                                }

                                                // Items without a title are neither stored nor
                                                // counted for notify or neue.
                                                if (title!=null) {

                                                    boolean _date = false;
                                                    boolean _buildDate=false;

                                                    if (_rssitem.getDate()!=null) {
                                                        _date = true;
                                                    }

                                                    if (_rssitem.getBuildDate()!=null) {
                                                    }

                                                    String newdate;

                                                    // Items without a date take the feed's local
                                                    // timestamp; dated items are parsed with dfm, and
                                                    // text in another format throws ParseException.
                                                    if ((_date==false && _buildDate==false)) {

                                                        // Impossible to get the date online. Get local timestamp.
                                                        newdate = tempzeit;

                                                        neudate = Long.parseLong(newdate);

                                                    }
                                                    else if (_date==true && _buildDate==false) {
                                                        newdate = _rssitem.getDate();

                                                        Date date = dfm.parse(newdate);
                                                        neudate = date.getTime();

                                                    }
                                                    else if (_date==false && _buildDate==true) {
                                                        newdate = _rssitem.getBuildDate();

                                                        Date date = dfm.parse(newdate);
                                                        neudate = date.getTime();

                                                    }
                                                    else if (_date==true && _buildDate==true){
                                                        newdate = _rssitem.getDate();

                                                        Date date = dfm.parse(newdate);
                                                        neudate = date.getTime();

                                                    }

                                                    // Duplicate
                                                    if (neudate==altdate) {
                                                        zaehler++;
                                                        neudate-=zaehler;
                                                    } else {
                                                        zaehler=0;
                                                        altdate=neudate;
                                                    }

                                                    // The stamp is stored as decimal text of
                                                    // milliseconds since the epoch.
                                                    newdate = String.valueOf(neudate);

                                                    // Bild Url abrufen
                                                    String imgUrl = _rssitem.getImageUrl();
                                                    // A URL that starts with "ttp" gets an "h" in front,
                                                    // and one of three characters or fewer is dropped to
                                                    // null, so it is neither stored nor cached.
                                                    if (imgUrl!=null) {

                                                        if (imgUrl.length()>3) {
                                                            CharSequence sub = imgUrl.subSequence(0, 3);

                                                            if (sub.toString().equals("ttp")) imgUrl = "h" + imgUrl;
                                                        }else imgUrl=null;

                                                    }

                                                    // Defaults to true, so an item whose link does not
                                                    // start with "ht" is skipped without storing but
                                                    // does not stop the loop.
                                                    boolean raus = true;

                                                    if (_rssitem.getLink() != null && _rssitem.getLink().startsWith("ht")) {

                                                        String newlink = _rssitem.getLink();

                                                        // For Google News redirect links, only the text
                                                        // after "url=" is kept. The start > 0 check leaves
                                                        // the link unchanged when "url=" is absent.
                                                        if (newlink.startsWith("http://news.google.com/news/url?")) {

                                                            int start = newlink.indexOf("url=");

                                                            if (start > 0) newlink = newlink.substring(start+4);
                                                        }

                                                        String newLocation = null;
                                                        // The location is stored with the item only for
                                                        // feeds whose URL used the LOCATION token.
                                                        if (replaceLocationWithLocationService) newLocation = m_database_feeds.t_location;

                                                        // A false result from insertFeed ends this feed's
                                                        // item loop at once; the remaining items are
                                                        // skipped, and the next feed is still processed.
                                                        raus = m_database_rss.insertFeed(title, newlink, _rssitem.getDescription(), imgUrl, newdate, neurss_rssgroup, neurss_id, newLocation);

                                                    }

                                                    if (raus==false) break;

                                                    if (imgUrl!=null && imgUrl.length()>3 ) {

                                                        final String img = imgUrl;

                                                        // Picasso's get() loads synchronously, so each image
                                                        // is fetched on its own new thread to fill Picasso's
                                                        // cache without holding up the item loop; a failure
                                                        // only prints a stack trace.
                                                        Thread thread = new Thread() {
                                                            @Override
                                                            public void run() {

                                                                try {
                                                                    Picasso.with( context ).load( img ).get();
                                                                   }  catch (IOException e) {
                                                                        e.printStackTrace();
                                                                   }

                                                            }

                                                        };

                                                        thread.start(); // Bilder in Cache speichern

                                                    }

                                                    // Builds " id = 'a'  OR id = 'b' " style text; the
                                                    // first group starts it without "OR". Appended under
                                                    // the monitor that onPostExecute reads and clears it in.
                                                    synchronized (UpdateFeeds.class) {
                                                        if (notify.equals("")) {
                                                            notify = notify + " id = '" + neurss_rssgroup + "' ";
                                                        } else  if (!notify.contains(" id = '" + neurss_rssgroup + "' ")) {
                                                            notify = notify + " OR id = '" + neurss_rssgroup + "' ";
                                                        }
                                                    }

                                                    neue = true;

                                                }

                                            }

                                        }

                                    } catch (Exception e) {
                                        Log.e("error", e.toString());
                                        // The lock stays set while the loop goes on with the next
                                        // feed; onPostExecute clears it.
                                    }
                                }
                                // Get News

                            } while (cursor.moveToNext());

                        }

                    }

                    cursor.close();

                }

                // Reached after every feed has been tried; failures of single feeds were only
                // logged.
                return "ok";

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Runs on the UI thread after every result, including "exit". Only the task that
                // took the lock resets it to 0; an "exit" task leaves it to the running one.
                isUpdating = false;

                // Sorgt dafür dass wenn der vorgang abgebrochen wird, der Lock nicht bestehen bleibt.
                SharedPreferences.Editor editor = settings.edit();
                if (!result.equals("exit")) editor.putInt("Feedupdating", 0);
                editor.commit();

                // Besides "exit", "ok" is the only result doInBackground returns, so this branch
                // runs for every task that held the lock.
                if (result.contains("ok")) {

                    boolean isNewsLoaded = false;
                    boolean isNewsVisible = false;

                    // These are static fragment flags. If reading them throws, both stay false and
                    // the view updates below are skipped.
                    try {
                        isNewsLoaded = FragmentNewsFeed.isLoaded;
                        isNewsVisible = FragmentNewsFeed.isVisible;
                    } catch (Exception ee){}

                    if (neue) {

                        try {

                            // When the list is scrolled to the top, it is reloaded at once.
                            // Otherwise a snackbar announces new items so the reading position is
                            // not disturbed, but only when cards are already shown.
                            if (isNewsVisible) {

                                if (FragmentNewsFeed.lastPosition == 0) {
                                    TabActivity.RefreshFeeds();
                                } else {
                                    if (FragmentNewsFeed.cards.size() > 0) TabActivity.showSnackbar(context.getString(R.string.neuemeldungen));
                                }
                            }

                            // Hides the splash screen and marks that new items are available; an
                            // empty list is reloaded right away.
                            if (isNewsLoaded) {

                                if (TabActivity.SplashScreen.getVisibility() == View.VISIBLE) TabActivity.SplashScreen.setVisibility(View.GONE);
                                FragmentNewsFeed.neueVerfuegbarNeuLaden = true;

                                if (FragmentNewsFeed.cards.size() == 0) TabActivity.RefreshFeeds();
                            }

                        } catch (Exception ee) {}

                        // Update Widget
                        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                        int[] allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetActivity.class));
                        // Makes each widget's collection reload its data for listViewWidget.
                        for (int widgetId : allWidgetIds) {
                            widgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listViewWidget);
                        }
                        // Update Widget

                    }

                    // The refresh spinner is stopped even when no new items arrived.
                    if (isNewsLoaded) {
                        FragmentNewsFeed.mSwipeRefreshLayout.setRefreshing( false );
                        // A pull disables the layout while its update runs; the next pull may come now.
                        FragmentNewsFeed.mSwipeRefreshLayout.setEnabled( true );
                    }

                }

                // Sent after every result, "exit" included, to take widgets out of their progress
                // state.
                Intent intent = new Intent(context, WidgetActivity.class);
                intent.setAction("SHOWPROGRESSNOT");

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetActivity.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                context.sendBroadcast(intent);

                // Strings of 2 characters or fewer, including the empty one, skip the notification
                // check. Read and cleared under one monitor, so no task's appends get lost between.
                synchronized (UpdateFeeds.class) {
                    if (notify!=null && notify.length()>2) {
                        m_database_categories.checkIfNotify( notify );
                    }

                    notify = "";
                }

                settings.getInt("app_offline", 0);

            }

        }

        RefreshFeedsAsyncTask refreshFeedAsyncTask = new RefreshFeedsAsyncTask();
        refreshFeedAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(channelid));

    }


    /**
     * Runs on the thread pool; the activity starts are queued from the background thread.
     */
    public void makeOffline() {

        class MakeOfflineAsyncTask extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                // A null or empty cursor starts no activity; only a non-null cursor with rows is
                // closed.
                Cursor cursor = m_database_rss.getOffline();

                if (cursor!=null && cursor.getCount() > 0) {
                     if (cursor.moveToFirst()) {
                         do {

                             Intent browserIntent = new Intent( context, LoadWebSiteOffline.class );
                             // Needed because the stored context may be a service or another
                             // non-Activity context, and starting an activity from one requires
                             // FLAG_ACTIVITY_NEW_TASK.
                             browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                             // Each activity gets one stored article link under the "url" extra.
                             browserIntent.putExtra("url", cursor.getString(cursor.getColumnIndex("rss_link")));
                             context.startActivity(browserIntent);

                         } while (cursor.moveToNext());
                     }
                     cursor.close();
                }

                return "";

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        }

        MakeOfflineAsyncTask makeOfflineAsyncTask = new MakeOfflineAsyncTask();
        // The task reads no parameters, so an empty array is passed.
        makeOfflineAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
}
