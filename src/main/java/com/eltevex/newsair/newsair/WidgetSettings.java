/*
 * Configuration screen for one home-screen widget. It reads the widget's stored look from a
 * SharedPreferences file named WidgetData plus the widget id, and fills the preference controls
 * from that file and from the category database. It writes the edited values back when a toolbar
 * menu item is tapped. onCreate must run first, because it sets the static fields (preference
 * controls, databases, widget id) that the listeners, saveToPreferences and savewidget read. The
 * listeners update the static indices _catauswahl and _styleauswahl, which saveToPreferences turns
 * into stored values; savewidget then broadcasts an update for this widget id and returns
 * RESULT_OK.
 */
package com.eltevex.newsair.newsair;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevex.newsair.newsair.util.IabHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi") @SuppressWarnings("deprecation")
public class WidgetSettings extends PreferenceActivity implements Toolbar.OnMenuItemClickListener {

    //Datenspeicher
    static SharedPreferences sharedPreferences;
    static boolean colorchange = false;
    static Database_Categories m_database_categories;
    static Database_Feeds m_database_feeds;
    static AlertDialog alert;
    Database_RSS m_database_rss;
    /**
     * Widget id as a string; it is the suffix of the per-widget preferences file name, so a
     * different id reads and writes a different file.
     */
    static String mAppWidgetId;
    static String catid;
    /**
     * Same id as an int, used in the update broadcast and the result intent; stays 0 when no id
     * arrives.
     */
    int thisWidgetId = 0;
    /**
     * Decides in onMenuItemClick whether saving is allowed; set at the end of onCreate.
     */
    boolean cansave = false;
    static String _rssurl;
    /**
     * Index into listPreference's entries of the selected category, or -1 when the stored category
     * id is not among them.
     */
    static int _catauswahl;
    /**
     * Index of the selected style in listStyles; unlike the category, this index itself is what
     * gets stored.
     */
    static int _styleauswahl;

    //Context
    static Context mcontext;

    //Preferences
    static ColorPickerPreference widget_foreground;
    static ColorPickerPreference widget_foreground_d;
    static ColorPickerPreference widget_background;
    static CheckBoxPreference _boxcaticons;
    static CheckBoxPreference _boxtitlebar;
    static ListPreference listPreference;
    static ListPreference listStyles;
    static SeekBarPreference _seekBarPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        addPreferencesFromResource(R.xml.widget_settings);
        mcontext = this;
        // Marks the result as cancelled up front, so leaving without saving counts as a cancelled
        // configuration; savewidget replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        // allows network access on the UI thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        m_database_categories = new Database_Categories(this);
        m_database_feeds = new Database_Feeds(this);
        m_database_rss = new Database_RSS(this);

        catid = getIntent().getStringExtra("catid");

