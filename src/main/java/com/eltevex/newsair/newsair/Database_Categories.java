/*
 * Keeps a "categories" table in the shared "feeds" SQLite database and turns a category's newest
 * entry into a system notification. CheckTable creates the table if needed, adds the notify column
 * and seeds the table from resources when it is empty. Later calls read and update rows, and each
 * opens and closes its own handle. checkIfNotify finds a notifying category's newest linked entry
 * in feedsentrys and hands it to notifyMe, which loads the picture with Picasso and then calls
 * showNotify with or without a bitmap.
 */
package com.eltevex.newsair.newsair;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class Database_Categories extends SQLiteOpenHelper {
    /**
     * Static, so the context from the most recent constructor call is shared by every instance and
     * used by the seeding and notification methods.
     */
    static Context mcontext;
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "feeds";
    private static final String TABLE_NAME = "categories";
    private Resources res;



    public Database_Categories(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mcontext = context;
    }


    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Steps run in order: create, add column, seed. Both the CREATE failing on an existing table
     * and the ALTER failing on an existing column are swallowed, so calling this on every start is
     * harmless.
     */
    public void CheckTable() {
        String Create = "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY, categoriename TEXT, categoriecolor TEXT, categorieactive INTEGER, categorieicon TEXT)";
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(Create);
        } catch (SQLiteException e) {

        }
         try
        {
            String Alter = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN notify INTEGER";
            db.execSQL(Alter);
        }
        catch (Exception e){}
        // Seeding runs on every call, but it only inserts when the table has no rows.
        insertStandardCategories();
        closeDB(db);
    }

    /**
     * A null handle or one that is already closed is skipped. This matters because the helper
     * hands out one shared database object, so a nested method may already have closed it.
     */
    public void closeDB(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }


    /**
     * Any existing row, even a single one, stops seeding, so defaults are never merged into a
     * table that already has data.
     */
    public void insertStandardCategories() {


       SQLiteDatabase db = this.getReadableDatabase();


        String Select = "SELECT * FROM " + TABLE_NAME;



        Cursor cursor = db.rawQuery(Select, null);
        int gc = cursor.getCount();

        if (gc == 0) {

            insertStandardCategories_New();

        }
        cursor.close();

        closeDB(db);



    }



    /**
     * Scans the generated string fields by name; "contains" matches "cat_" anywhere in the name.
     * For "cat_sport" the color is looked up as "catcolor_sport" and the icon is stored as the
     * name "cat_img_sport". An exception on one field only skips that field.
     */
    public void insertStandardCategories_New() {
        res=  mcontext.getResources();
        int data,datac;
        R.string stringResources = new R.string();
        R.color colorResources = new R.color();
        Field[] fields = R.string.class.getDeclaredFields();
        Field[] fieldsC = R.color.class.getDeclaredFields();
        // Every cat_ string is a category; its color is the matching catcolor_ resource
        for ( int i=0, max = fields.length; i<max; i++ ){

            try {

                if (fields[i].getName().contains("cat_")) {

                    // The fields are static, so getInt ignores the instance passed in and returns
                    // the resource id.
                    data= fields[i].getInt(stringResources);
                    String Kategoriename = this.res.getString(data);

                    String res_farbe = fields[i].getName().replace("cat_","catcolor_");
                   String res_icon = fields[i].getName().replace("cat_","cat_img_").toLowerCase();

                    for ( int ii=0, maxx = fieldsC.length; ii<maxx; ii++ ){


                        try {

                            // Any color field whose name contains the derived name triggers an
                            // insert, so one category is added once per such match.
                            if (fieldsC[ii].getName().contains(res_farbe)) {
                                datac = fieldsC[ii].getInt(colorResources);
                                String KategorieFarbe = this.res.getString(datac);

                                addtoCategorie(Kategoriename,KategorieFarbe,res_icon);


                            }

                        } catch (Exception e) {

                        }





                    }





                }

            } catch (Exception e) {

            }


        }


    }


    /**
     * Every new row starts active (1), and the notify column is left unset. Returns the new row id
     * from insert, or -1 if the insert fails.
     */
    public long addtoCategorie(String _title,String _color,String _iconName)
    {
        long id = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("categoriename", _title);
        values.put("categoriecolor", _color);
        values.put("categorieactive",1);
        values.put("categorieicon", _iconName);


       id = db.insert(TABLE_NAME, null, values);

        closeDB(db);

        return id;

    }

    /**
     * Also sets rss_active on every feed whose rss_rssgroup equals this category id, so toggling a
     * category toggles all its feeds.
     */
    public void setActive(int active, int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("Update " + TABLE_NAME + " set categorieactive = '" + active + "' where id = " + id);
        db.execSQL("Update feedsurls set rss_active = '" + active + "' where rss_rssgroup = " + id);
        closeDB(db);

    }


    /**
     * Returns "" when no row has this id.
     */
    public String getCategoriefromChannel(int channelid) {
    // Kategoriename holen anhand der Channelid
        String wert="";
        String Select = "SELECT * FROM " + TABLE_NAME + " where id = " + channelid;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(Select, null);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                wert = cursor.getString(cursor.getColumnIndex("categoriename"));
            }
        }
        cursor.close();
        closeDB(db);

        return wert;
    }


    /**
     * Returns a cursor already on its first row, or null when the table is empty. The caller must
     * close a returned cursor, and the database is left open for it to read from.
     */
    public Cursor getCategories() {

        Cursor rcursor = null;

        String Select = "SELECT * FROM " + TABLE_NAME + " order by categoriename";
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
     * Same lookup as getCategoriefromChannel, but the id text is placed into the SQL as given.
     */
    public String getCategory(String catid) {

        String wert="";
        String Select = "SELECT * FROM " + TABLE_NAME + " where id = " + catid;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(Select, null);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                wert = cursor.getString(cursor.getColumnIndex("categoriename"));
            }
        }



        cursor.close();

        closeDB(db);

        return wert;
    }

    /**
     * Returns a cursor on the single matching row, or null (with the cursor closed) when the id
     * does not exist.
     */
    public Cursor getCategoryCursor(long id) {

        Cursor rcursor = null;

        String Select = "SELECT * FROM " + TABLE_NAME + " where id = "+id;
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
     * notify is a raw SQL condition placed in parentheses before "and notify = 1". Only the first
     * matching category in query order is used, and only its newest entry (by rss_date) that has a
     * link.
     */
    public void checkIfNotify (String notify) {
        SQLiteDatabase db = this.getReadableDatabase();
        String Select = "Select id, categoriename from " + TABLE_NAME +" where ("+notify + ") and notify = 1 ";
        Cursor cursor = db.rawQuery(Select, null);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                String Select2 = "Select * from " + "feedsentrys where rss_group = '" + cursor.getInt(cursor.getColumnIndex("id"))+ "' and rss_link IS NOT NULL order by rss_date DESC LIMIT 1" ;
                Cursor cursorn = db.rawQuery(Select2, null);
                if (cursorn.getCount() > 0) {
                    if (cursorn.moveToFirst()) {
                        // A failure while building or showing the notification is swallowed, so
                        // the cursors are still closed below.
                        try {
                            notifyMe
                                    (cursorn.getInt(cursorn.getColumnIndex("id")),
                                    cursor.getString(cursor.getColumnIndex("categoriename")),
                                    cursorn.getString(cursorn.getColumnIndex("rss_pictureurl")),
                                    cursorn.getString(cursorn.getColumnIndex("rss_title")),
                                    cursorn.getString(cursorn.getColumnIndex("rss_link")));
                        } catch (Exception e)
                        {
                        }



                    }
                }
                cursorn.close();

            }
        }

        cursor.close();
        closeDB(db);
    }

    /**
     * Per instance and incremented after each notify, so notifications from one instance get
     * distinct ids; a new instance starts again at 1.
     */
    int NOTIFICATION_ID=1;

    /** Picasso keeps a Target only weakly, so each pending one is held here until Picasso calls it. */
    static final Set<Target> pendingTargets = new HashSet<>();


    /**
     * A null picture URL, or one of two characters or fewer, shows the notification at once
     * without an image. Otherwise showNotify runs later from Picasso's callback, with the bitmap,
     * or with null if loading fails.
     */
    public void notifyMe (final int id, final String categoryname, String pictureurl, final String rsstitle, final String rsslink) {

        final String title=mcontext.getString(R.string.app_name) + " - " + categoryname;

        if (pictureurl != null) {

            if (pictureurl.length() > 2) {

                try {

                    Picasso.with(mcontext).load(pictureurl).into(new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            // Added before loading starts and removed in both result callbacks, so
                            // the target stays reachable until Picasso delivers a result.
                            pendingTargets.add(this);
                        }
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            pendingTargets.remove(this);
                            showNotify(null,title,rsstitle,rsslink,id);
                        }
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            pendingTargets.remove(this);
                            showNotify(bitmap,title,rsstitle,rsslink,id);
                        }
                    });





                } catch (Exception e) {

                }



            } else {
                showNotify(null,title,rsstitle,rsslink,id);
            }

        } else {
            showNotify(null,title,rsstitle,rsslink,id);
        }





    }

    /**
     * Builds a notification that opens DetailActivity with the entry's link, title and id (the id
     * passed as text). A large icon and big-picture style are used only when image is non-null.
     */
    public void  showNotify(Bitmap image,String title,String rsstitle, String rsslink, int id)
    {

        // Intent für Notification
        Intent intent_b = new Intent(mcontext, DetailActivity.class);
        intent_b.putExtra("url",rsslink);
        intent_b.putExtra("title",rsstitle);
        intent_b.putExtra("id",String.valueOf(id));

        // NEW_TASK is needed because mcontext is not necessarily an Activity.
        intent_b.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent_b .setAction(Intent.ACTION_MAIN);
        intent_b .addCategory(Intent.CATEGORY_LAUNCHER);
        // The entry id is the request code, so each entry's notification keeps its own
        // PendingIntent; FLAG_UPDATE_CURRENT rewrites only that entry's extras.
        // FLAG_ONE_SHOT allows a single use.
        PendingIntent contentIntent_b = PendingIntent.getActivity(mcontext, id,intent_b,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager =  (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mcontext).setSmallIcon(R.drawable.app_icon_1)
                        .setLargeIcon(image)
                        .setContentTitle(title)
                        .setCategory(Notification.CATEGORY_RECOMMENDATION)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setColor(mcontext.getResources().getColor(R.color.statusbar_red))
                        .setTicker(rsstitle)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setAutoCancel(true)
                        .setContentText(rsstitle);
        if (image != null) {
            NotificationCompat.BigPictureStyle bigPicStyle = new
                    NotificationCompat.BigPictureStyle();
            bigPicStyle.bigPicture(image);
            bigPicStyle.setBigContentTitle(title);
            bigPicStyle.setSummaryText(rsstitle);
            mBuilder.setStyle(bigPicStyle);
        }
        mBuilder.setContentIntent(contentIntent_b);
        Notification note = mBuilder.build();
        // The assignment replaces every flag that build() set, leaving only FLAG_AUTO_CANCEL.
        note.flags = Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(NOTIFICATION_ID++,note);



    }


    /**
     * Runs any statement as given, then closes the handle directly.
     */
    public void ExecSQL(String sql) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(sql);
        db.close();
    }


}
