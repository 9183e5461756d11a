/*
 * Preference screen for editing one category, chosen by the "catid" string extra. onCreate reads
 * the category row once and copies its name, color, active and notify values into the default
 * SharedPreferences and the preference widgets. It then attaches listeners that write each change
 * straight to the categories table with ExecSQL. Deleting goes through a yes/no AlertDialog and
 * then finishes the screen. The listeners read the database helpers, catid and the dialog from
 * static fields, and onDestroy closes the helpers and reloads the category and feed screens.
 */
package com.eltevex.newsair.newsair;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;

public class CategorySettings extends PreferenceActivity {
    static SharedPreferences sharedPreferences;
    /**
     * Re-entry guard for the color listener: a change that arrives while one is being written
     * returns false.
     */
    static boolean colorchange = false;
    /**
     * Inserted into SQL unquoted, so it must be a numeric id; Long.parseLong below throws on
     * anything else.
     */
    static String catid;
    static String _rssurl;
    Database_RSS m_database_rss;
    static Database_Feeds m_database_feeds;
    static Database_Categories m_database_categories;
    static AlertDialog alert;
    static MaterialDialog dialog;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must define the keys categoryname, categorycolor, categoryactive, categorynotify and
        // categorydelete. findPreference returns null for a missing key, and the calls below then
        // throw.
        addPreferencesFromResource(R.xml.category_settings);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.loeschen));
        alertDialogBuilder.setMessage(getString(R.string.wirklichloeschen));
        alertDialogBuilder.setPositiveButton(getString(R.string.ja),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                // m_database_categories is assigned later in onCreate, but this runs only on a
                // click, after onCreate has finished. finish then leads to the refresh in
                // onDestroy.
                m_database_categories.ExecSQL("Delete from categories where id = " + catid);
                finish();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.nein),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });
        alert = alertDialogBuilder.create();

        // permitAll turns off StrictMode's checks for this thread, so the database reads and
        // writes on the main thread below are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        m_database_categories = new Database_Categories(this);
        m_database_feeds = new Database_Feeds(this);
        m_database_rss = new Database_RSS(this);

        //Get intent from previous activity
        Intent databaseintent = getIntent();

        catid = databaseintent.getStringExtra("catid");

        // Climbs three parents from the list to the activity's root layout. This depends on
        // PreferenceActivity's view tree and throws ClassCastException if that ancestor is not a
        // LinearLayout.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();

        Toolbar bar = (Toolbar)LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        // Index 0 places the toolbar above the preference list.
        root.addView(bar, 0);

        //If back button is pressed
        bar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bar.setTitleTextColor(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // The status bar color below is applied only when this flag is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_red));
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The getString and getInt calls below read this cursor without moving it, so they rely on
        // it already standing on the category's row.
        Cursor cursor = m_database_categories.getCategoryCursor(Long.parseLong(catid));

        bar.setTitle(Html.fromHtml("<font color='#ffffff'>" + cursor.getString(cursor.getColumnIndex("categoriename")) + "</font>"));
        bar.setSubtitle(Html.fromHtml("<font color='#ffffff'>" + CategorySettings.this.getString(R.string.kategoriebearbeiten) + "</font>"));

        sharedPreferences.edit().clear();
        // Seeds the stored value with the database name, so the edit dialog opens with it.
        sharedPreferences.edit().putString("categoryname", cursor.getString(cursor.getColumnIndex("categoriename"))).commit();
        getPreferenceScreen().findPreference("categoryname").setSummary(cursor.getString(cursor.getColumnIndex("categoriename")));

        final EditTextPreference categoryname = (EditTextPreference) findPreference("categoryname");
        categoryname.setText(cursor.getString(cursor.getColumnIndex("categoriename")));
        categoryname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                sharedPreferences.edit().putString("categoryname",newValue.toString()).commit();
                preference.setSummary(newValue.toString());
                categoryname.setText(newValue.toString());

                // sqlEscapeString quotes the name and doubles inner apostrophes, e.g. Tom's
                // becomes 'Tom''s'. Returning false stops the framework from persisting newValue
                // itself, because the listener has already committed it and updated the widget.
                m_database_feeds.ExecSQL("Update categories set categoriename = " + DatabaseUtils.sqlEscapeString(newValue.toString()) + " where id = " + catid);
                return false;
            } });

        // A stored color such as "#ff3366" becomes an ARGB int for the picker.
        sharedPreferences.edit().putInt("categorycolor", Color.parseColor(cursor.getString(cursor.getColumnIndex("categoriecolor")))).commit();

        ColorPickerPreference categorycolor = (ColorPickerPreference) findPreference("categorycolor");
        categorycolor.setValue(Color.parseColor(cursor.getString(cursor.getColumnIndex("categoriecolor"))));
        final Preference category_color = findPreference("categorycolor");
        category_color.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!colorchange) {
                    colorchange = true;
                    // The picker's int is written back as hex: opaque red, -65536, gives
                    // "#ffff0000", an #AARRGGBB string that Color.parseColor reads again.
                    String neu = "#" + Integer.toHexString(Integer.parseInt(newValue.toString()));
                    m_database_feeds.ExecSQL("Update categories set categoriecolor = '" + neu + "' where id = " + catid);
                    colorchange = false;
                    // True lets the preference store the new color itself.
                    return true;
                } else {
                    return false;
                }
            }
        });

        boolean _cactive;
        // Only 1 counts as active; any other stored value shows the box unchecked.
        int _categorieactive = cursor.getInt(cursor.getColumnIndex("categorieactive"));
        if(_categorieactive == 1) {
            _cactive = true;
        } else {
            _cactive = false;
        }
        final CheckBoxPreference box = (CheckBoxPreference) findPreference("categoryactive");
        box.setChecked(_cactive);
        sharedPreferences.edit().putBoolean("categoryactive",_cactive).commit();

        box.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean b_neu;
                        int neu;
                        // newValue is a Boolean, so its text is "true" or "false".
                        if(newValue.toString().equals("true")) {
                            neu = 1;
                            b_neu = true;
                        }else {
                            neu = 0;
                            b_neu = false;
                        }

                        sharedPreferences.edit().putBoolean("categoryactive",b_neu).commit();
                        box.setChecked(b_neu);
                        // The flag is written as the quoted text '1' or '0'. Returning false
                        // leaves the checkbox state to the setChecked call above.
                        m_database_feeds.ExecSQL("Update categories set categorieactive = '" + neu +"' where id = " + catid);

                        return false;
                    }
                });

        boolean _nactive;
        int _notify = cursor.getInt(cursor.getColumnIndex("notify"));
        // This is the last value read from the cursor, so it is closed here.
        cursor.close();
        if(_notify == 1) {
            _nactive = true;
        } else {
            _nactive = false;
        }
        final CheckBoxPreference box_notify = (CheckBoxPreference) findPreference("categorynotify");
        box_notify.setChecked(_nactive);
        sharedPreferences.edit().putBoolean("notify", _nactive).commit();
        box_notify.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean b_neu;
                        int neu;
                        if(newValue.toString().equals("true")) {
                            neu = 1;
                            b_neu = true;
                        }else {
                            neu = 0;
                            b_neu = false;
                        }

                        sharedPreferences.edit().putBoolean("categorynotify", b_neu).commit();
                        box_notify.setChecked(b_neu);
                        // Same write pattern as the active flag, on the notify column.
                        m_database_feeds.ExecSQL("Update categories set notify = '" + neu + "' where id = " + catid);

                        return false;
                    }
                });

        Preference button = findPreference("categorydelete");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                //Open Alert Dialog
                alert.show();

                return true;
            }
        });

        sharedPreferences.edit().commit();

    }

    /**
     * These calls refresh the news feed categories, the category list and the feeds so edits or a
     * deletion show up after the screen closes. The screen's database helpers are closed first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        m_database_categories.close();
        m_database_feeds.close();
        m_database_rss.close();

        FragmentNewsFeed.loadCategoriesinView();

        FragmentCategories.loadCategoriesFirstStart("ok");

        TabActivity.RefreshFeeds();

    }
}
