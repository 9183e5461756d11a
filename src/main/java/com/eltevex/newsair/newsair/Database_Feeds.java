/*
 * Keeps the feedsurls table of feed sources in the shared "feeds" database, seeds it from string
 * resources and records the device's last known place. CheckTable creates and migrates the table,
 * rewrites one stored logo URL, starts location tracking when allowed and schedules seeding when
 * the table is empty. Seeding looks up each category's id by name in the categories table, so
 * categories must be seeded first or the feeds get group 0. Location callbacks write coordinates,
 * locality and country into static fields. Query methods return a cursor on the first row, or
 * null.
 */
package com.eltevex.newsair.newsair;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;

import io.nlopez.smartlocation.OnActivityUpdatedListener;
import io.nlopez.smartlocation.OnGeofencingTransitionListener;
import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.geofencing.utils.TransitionGeofence;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class Database_Feeds extends SQLiteOpenHelper implements OnLocationUpdatedListener, OnActivityUpdatedListener, OnGeofencingTransitionListener {
    /**
     * Overwritten by each constructor and shared by every instance, like the location fields
     * below.
     */
    static Context mcontext;
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "feeds";
    private static final String TABLE_NAME = "feedsurls";
    private Resources res;
    private boolean isCapturingLocation = false;
    /**
     * Boxed and static, so they stay null until the first location update and are shared by all
     * instances.
     */
    static Double lon;
    static Double lat;
    static String t_location;
    static String t_country;
    static String detAct;



    public Database_Feeds(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mcontext = context;

    }

    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Each ALTER has its own try, so an existing encoding column does not stop sparam from being
     * added.
     */
    public void CheckTable() {
        String Create = "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY, rss_url TEXT, rss_rsstitle TEXT, rss_picurl TEXT, rss_language TEXT, rss_active INTEGER, rss_rssgroup INTEGER, locked INTEGER, interngroup INTEGER)";
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(Create);
        } catch (SQLiteException e) {

        }
        try
        {
            String Alter = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN encoding INTEGER";
            db.execSQL(Alter);
        }
        catch (Exception e){}
    try
    {
        String Alter = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN sparam TEXT";
        db.execSQL(Alter);
    }
    catch (Exception e){}

    // Replaces one fixed picture URL with another in every matching row. It runs on every call and
    // changes nothing once no row holds the old value.
    db.execSQL("Update " + TABLE_NAME + " Set rss_picurl='http://logos.example/img/anbieterlogos/ntv.jpg' where rss_picurl='http://upload.wikimedia.org/wikipedia/de/2/22/N-tv_2011_logo.png'");

        // Location tracking starts before seeding is checked.
        startLocation();
        insertStandardRss();
        closeDB(db);
    }


    public void closeDB(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }


    /**
     * The row count is checked now, but inserting runs one second later through a Handler bound to
     * the calling thread's Looper, so this must be called on a thread that has one.
     */
    public void insertStandardRss() {
        SQLiteDatabase db = this.getReadableDatabase();

        String Select = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(Select, null);
        int gc = cursor.getCount();

        if (gc == 0) {

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                @Override

                public void run() {

                    // The language code is only logged by the seeding method.
                    insertStandardRss_New(Locale.getDefault().getLanguage());

                }

            }, 1000);



        }
        cursor.close();

        closeDB(db);


    }

    /**
     * The URL is bound as a parameter. String.valueOf turns a null URL into the text "null".
     */
    public void changeIcon(long id, String imageUrl)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Update "+ TABLE_NAME + " Set rss_picurl = ? where id = "+id, new Object[] {String.valueOf(imageUrl)});
        db.close();

    }

    /**
     * Returns the static int value of the named field, or -1 when the field is missing. -1 then
     * makes the caller's getString throw, and the caller catches that and skips the category.
     */
    public static int getResId(String resName, Class<?> c) {
        int i=-1;
        try {
            Field idField = c.getDeclaredField(resName);
             i = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return i;
    }

    /**
     * Returns the id of the first category whose name matches exactly, or 0 when none does.
     */
    public int getKategorieID(String statement) {
        int affectedRows = 0;
        String Select = "SELECT * from categories " + "where categoriename = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(Select, new String[] {String.valueOf(statement)});



        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                affectedRows = cursor.getInt(cursor.getColumnIndex("id"));
            }
        }



        cursor.close();

        closeDB(db);

        return affectedRows;


    }



    /**
     * Runs only when MainActivity.locationallow is true, and registers this object for location
     * and activity-recognition updates.
     */
    private void startLocation() {

        if (MainActivity.locationallow ==true) {

            isCapturingLocation = true;

            SmartLocation smartLocation = new SmartLocation.Builder(mcontext).logging(true).build();

            smartLocation.location().start(this);
            smartLocation.activityRecognition().start(this);

        }


    }

    /**
     * Also stops geofencing, which startLocation never starts.
     */
    private void stopLocation() {
        if (MainActivity.locationallow ==true) {
            isCapturingLocation = false;
            SmartLocation.with(mcontext).location().stop();
            SmartLocation.with(mcontext).activityRecognition().stop();
            SmartLocation.with(mcontext).geofencing().stop();
        }
    }




    /**
     * Counts feeds in one category. The quoted id is compared against an INTEGER column, and
     * SQLite converts it to a number for the match. Returns 0 when none match.
     */
    public int getKategorieCount(long id) {

        int anz = 0;



        String Select = "SELECT id from feedsurls where rss_rssgroup = '"+id+"'";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(Select, null);


        if (cursor.getCount() > 0) {

                anz = cursor.getCount();

        }



        cursor.close();

        closeDB(db);

        return anz;
    }




    /**
     * For "cat_sport" the feeds come from "anbieter_sport", "logo_sport" and "urls_sport", and
     * each is split on "|". "A|B|C" gives three feeds, matched by position across the three lists.
     * If the logo or URL list is shorter than the provider list, the index error is caught and the
     * rest of that category is skipped, while feeds already added stay.
     */
    public void insertStandardRss_New(String language) {
        Log.v("newsair","language "+language);
        // Every cat_ string is a category; anbieter_, logo_ and urls_ strings hold its "|"-separated feeds
        res=  mcontext.getResources();
        String res_url,res_anbieter,res_logo,res_logoString,res_urlString,res_anbieterString,Kategoriename;
        int res_anbieterid,res_logoid,res_urlid,katid;
        R.string stringResources = new R.string();
        Field[] fields = R.string.class.getDeclaredFields();
        for ( int i=0, max = fields.length; i<max; i++ ){

            try {

                if (fields[i].getName().contains("cat_")) {

                    int data = fields[i].getInt(stringResources);





                res_anbieter = fields[i].getName().replace("cat_", "anbieter_");


                res_anbieterid = getResId(res_anbieter, R.string.class);
                res_anbieterString = this.res.getString(res_anbieterid);
                res_logo = fields[i].getName().replace("cat_","logo_");
                res_logoid = getResId(res_logo, R.string.class);
                res_logoString = this.res.getString(res_logoid);

                res_url = fields[i].getName().replace("cat_","urls_");
                res_urlid = getResId(res_url, R.string.class);
                res_urlString = this.res.getString(res_urlid);

                    Kategoriename=this.res.getString(data);
                    katid=getKategorieID(Kategoriename);



                String[] separatedAnbieter = res_anbieterString.split("\\|");
                String[] separatedLogos = res_logoString.split("\\|");
                String[] separatedUrls = res_urlString.split("\\|");



                for ( int ii=0, maxx = separatedAnbieter.length; ii<maxx; ii++ ){


                    // Feeds are added with an empty language and unlocked. With ignore false,
                    // entries with an empty URL are skipped.
                    addtoFeeds(separatedUrls[ii],separatedAnbieter[ii],separatedLogos[ii],"",katid,0,false);

                }

                // Removes any row left with a null or empty URL, including rows added earlier
                // through addtoFeeds with ignore set.
                ExecSQL("Delete from feedsurls where rss_url IS NULL OR rss_url=''");




                }

            } catch (Exception e) {

            }


        }
        // Refreshes once after all categories have been processed.
        UpdateFeeds mUpdateFeeds = new UpdateFeeds(mcontext);
        mUpdateFeeds.RefreshFeeds(0);


    }





    /**
     * Skips the insert and returns 0 when the URL is null or empty, unless ignore is true.
     * Otherwise returns insert's row id, or -1 on failure. Every new row is active and has
     * interngroup 1.
     */
    public long addtoFeeds(String rss_url, String rss_title, String pictureurl, String language, int group, int gesperrt,boolean ignore)
    {
        long id = 0;



        boolean anlegen = true;
        if (rss_url==null)
        {
            anlegen=false;
        }
        if (rss_url!=null) {
            if (rss_url.length() == 0) {
                anlegen = false;
            }
        }

        if (ignore ==true)
        {
            anlegen=true;
        }


        if (anlegen == true) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            // A URL ending in "?lang=de&q=LOCATION" is stored as "?lang=de" with sparam
            // "&q=LOCATION". A URL that contains LOCATION without "&q=" is stored unchanged, but
            // sparam is still set.
            if (rss_url.contains("LOCATION")) {
                rss_url = rss_url.replace("&q=LOCATION","");
                values.put("sparam", "&q=LOCATION");
            }


            values.put("rss_url", rss_url);
            values.put("rss_rsstitle", rss_title);
            values.put("rss_picurl", pictureurl);
            values.put("rss_language", language);
            values.put("rss_rssgroup", group);
            values.put("rss_active", 1);
            values.put("interngroup", 1);
            values.put("locked",gesperrt);

            id = db.insert(TABLE_NAME, null, values);

            closeDB(db);
        }
        return id;

    }


    public Cursor getOrderedFeeds() {

        Cursor rcursor = null;
        // Sorts by interngroup first, then by title, then by category.
        String Select = "SELECT * FROM " + TABLE_NAME + " order by interngroup, rss_rsstitle, rss_rssgroup";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(Select, null);


        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                rcursor = cursor;
            }
        } else if (cursor.getCount() == 0) {
            cursor.close();

        }


        return rcursor;
    }



    /**
     * A channel id below 1 returns every active, unlocked feed. Otherwise it returns only that
     * feed, and only if it is active and unlocked.
     */
    public Cursor getFeeds(int _channelid) {


        Cursor rcursor = null;
        String Select;

        if (_channelid<1) {
            Select = "SELECT * FROM " + TABLE_NAME + " WHERE rss_active=1 and locked=0 " + " order by id";
        }
        else {
            Select = "SELECT * FROM " + TABLE_NAME + " WHERE rss_active=1 and id = " +  _channelid + " and locked=0 " + " order by id";
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(Select, null);


        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                rcursor = cursor;
            }
        } else if (cursor.getCount() == 0) {
            cursor.close();
        }


        return rcursor;
    }


    /**
     * Changes only this feed; the categories table's setActive also updates every feed in a group.
     */
    public void setActive(int active, int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("Update " + TABLE_NAME + "  set rss_active = '" + active + "'" + "where id = " + id);
        closeDB(db);

    }

    public void setEncoding(int encoding, int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("Update " + TABLE_NAME + "  set encoding = '" + encoding + "'" + "where id = " + id);
        closeDB(db);

    }


    /**
     * Unlike getFeeds, this ignores the active and locked flags. The id text is placed into the
     * SQL as given.
     */
    public Cursor getChannel(String channelid) {


        Cursor rcursor = null;
        String Select;


            Select = "SELECT * FROM " + TABLE_NAME + " where id = " +  channelid;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(Select, null);


            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    rcursor = cursor;
                }
            } else if (cursor.getCount() == 0) {
                cursor.close();
            }



        return rcursor;
    }




    public void ExecSQL(String sql) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(sql);
        closeDB(db);

    }

    /**
     * Required by the listener interface; activity updates are ignored.
     */
    @Override
    public void onActivityUpdated(DetectedActivity detectedActivity) {

    }

    /**
     * Stores the coordinates first, then the locality and country of the first geocoded address.
     * Any exception during the lookup leaves the earlier locality and country unchanged.
     */
    @Override
    public void onLocationUpdated(Location location) {


        if (MainActivity.locationallow ==true) {

            if (location != null) {

                // These are static, so the value written through this instance is seen by every
                // instance.
                this.lat = location.getLatitude();
                this.lon = location.getLongitude();


                Geocoder geocoder = new Geocoder(mcontext, Locale.getDefault());
                try {
                    List<Address> listAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (null != listAddresses & listAddresses.size() > 0) {
                        Address address = listAddresses.get(0);
                        t_location = address.getLocality();
                        t_country = address.getCountryName();
                        Log.i("onlocup", t_location);
                    }
                } catch (Exception e) {
                }
            }

        }

    }



    /**
     * Required by the listener interface; geofence transitions are ignored.
     */
    @Override
    public void onGeofenceTransition(TransitionGeofence transitionGeofence) {

    }

}
