/*
 * Stores RSS entries in the SQLite table "feedsentrys" in the "feeds" database, and runs the
 * queries the reader screens use on it. The table and its later columns are made by CheckTable,
 * not onCreate. Most methods open the database, run one statement, then close the cursor and the
 * database. getData and getOffline are the exception: they return an open cursor on its first row,
 * or null when nothing matches. deleteAfterDays reads its retention setting through the static
 * mcontext, which the constructor sets.
 */
package com.eltevex.newsair.newsair;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Database_RSS extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION = 1;   
	private static final String DATABASE_NAME = "feeds";   
	private static final String TABLE_NAME = "feedsentrys";    
	/**
	 * Static, so it holds the context of the most recently built instance; deleteAfterDays reads
	 * SharedPreferences through it.
	 */
	static Context mcontext;
	private DateFormat dateFormat = null;

	public Database_RSS (Context context)  
	{ 
		super(context, DATABASE_NAME, null, DATABASE_VERSION);  
		mcontext = context;
	}

	/**
	 * Creates nothing; the table exists only after CheckTable has run.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * SQLiteOpenHelper calls this only when DATABASE_VERSION rises above the version stored on the
	 * device.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		CheckTable();
	}

	/**
	 * Safe to call repeatedly: CREATE throws if the table exists and each ALTER throws if its
	 * column exists, and every error is swallowed. The CREATE must come first, because ALTER on a
	 * missing table fails.
	 */
	public void CheckTable()
	{
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		dateFormat.setTimeZone(cal.getTimeZone());
		String Create = "CREATE TABLE "+ TABLE_NAME +  " (id INTEGER PRIMARY KEY, rss_title TEXT, rss_link TEXT, " +
				"rss_description TEXT, rss_pictureurl TEXT, rss_date LONG, rss_read INTEGER, rss_group TEXT, rss_feedid INTEGER)";

		SQLiteDatabase db = this.getWritableDatabase();
		try
		{
			db.execSQL(Create);
		}
		catch (SQLiteException e)
		{
		}

		try
		{
			Create = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN offline INTEGER";
			db.execSQL(Create);
		}
		catch (Exception ex)
		{
		}

		try
		{
			Create = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN location TEXT";
			db.execSQL(Create);
		}
		catch (Exception ex)
		{
		}

		this.closeDB(db);

	}

	public void closeDB(SQLiteDatabase db)
	{
		if (db != null && db.isOpen())
		{
			db.close();
		}
	}

	/**
	 * Counts rows by fetching every id; an empty table gives 0.
	 */
	public int getCount()
	{
		int anzahl = 0;

		String Select = "SELECT id from " + TABLE_NAME ;
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(Select, null);   
		if (cursor.getCount() > 0)
		{
			anzahl = cursor.getCount();
		}

		cursor.close();
		this.closeDB(db);

		return anzahl;
	}

	/**
	 * Returns the rss_title of the first row with that id, or "" when no row matches.
	 */
	public String getTitle(String id)
	{
		String wert = "";
		String Select = "SELECT * FROM " + TABLE_NAME + " where id = ?"; 

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(Select, new String[] { String.valueOf(id) }); 

		if (cursor.getCount() > 0)
		{
			if (cursor.moveToFirst() == true)
			{
				wert = cursor.getString(cursor.getColumnIndex("rss_title"));
			}	
		}
		cursor.close();
		this.closeDB(db);

		return wert;
	}

	public void deleteAfterDays()
	{
		SharedPreferences settings = mcontext.getSharedPreferences("NewsAir", 0);
		int _appdelete = settings.getInt("app_delete", 3);	

		long UnixTime = System.currentTimeMillis();
		long retention = 0;

		// 0 → 1 day (86,400,000 ms), 1 → 2 days, 2 → 5 days, 3 → 14 days (1,209,600,000 ms), 4 →
		// 30 days. Any other value leaves retention at 0, so every entry dated before now is deleted.
		if (_appdelete == 0)
		{
			retention = 86400000;
		}
		else if (_appdelete == 1)
		{
			retention = 172800000;
		}
		else if (_appdelete == 2)
		{
			retention = 432000000;
		}
		else if (_appdelete == 3)
		{
			retention = 1209600000;
		}
		else if (_appdelete == 4)
		{
			// The l suffix is required, since 2,592,000,000 exceeds the int maximum of
			// 2,147,483,647.
			retention = 2592000000l;
		}

		// Example: with setting 0 and now = 1,000,000,000,000 ms, the cutoff is 999,913,600,000,
		// and rows whose rss_date is below it are deleted.
		UnixTime = UnixTime - retention;

		String Delete = "Delete from " + TABLE_NAME + " where rss_date < " + UnixTime;
		SQLiteDatabase db = this.getReadableDatabase();

		// Errors such as a missing table are swallowed, so pruning fails silently.
		try
		{
			db.execSQL(Delete);
		}
		catch (Exception ex)
		{
		}

		this.closeDB(db);
	}

	/**
	 * Pages backwards in time: it returns at most limit rows with rss_date strictly below from,
	 * newest first. Pass the last row's rss_date as from to get the next page. cat <= 0 means all
	 * categories. The returned cursor, and its database, stay open until the caller closes the
	 * cursor; null means no rows.
	 */
	@SuppressWarnings("deprecation")
	public Cursor getData(long from, int limit, int cat)
	{
		Cursor cursor = null;
		Cursor rcursor = null;
		SQLiteDatabase db;
		String Select;
		String category = "";

		if (cat > 0)
		{
			category = " AND feedsurls.rss_rssgroup = " + cat + " ";
		}

		// feedsurls.* has its own id column, so the entry id is also exposed under the alias
		// feedid. GROUP BY rss_title keeps one row per title. The WHERE test on categorieactive
		// drops entries whose feed has no category row.
		Select = "SELECT " + TABLE_NAME + ".*," +
				" " + TABLE_NAME + "." + "id as feedid," +
				" feedsurls.*," +
				" categories.categoriename," +
				" categories.categoriecolor," +
				" categories.categorieicon," +
				" categories.id as catid" + 
				" FROM " + TABLE_NAME +
				" INNER JOIN feedsurls" + 
				" ON " + TABLE_NAME + "." + "rss_feedid = feedsurls.id" +
				" LEFT JOIN categories" + 
				" ON categories.id = feedsurls.rss_rssgroup" +
				" WHERE categories.categorieactive=1 " + category + 
				" " + 
				" AND feedsurls.rss_active = 1" +
				" AND "	+ TABLE_NAME + ".rss_link IS NOT NULL" +
				" AND "	+ TABLE_NAME + ".rss_date < " + from + 
				"  " +
				" GROUP BY " + TABLE_NAME + "." + "rss_title" +
				" ORDER BY " + TABLE_NAME + "." + "rss_date DESC" +
				" LIMIT " + limit;

		db = this.getReadableDatabase();
		cursor = db.rawQuery(Select, null);   
		if (cursor.getCount() > 0)
		{
			if (cursor.moveToFirst() == true)
			{
				rcursor = cursor;
			}
		}
		else if (cursor.getCount() == 0)
		{
			cursor.close();
		}
		return rcursor;
	}

	/**
	 * Counts unread rows (rss_read=0) whose rss_group text equals id.
	 */
	public int getCategorieCount(int id)
	{
		String Select = "SELECT * from " + TABLE_NAME + " where rss_group='" + id
				+ "' and rss_read=0";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(Select, null);   
		int anz = cursor.getCount();
		cursor.close();
		this.closeDB(db);
		return anz;
	}

	public void setFeedReaded(int id)
	{
		String Select = "Update " + TABLE_NAME + " set rss_read=1 where id = " + id;
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL(Select);
		this.closeDB(db);
	}

	/**
	 * Returns entries whose offline column is still NULL, with the same cursor contract as
	 * getData.
	 */
	public Cursor getOffline()
	{
		Cursor cursor = null;
		Cursor rcursor = null;
		SQLiteDatabase db;
		String Select = "SELECT * from " + TABLE_NAME +" where offline IS NULL";
		db = this.getReadableDatabase();
		cursor = db.rawQuery(Select, null);   
		if (cursor.getCount() > 0)
		{
			if (cursor.moveToFirst() == true)
			{
				rcursor = cursor;
			}
		}
		else if (cursor.getCount() == 0)
		{
			cursor.close();
		}
		return rcursor;
	}

	/**
	 * Deduplicates by rss_link. It returns true only when no row had that link and the insert was
	 * issued; the insert's own result is not checked. feedid must be non-null, because toString is
	 * called on it.
	 */
	public boolean insertFeed(String title, String link, String description,
			String pictureurl, String date, String group, Integer feedid,
			String location)
	{
		boolean exit = false;
		SQLiteDatabase db = this.getWritableDatabase();
		String Select = "Select id from " + TABLE_NAME + " WHERE rss_link = ?";
		Cursor cursor = db.rawQuery(Select, new String[] { String.valueOf(link) });

		if (cursor.getCount() == 0)
		{
			ContentValues values = new ContentValues();
			values.put("rss_title", title);
			values.put("rss_link", link);
			values.put("rss_description", description);
			values.put("rss_pictureurl", pictureurl);
			values.put("rss_date", date);
			values.put("rss_read", 0);
			values.put("rss_group", group);
			values.put("rss_feedid", feedid.toString());
			values.put("location", location);

			db.insert(TABLE_NAME, null, values);
			exit = true;
		}
		cursor.close();
		this.closeDB(db);
		return exit;
	}

	/**
	 * Parses an RFC 822 style date in Locale.US into epoch milliseconds; a ParseException yields
	 * 0.
	 */
	private long getParsedDate(String encodedDate) 
	{

		long l = 0l;

		try 
		{
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			java.util.Date date = sdf.parse(encodedDate);
			l = date.getTime();
		}
		catch (ParseException e)
		{

		}
		return l;

	}

}