        // Walks three parents up from the preference list to the activity's LinearLayout, so the
        // toolbar can be inserted above the list; this depends on the PreferenceActivity's view
        // nesting.
        LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.setTitleTextColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_red));
        }
        bar.inflateMenu(R.menu.widgetmenu);
        bar.setOnMenuItemClickListener(this);
        // An explicit widgetid string extra takes priority; without it, or if it is not a number,
        // the id comes from the standard app widget extra, defaulting to 0.
        try {
            String testid = getIntent().getStringExtra("widgetid");
            if (testid != null) {
                mAppWidgetId = testid;
                thisWidgetId = Integer.parseInt(testid);
            } else {
                Bundle extras = getIntent().getExtras();
                thisWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                mAppWidgetId = String.valueOf(thisWidgetId);
            }
        } catch (Exception e) {
            Bundle extras = getIntent().getExtras();
            thisWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            mAppWidgetId = String.valueOf(thisWidgetId);
        }

        bar.setTitle(Html.fromHtml("<font color='#ffffff'>"+getString(R.string.widget)+"</font>"));
        bar.setSubtitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.einstellungen_bearbeiten) + "</font>"));


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Per-widget file, e.g. WidgetData12 for widget id 12; each getInt below falls back to its
        // default when the key is missing, as for a widget being set up for the first time.
        SharedPreferences myPrefs = getSharedPreferences("WidgetData"+mAppWidgetId, MODE_PRIVATE);

        int vordergrund = myPrefs.getInt("foreground", Color.parseColor("#000000"));
        widget_foreground = (ColorPickerPreference) findPreference("widget_foreground");
        widget_foreground.setValue(vordergrund);

        int vordergrund_d = myPrefs.getInt("foreground_d", Color.parseColor("#727272"));
        widget_foreground_d = (ColorPickerPreference) findPreference("widget_foreground_d");
        widget_foreground_d.setValue(vordergrund_d);

        int hintergrund = myPrefs.getInt("background", Color.parseColor("#FFFFFF"));
        widget_background = (ColorPickerPreference) findPreference("widget_background");
        widget_background.setValue(hintergrund);

        int kategorie = myPrefs.getInt("category", 0);
        listPreference = (ListPreference) findPreference("widget_categorie");

        setListPreferenceData(listPreference);
        // The entries stay unset only when setListPreferenceData failed and already called finish;
        // this check then shows a hint and cancels.
        if(listPreference.getEntries() == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.startensiezuerstnewsair), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
        _catauswahl = kategorie;
        listPreference.setValue(String.valueOf(kategorie));
        // The stored value is a category id, not an index: the default 0 matches the first entry,
        // All categories, giving index 0, while an id no longer in the database gives -1 and an
        // empty summary.
        _catauswahl = listPreference.findIndexOfValue(String.valueOf(kategorie));
        listPreference.setSummary(_catauswahl >= 0 ? listPreference.getEntries()[_catauswahl] : null);
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                _catauswahl = listPreference.findIndexOfValue(newValue.toString());
                preference.setSummary(_catauswahl >= 0 ? listPreference.getEntries()[_catauswahl] : null);
                listPreference.setValue(String.valueOf(listPreference.getEntryValues()[_catauswahl]));
                // Returning false tells the framework not to apply newValue itself; the listener
                // has already applied it with setValue and tracked the index in _catauswahl.
                return false;
            }
        });

        // Style is stored as an index into the entry arrays, default 1, and the entry value is
        // looked up from that index.
        int style = myPrefs.getInt("style", 1);
        listStyles = (ListPreference) findPreference("widget_style");
        _styleauswahl = style;
        listStyles.setValue(String.valueOf(listStyles.getEntryValues()[_styleauswahl]));
        listStyles.setSummary(_styleauswahl >= 0 ? listStyles.getEntries()[_styleauswahl] : null);
        // Styles 2 and 3 use fixed colours and lock the three colour pickers; any other style
        // re-enables them and keeps the stored colours. The change listener repeats this branch so
        // the pickers follow a new selection at once.
        if(_styleauswahl == 2) {
            widget_foreground.setEnabled(false);
            widget_foreground_d.setEnabled(false);
            widget_background.setEnabled(false);
            widget_foreground.setValue(Color.parseColor("#212121"));
            widget_foreground_d.setValue(Color.parseColor("#9E9E9E"));
            widget_background.setValue(Color.parseColor("#FFFFFF"));
        } else if(_styleauswahl == 3) {
            widget_foreground.setEnabled(false);
            widget_foreground_d.setEnabled(false);
            widget_background.setEnabled(false);
            widget_foreground.setValue(Color.parseColor("#FFFFFF"));
            widget_foreground_d.setValue(Color.parseColor("#FFFFFF"));
            widget_background.setValue(Color.parseColor("#36474E"));
        } else {
            widget_foreground.setEnabled(true);
            widget_foreground_d.setEnabled(true);
            widget_background.setEnabled(true);
        }
        listStyles.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                _styleauswahl = listStyles.findIndexOfValue(newValue.toString());
                preference.setSummary(_styleauswahl >= 0 ? listStyles.getEntries()[_styleauswahl] : null);
                listStyles.setValue(String.valueOf(listStyles.getEntryValues()[_styleauswahl]));
                if(_styleauswahl == 2) {
                    widget_foreground.setEnabled(false);
                    widget_foreground_d.setEnabled(false);
                    widget_background.setEnabled(false);
                    widget_foreground.setValue(Color.parseColor("#212121"));
                    widget_foreground_d.setValue(Color.parseColor("#9E9E9E"));
                    widget_background.setValue(Color.parseColor("#FFFFFF"));
                } else if(_styleauswahl == 3) {
                    widget_foreground.setEnabled(false);
                    widget_foreground_d.setEnabled(false);
                    widget_background.setEnabled(false);
                    widget_foreground.setValue(Color.parseColor("#FFFFFF"));
                    widget_foreground_d.setValue(Color.parseColor("#FFFFFF"));
                    widget_background.setValue(Color.parseColor("#36474E"));
                } else {
                    widget_foreground.setEnabled(true);
                    widget_foreground_d.setEnabled(true);
                    widget_background.setEnabled(true);
                }
                return false;
            }
        });

        // Transparency percent, 0 by default, shown in the summary as e.g. 40 %.
        int transparenz = myPrefs.getInt("transparenz", 0);
        _seekBarPref = (SeekBarPreference) findPreference("widget_transparenz");
        _seekBarPref.setProgress(transparenz);
        _seekBarPref.setSummary(String.valueOf(transparenz)+" %");
        _seekBarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Applied by hand because the listener returns false, as with the list listeners.
                _seekBarPref.setProgress(Integer.parseInt(newValue.toString()));
                _seekBarPref.setSummary(newValue.toString()+" %");
                return false;
            }
        });


        boolean titlebarbool = false;
        _boxtitlebar = (CheckBoxPreference) findPreference("widget_titlebar");
        // Flags are stored as int 1 or 0 rather than boolean; a missing key defaults to 1, so the
        // box starts checked.
        int _titlebar = myPrefs.getInt("titlebar", 1);
        if(_titlebar == 1) {
            titlebarbool = true;
        } else {
            titlebarbool = false;
        }
        _boxtitlebar.setChecked(titlebarbool);

        boolean caticonsbool = false;
        _boxcaticons = (CheckBoxPreference) findPreference("widget_caticons");
        int _showcaticons = myPrefs.getInt("caticons", 1);
        if(_showcaticons == 1) {
            caticonsbool = true;
        } else {
            caticonsbool = false;
        }
        _boxcaticons.setChecked(caticonsbool);


        SharedPreferences settings = mcontext.getSharedPreferences("NewsAir", 0);

        // Flag iv is read from the app-wide NewsAir preferences, not from the per-widget file.
        cansave = settings.getBoolean("iv", false);

        ComponentName cn = new ComponentName(mcontext, WidgetActivity.class);
        int[] appWidgetsIds = AppWidgetManager.getInstance(this).getAppWidgetIds(cn);
        // Without that flag, saving is still allowed while at most one widget of this provider
        // exists; with two or more, the menu item only shows a message.
        if (cansave == false && appWidgetsIds.length <= 1) {
            cansave = true;
        }

    }

    static String base64EncodedPublicKey = "";
    static IabHelper mHelper;

    /**
     * Closes the three database helpers opened in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        m_database_categories.close();
        m_database_feeds.close();
        m_database_rss.close();
    }
    static MaterialDialog dialog;
    /**
     * Builds the category list with a fixed first entry, All categories with value 0, followed by
     * one entry per database row, the name as label and the id as value, so an empty table still
     * yields one entry. Any exception while reading finishes the activity and leaves the entries
     * unset.
     */
    public void setListPreferenceData(ListPreference lp) {
        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();

        try {
            Cursor cursor = m_database_categories.getCategories();
            entries.add(getString(R.string.allekategorien));
            entryValues.add("0");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    entries.add(cursor.getString(cursor.getColumnIndex("categoriename")));
                    entryValues.add(cursor.getString(cursor.getColumnIndex("id")));
                }
                while (cursor.moveToNext());
                cursor.close();
            }
            CharSequence[] entryCharSeq = entries.toArray(new CharSequence[entries.size()]);
            CharSequence[] entryValsChar = entryValues.toArray(new CharSequence[entryValues.size()]);
            lp.setEntries(entryCharSeq);
            lp.setDefaultValue("1");
            lp.setEntryValues(entryValsChar);
        } catch(Exception e) {
            finish();
        }
    }


    /**
     * Writes every control's current state into the widget's own preferences file in one commit;
     * it reads the static controls, so onCreate must have run.
     */
    public void saveToPreferences() {
        SharedPreferences myPrefs = getSharedPreferences("WidgetData"+mAppWidgetId, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();


        // Category is saved as the selected entry value parsed to an int, the category id, while
        // style is saved as an index. A stored category deleted since (index -1) is saved as "0",
        // all categories.
        String aus = _catauswahl >= 0 ? listPreference.getEntryValues()[_catauswahl].toString() : "0";

        prefsEditor.putInt("foreground", widget_foreground.getValue());
        prefsEditor.putInt("foreground_d", widget_foreground_d.getValue());
        prefsEditor.putInt("background", widget_background.getValue());
        prefsEditor.putInt("category", Integer.parseInt(aus));
        prefsEditor.putInt("style", _styleauswahl);
        String tra = "";
        prefsEditor.putInt("transparenz", _seekBarPref.getProgress());
        // Turns the percent into a two-character string in steps of five, where a higher percent
        // gives a smaller string: 1..5 gives F2, and so on up to 96..100, which gives 00; 0 or any
        // value outside 1..100 gives FF. For example, 50 falls in 46..50 and stores 80. The raw
        // percent is stored as well so the seek bar can be restored.
        int pro = _seekBarPref.getProgress();
        if(pro >= 96 && pro <= 100) {
            tra = "00";
        } else if(pro >= 91 && pro <= 95) {
            tra = "0D";
        } else if(pro >= 86 && pro <= 90) {
            tra = "1A";
        } else if(pro >= 81 && pro <= 85) {
            tra = "26";
        } else if(pro >= 76 && pro <= 80) {
            tra = "33";
        } else if(pro >= 71 && pro <= 75) {
            tra = "40";
        } else if(pro >= 66 && pro <= 70) {
            tra = "4D";
        } else if(pro >= 61 && pro <= 65) {
            tra = "59";
        } else if(pro >= 56 && pro <= 60) {
            tra = "66";
        } else if(pro >= 51 && pro <= 55) {
            tra = "73";
        } else if(pro >= 46 && pro <= 50) {
            tra = "80";
        } else if(pro >= 41 && pro <= 45) {
            tra = "8C";
        } else if(pro >= 36 && pro <= 40) {
            tra = "99";
        } else if(pro >= 31 && pro <= 35) {
            tra = "A6";
        } else if(pro >= 26 && pro <= 30) {
            tra = "B3";
        } else if(pro >= 21 && pro <= 25) {
            tra = "BF";
        } else if(pro >= 16 && pro <= 20) {
            tra = "CC";
        } else if(pro >= 11 && pro <= 15) {
            tra = "D9";
        } else if(pro >= 6 && pro <= 10) {
            tra = "E6";
        } else if(pro >= 1 && pro <= 5) {
            tra = "F2";
        } else {
            tra = "FF";
        }

        prefsEditor.putString("transparenzhex", tra);

        if(_boxtitlebar.isChecked() == true) {
            prefsEditor.putInt("titlebar", 1);
        } else {
            prefsEditor.putInt("titlebar", 0);
        }

        if(_boxcaticons.isChecked() == true) {
            prefsEditor.putInt("caticons", 1);
        } else {
            prefsEditor.putInt("caticons", 0);
        }
        prefsEditor.commit();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any menu item saves when allowed, and the screen closes either way; when saving is not
        // allowed the result stays RESULT_CANCELED.
        if (cansave == true) {
            savewidget();
        } else {
            Toast.makeText(mcontext, getString(R.string.keinweitereswidget), Toast.LENGTH_SHORT).show();
        }
        finish();
        return true;
    }

    /**
     * Saves first so the widget finds the new values when it handles the broadcast, which names
     * only this widget id; then returns that id with RESULT_OK, as the widget host expects from a
     * configuration screen.
     */
    public void savewidget() {
        saveToPreferences();
        Intent updateWidget = new Intent(mcontext, WidgetActivity.class);
        updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = {thisWidgetId};
        updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        sendBroadcast(updateWidget);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, thisWidgetId);
        setResult(RESULT_OK, resultValue);
    }
}
