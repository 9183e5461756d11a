/*
 * Builds a home-screen list widget and handles taps on it. Each widget's RemoteViews are built
 * from that widget's own preferences plus a shared feed-refresh flag, and the list is bound to
 * WidgetService. Button taps come back as broadcasts to this same receiver. onReceive dispatches
 * on the action string: the standard update action rebuilds every widget and reloads list data,
 * "SHOWPROGRESS" rebuilds without reloading, the settings action opens WidgetSettings, and
 * "REFRESHBUTTON" hands off to UpdateFeeds. Both onUpdate variants take their layout from
 * updateWidgetListView and set the same click targets.
 */
package com.eltevex.newsair.newsair;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetActivity extends AppWidgetProvider {

    /**
     * The widget id is appended to this action, and onReceive strips the constant off again to
     * recover the id.
     */
    private static final String ACTION_SETTINGS_CLICK = "com.beolin.newsair.newsair.action.SETTINGS_CLICK";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_WIDGETID = "widgetid";

    private PendingIntent getPendingSelfIntent(Context context, String action, int widgetID) {
        Intent intent = new Intent(context, getClass());
        // The widget id is appended to the action so each widget gets its own PendingIntent
        intent.setAction(action+String.valueOf(widgetID));
        intent.putExtra("widgetid", String.valueOf(widgetID));
        // Request code and flags are both 0, so uniqueness comes only from the action.
        // PendingIntent matching compares actions, so each widget and button pair gets its own
        // intent, while a repeated pair reuses the existing one.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews rv = updateWidgetListView(context, appWidgetId);

            // Any fill-in intent a list row sets is merged into this template before
            // DetailActivity is launched.
            Intent clickIntent = new Intent(context, DetailActivity.class);
            PendingIntent clickPI = PendingIntent
                    .getActivity(context, 0,
                            clickIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
             rv.setPendingIntentTemplate(R.id.listViewWidget, clickPI);

            //############# Einstellungen Button ###########################
            rv.setOnClickPendingIntent(R.id.image_settings, getPendingSelfIntent(context, ACTION_SETTINGS_CLICK, appWidgetIds[i]));
            rv.setOnClickPendingIntent(R.id.text_settings, getPendingSelfIntent(context, ACTION_SETTINGS_CLICK, appWidgetIds[i]));
            rv.setOnClickPendingIntent(R.id.image_settingsDot, getPendingSelfIntent(context, ACTION_SETTINGS_CLICK, appWidgetIds[i]));

            //------ Refresh Feeds Button ----
            rv.setOnClickPendingIntent(R.id.image_refresh, getPendingSelfIntent(context, "REFRESHBUTTON", appWidgetIds[i]));

            // Request the widget update
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);

            // Tell the AppWidgetManager to reload the list data of the current app widget
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.listViewWidget);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    //### onUpdate used while feeds are refreshing, without reloading the list data
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean dummyVar) {
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews rv = updateWidgetListView(context, appWidgetId);

            Intent clickIntent = new Intent(context, DetailActivity.class);
            PendingIntent clickPI = PendingIntent
                    .getActivity(context, 0,
                            clickIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.listViewWidget, clickPI);

            //############# Einstellungen Button ###########################
            rv.setOnClickPendingIntent(R.id.image_settings, getPendingSelfIntent(context, ACTION_SETTINGS_CLICK, appWidgetIds[i]));
            rv.setOnClickPendingIntent(R.id.text_settings, getPendingSelfIntent(context, ACTION_SETTINGS_CLICK, appWidgetIds[i]));
            rv.setOnClickPendingIntent(R.id.image_settingsDot, getPendingSelfIntent(context, ACTION_SETTINGS_CLICK, appWidgetIds[i]));

            // Request the widget update
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }



    /**
     * Two sets of preferences are read: the shared "NewsAir" preferences for the refresh flag, and
     * "WidgetData" plus the id for this widget's settings. When a value is absent, the defaults
     * are a titlebar shown, category 0 (all news), style 1, black text and a white background.
     */
    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {

        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.widget);
        Database_Categories m_database_categories = new Database_Categories(context);

        SharedPreferences settings = context.getSharedPreferences("NewsAir", Context.MODE_PRIVATE);
        int updating = settings.getInt("Feedupdating", 0);


        SharedPreferences myPrefs = context.getSharedPreferences("WidgetData"+appWidgetId, Context.MODE_PRIVATE);
        int titlebar = myPrefs.getInt("titlebar", 1);
        int category = myPrefs.getInt("category", 0);
        int style = myPrefs.getInt("style", 1);
        int forecolor = myPrefs.getInt("foreground", Color.parseColor("#000000"));
        int backcolor = myPrefs.getInt("background", Color.parseColor("#FFFFFF"));
        // substring(2, 8) expects an eight-digit hex string, meaning the alpha byte is at least
        // 0x10. For example, white 0xFFFFFFFF gives "ffffffff", and its RGB part "ffffff" is
        // combined with transparenzhex "80" to give "#80ffffff".
        String newbackcolor = Integer.toHexString(backcolor);
        // This is a two-digit alpha hex string. It defaults to "FF", which is fully opaque.
        String transparenzhex = myPrefs.getString("transparenzhex", "FF");
        String catname;


        mView.setInt(R.id.widgetcompleteLayout, "setBackgroundColor", Color.parseColor("#" + transparenzhex + "" + newbackcolor.substring(2, 8)));

        // Style 0 or 1 uses the colored titlebar. Any higher style uses widget_titlebarG instead.
        if (style < 2)
        {

            // Only this style swaps the refresh icon for a spinner. Any non-zero "Feedupdating"
            // value counts as refreshing.
            if (updating == 0)
            {
                mView.setViewVisibility(R.id.progressBar3, View.GONE);
                mView.setViewVisibility(R.id.image_refresh, View.VISIBLE);

            } else {
                mView.setViewVisibility(R.id.progressBar3, View.VISIBLE);
                mView.setViewVisibility(R.id.image_refresh, View.GONE);
            }


            mView.setViewVisibility(R.id.widget_titlebarG, View.GONE);
            //Wenn Style 1 gewählt

            if (titlebar == 0) {
                mView.setViewVisibility(R.id.widget_titlebar, View.GONE);
                mView.setViewVisibility(R.id.widget_titlebarSmall, View.VISIBLE);
                mView.setTextColor(R.id.text_settings, forecolor);
            } else {
                mView.setViewVisibility(R.id.widget_titlebar, View.VISIBLE);
                mView.setViewVisibility(R.id.widget_titlebarSmall, View.GONE);
                // The titlebar keeps the user's transparency but always uses this fixed RGB.
                mView.setInt(R.id.widget_titlebar, "setBackgroundColor", Color.parseColor("#"+transparenzhex+"2A80B9"));
            }

            if (category == 0) {
                //alle Kategorien
                mView.setTextViewText(R.id.widget_titlebar_text, context.getString(R.string.allenachrichten));

            } else {
                //Nur eine Kategorie
                try {
                    // If the lookup fails with any exception, the title falls back to the all-news
                    // label.
                    catname = m_database_categories.getCategory(String.valueOf(category));
                    mView.setTextViewText(R.id.widget_titlebar_text, catname);
                } catch (Exception e) {
                    mView.setTextViewText(R.id.widget_titlebar_text, context.getString(R.string.allenachrichten));
                }
            }

        }else{

            // Style 3 gets white text and a white dots icon. Style 2 and any other value get dark
            // text.
            if (style == 3){
                mView.setTextColor(R.id.widget_titlebar_textG, Color.parseColor("#FFFFFF"));
                mView.setImageViewResource(R.id.image_settingsDot, R.drawable.ic_dots_vertical_white);
            }else {
                mView.setTextColor(R.id.widget_titlebar_textG, Color.parseColor("#212121"));
                mView.setImageViewResource(R.id.image_settingsDot, R.drawable.ic_dots_vertical);
            }

            mView.setViewVisibility(R.id.widget_titlebar, View.GONE);
            if (titlebar == 0) {
                mView.setViewVisibility(R.id.widget_titlebarG, View.GONE);
                mView.setViewVisibility(R.id.widget_titlebarSmall, View.VISIBLE);
                mView.setTextColor(R.id.text_settings, forecolor);
            } else {
                mView.setViewVisibility(R.id.widget_titlebarG, View.VISIBLE);
                mView.setViewVisibility(R.id.widget_titlebarSmall, View.GONE);
            }

            if (category == 0) {
                //alle Kategorien
                mView.setTextViewText(R.id.widget_titlebar_textG, context.getString(R.string.allenachrichten));

            } else {
                //Nur eine Kategorie
                try {
                    catname = m_database_categories.getCategory(String.valueOf(category));
                    mView.setTextViewText(R.id.widget_titlebar_textG, catname);
                } catch (Exception e) {
                    mView.setTextViewText(R.id.widget_titlebar_textG, context.getString(R.string.allenachrichten));
                }
            }

        }

        // The database is only needed for the category-name lookups above, so it is closed before
        // the adapter is set up.
        m_database_categories.close();
        // ListView
        Intent svcIntent = new Intent(context, WidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent matching ignores extras, so the intent's own URI is set as its data to make each
        // widget's intent distinct. Without it, the system could reuse one list factory for every
        // widget.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        mView.setRemoteAdapter(appWidgetId, R.id.listViewWidget, svcIntent);

        // The empty view is shown while the adapter reports no rows.
        mView.setEmptyView(R.id.listViewWidget, R.id.empty_view);


        return mView;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // This rebuilds every widget of this provider, not only the ids carried in the intent.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetActivity.class.getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

            onUpdate(context, appWidgetManager, appWidgetIds);

        } else
            if(intent.getAction().contains(ACTION_SETTINGS_CLICK)){
            // For example, the settings action with "7" appended yields "7". The id is passed on
            // as a String extra.
            String widgetid = intent.getAction().replace(ACTION_SETTINGS_CLICK, "");

            Intent intentn = new Intent(context, WidgetSettings.class);
                intentn.putExtra("widgetid", widgetid);
                // NEW_TASK is required because the activity is started from a receiver context
                // rather than an activity.
                intentn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentn);
            }else
            if(intent.getAction().contains("SHOWPROGRESS")){
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetActivity.class.getName());
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

                // This redraws all widgets through the boolean overload, so the spinner state
                // changes without reloading list rows.
                onUpdate(context, appWidgetManager, appWidgetIds, true);

            } else
                if(intent.getAction().contains("REFRESHBUTTON")){
                    // The refresh is delegated to UpdateFeeds with argument 0. This branch redraws
                    // nothing itself.
                    new UpdateFeeds(context).RefreshFeeds(0);
                 }
    }

}
