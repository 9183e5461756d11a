/*
 * Supplies the rows of a home-screen widget's list. The constructor reads the widget id and fills
 * listItemList through onDataSetChanged. That method queries Database_RSS with the current time
 * and the widget's "category" preference and turns each row into a ListItem. getCount, getItemId
 * and getViewAt all read that shared list. On every call, getViewAt reads the preferences file
 * "WidgetData" plus the widget id to pick the layout, colors and icons, fills in the text and a
 * click intent, and for styles 1 to 3 downloads the row's image synchronously.
 */
package com.eltevex.newsair.newsair;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

    /**
     * The only row source: onDataSetChanged replaces its contents, and positions passed in by the
     * host index into it.
     */
    private ArrayList<ListItem> listItemList = new ArrayList<ListItem>();
    private Context context = null;
    private int appWidgetId;
    private Database_Feeds m_database_feeds;
    private Database_RSS m_database_rss;
    private SharedPreferences myPrefs;

    public ListProvider(Context context, Intent intent) {
        this.context = context;
        // When the extra is missing, the id is INVALID_APPWIDGET_ID (0), so the preferences file
        // used is "WidgetData0".
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Fills the list during construction, so getCount already reflects the data.
        onDataSetChanged();
    }

    private void populateListItem() {

    }

    @Override
    public int getCount() {
        return listItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // The entry's id is used, so an id keeps to its article when a reload shifts the rows.
        return listItemList.get(position).id;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    /**
     * Looks up a static field of the generated R class by name and reads its int value; for a
     * static field the argument to getInt is ignored. An unknown name throws NoSuchFieldException
     * and returns -1, which the rows treat as "no icon".
     */
    public static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Preferences are read for every row, so a style or color change appears on the next
        // rebind without reloading the data.
        myPrefs = context.getSharedPreferences("WidgetData" + appWidgetId, Context.MODE_PRIVATE);
        // Defaults when unset: black headings, #727272 for the secondary text.
        int forecolor = myPrefs.getInt("foreground", Color.parseColor("#000000"));
        int forecolor_d = myPrefs.getInt("foreground_d", Color.parseColor("#727272"));
        // Alpha 00 makes the row background fully transparent.
        int backcolor = Color.parseColor("#00FFFFFF");
        // Category icons are on by default; only 0 turns them off.
        int showcaticons = myPrefs.getInt("caticons", 1);
        int style = myPrefs.getInt("style", 1);
        final RemoteViews remoteView;
        // Styles 2 and 3 use the list_row_google layout, whose view ids end in G; other styles use
        // list_row.
        if (style==2||style==3) remoteView = new RemoteViews(context.getPackageName(), R.layout.list_row_google);
        else remoteView = new RemoteViews(context.getPackageName(), R.layout.list_row);
        final ListItem listItem = listItemList.get(position);
        boolean imageShown = false;
        // Collection rows cannot carry their own pending intents. A tap merges these extras into
        // the collection's pending intent template.
        final Intent fillInIntent = new Intent();
        fillInIntent.putExtra("title", listItem.heading);
        fillInIntent.putExtra("url", listItem.feedlink);
        fillInIntent.putExtra("widgetid", appWidgetId);
        fillInIntent.putExtra("id", String.valueOf(listItem.id));

        // Fills both the heading/content pair and the Without pair. The image branches below then
        // choose which pair is visible.
        if (style<2) {
            remoteView.setTextColor(R.id.heading, forecolor);
            remoteView.setTextColor(R.id.content, forecolor_d);
            remoteView.setTextColor(R.id.headingWithout, forecolor);
            remoteView.setTextColor(R.id.contentWithout, forecolor_d);
            remoteView.setInt(R.id.widgetLayout, "setBackgroundColor", backcolor);
            remoteView.setTextViewText(R.id.heading, listItem.heading);
            remoteView.setTextViewText(R.id.content, listItem.content);
            remoteView.setTextViewText(R.id.headingWithout, listItem.heading);
            remoteView.setTextViewText(R.id.contentWithout, listItem.content);
            remoteView.setOnClickFillInIntent(R.id.heading, fillInIntent);
            remoteView.setOnClickFillInIntent(R.id.headingWithout,fillInIntent);
        }
        else {
            remoteView.setTextColor(R.id.headingG, forecolor);
            remoteView.setTextColor(R.id.contentG, forecolor_d);
            remoteView.setInt(R.id.widgetLayoutG, "setBackgroundColor", backcolor);
            remoteView.setTextViewText(R.id.headingG, listItem.heading);
            remoteView.setTextViewText(R.id.contentG, listItem.content);
            remoteView.setOnClickFillInIntent(R.id.headingG, fillInIntent);
        }


        // Picasso's get() blocks until the image arrives. The host calls getViewAt off the main
        // thread, where blocking is allowed.
        if (style == 1) {
            try {
                if (listItem.feedurl != null) {
                    Bitmap b = Picasso.with(context)
                            .load(listItem.feedurl)
                            .get();
                    remoteView.setImageViewBitmap(R.id.imageView, b);
                    remoteView.setViewVisibility(R.id.imageView, View.VISIBLE);
                    imageShown = true;
                } else {
                    remoteView.setViewVisibility(R.id.imageView, View.GONE);
                    remoteView.setViewVisibility(R.id.heading, View.GONE);
                    remoteView.setViewVisibility(R.id.content, View.GONE);
                    remoteView.setViewVisibility(R.id.headingWithout, View.VISIBLE);
                    remoteView.setViewVisibility(R.id.contentWithout, View.VISIBLE);
                }
            } catch (Exception e) {
                remoteView.setViewVisibility(R.id.imageView, View.GONE);
                remoteView.setViewVisibility(R.id.heading, View.GONE);
                remoteView.setViewVisibility(R.id.content, View.GONE);
                remoteView.setViewVisibility(R.id.headingWithout, View.VISIBLE);
                remoteView.setViewVisibility(R.id.contentWithout, View.VISIBLE);
            }
            try {
                // The category icon shows only when the image loaded, the icon name resolved and
                // caticons is not 0. INVISIBLE keeps the icon's space in the layout.
                if (listItem.caticon != -1&&showcaticons!=0) {
                    if (imageShown) {
                        remoteView.setViewVisibility(R.id.imageView_cat, View.VISIBLE);
                        remoteView.setImageViewResource(R.id.imageView_cat, listItem.caticon);
                    } else remoteView.setViewVisibility(R.id.imageView_cat, View.INVISIBLE);
                } else remoteView.setViewVisibility(R.id.imageView_cat, View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (style == 0) {
            remoteView.setViewVisibility(R.id.imageView_cat, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.imageView, View.GONE);
            remoteView.setViewVisibility(R.id.heading, View.GONE);
            remoteView.setViewVisibility(R.id.content, View.GONE);
            remoteView.setViewVisibility(R.id.headingWithout, View.VISIBLE);
            remoteView.setViewVisibility(R.id.contentWithout, View.VISIBLE);
        }
        else if (style==2||style==3)
        {
            try {
                // The Google layout has a single text pair, so without an image only the image
                // view is hidden.
                if (listItem.feedurl != null) {
                    Bitmap b = Picasso.with(context)
                            .load(listItem.feedurl)
                            .get();
                    remoteView.setImageViewBitmap(R.id.imageViewG, b);
                    remoteView.setViewVisibility(R.id.imageViewG, View.VISIBLE);
                    imageShown = true;
                } else remoteView.setViewVisibility(R.id.imageViewG, View.GONE);
            } catch (Exception e) {
                remoteView.setViewVisibility(R.id.imageViewG, View.GONE);
            }
            try {
                // Uses the same rule as style 1: the icon is visible only with a loaded image, a
                // resolved id and icons enabled.
                if (listItem.caticon != -1&&showcaticons!=0) {
                    if (imageShown) {
                        remoteView.setViewVisibility(R.id.imageView_catG, View.VISIBLE);
                        remoteView.setImageViewResource(R.id.imageView_catG, listItem.caticon);
                    } else remoteView.setViewVisibility(R.id.imageView_catG, View.INVISIBLE);
                } else remoteView.setViewVisibility(R.id.imageView_catG, View.INVISIBLE);
            } catch (Exception ex){}
        }
        return remoteView;
    }

    @Override
    public int getViewTypeCount() {
        // One view type for each of the two row layouts.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are stable because getItemId returns the database feed id rather than the position.
        return true;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }


    @Override
    public void onDataSetChanged() {
        // Both databases are opened on every reload and closed at the end of it.
        m_database_feeds = new Database_Feeds(context);
        m_database_rss = new Database_RSS(context);

        myPrefs = context.getSharedPreferences("WidgetData" + appWidgetId, Context.MODE_PRIVATE);
        // Defaults to 0 when the widget has no saved category; the value is passed to getData
        // unchanged.
        int categoryid = myPrefs.getInt("category", 0);

        Cursor cursor = null;
        // The current time in milliseconds and 100 are passed as they are to getData.
        long unixTime = System.currentTimeMillis();

        // Clearing before the query means a failed query leaves the widget empty rather than
        // showing stale rows.
        listItemList.clear();
        try {
            // If getData throws, cursor stays null and the loop is skipped.
            cursor = m_database_rss.getData(unixTime, 100, categoryid);
        } catch (Exception e) {
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String _feedimage ="";
                    // A failure while reading one row drops only that row. For example, a null
                    // rss_title makes trim() throw, the row is skipped, and the loop moves on.
                    try {
                        String _title = "";
                        if (_title !=null) _title = cursor.getString(cursor.getColumnIndex("rss_title")).trim();
                        _feedimage = cursor.getString(cursor.getColumnIndex("rss_pictureurl"));
                        String _channelname = cursor.getString(cursor.getColumnIndex("rss_rsstitle"));
                        String _feedlink = cursor.getString(cursor.getColumnIndex("rss_link"));
                        long   _zeit = cursor.getLong(cursor.getColumnIndex("rss_date"));
                        String _categorieicon = cursor.getString(cursor.getColumnIndex("categorieicon"));
                        long   _id = cursor.getLong(cursor.getColumnIndex("feedid"));

                        // Formats the date in the device locale as weekday, numeric date and time.
                        String _zeittext = DateUtils.formatDateTime(context, _zeit, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
                        ListItem listItem = new ListItem();
                        listItem.heading = _title;
                        // Second line of the row: the formatted time, " - ", then the channel
                        // name.
                        listItem.content = _zeittext + " - " + _channelname;
                        listItem.feedurl = _feedimage;
                        listItem.feedlink = _feedlink;
                        listItem.id = _id;
                        int _caticon = -1;
                        // A null or empty icon name keeps -1, and getViewAt then hides the
                        // category icon.
                        if (_categorieicon != null && _categorieicon.length()>0) _caticon = getResId(_categorieicon, R.drawable.class);
                        listItem.caticon = _caticon;


                        listItemList.add(listItem);
                    } catch (Exception ex){}

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
            // Runs whether or not the query succeeded.
            m_database_feeds.close();
            m_database_rss.close();
    }

    private Bitmap getRoundedBitmap(Bitmap b){
        Bitmap output = Bitmap.createBitmap(b.getWidth(),b.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        Canvas c = new Canvas(output);
        c.drawCircle(b.getWidth()/2, b.getHeight()/2, b.getWidth()/2, paint);
        return output;
    }

    private static void adjustViewHeight(int resID, int pixels, Activity activity) {

        // get the current layout params

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity
                .findViewById(resID).getLayoutParams();



        lp.bottomMargin = pixels;
        // now apply the params to the layout
        activity.findViewById(resID).invalidate();
        activity.findViewById(resID).requestLayout();
    }

}
