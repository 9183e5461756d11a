/*
 * Settings screen that loads list and checkbox values from the "NewsAir" shared preferences into a
 * preference hierarchy and writes them back when a toolbar menu item is clicked, then restarts the
 * background service and, if feed or category visibility changed, the whole app. It also backs up
 * the first app database to the Drive app folder and restores it through a GoogleApiClient, whose
 * connection state sets the titles and enabled state of the Google, backup and restore
 * preferences. A backup copies the database to the external cache and uploads it on a worker
 * thread in createFile. getlastBackup then finds the newest Drive file whose title contains
 * db_newsair and stores its DriveId in the static datei. A restore reads datei in getFileIs,
 * replaces the database file and restarts the process, so it needs a connection and a found or
 * freshly created backup first.
 */
package com.eltevex.newsair.newsair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Implements the toolbar menu listener, which triggers saving, and both GoogleApiClient callback
 * interfaces, so this activity receives connection success and failure directly.
 */
public class AppSettings extends PreferenceActivity implements Toolbar.OnMenuItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set to the newest instance in onCreate and used as the Context for toasts and the external
     * cache directory, including from listeners and worker threads.
     */
    static Activity mactivity;
    ListPreference listAppDelete,listUpdateTyp,listUpdateInterval;
    Database_RSS m_database_rss;
    CheckBoxPreference openinBrowser,showcategories,showfeeds,offline;
    Preference button_backup,button_restore,button_google;
    /**
     * The fields ending in alt keep the checkbox values read at start-up, and saveToPreferences
     * compares against them to decide whether the app must restart.
     */
    boolean _showcategories,_showfeeds,_showcategoriesalt,_showfeedsalt;
    /**
     * The two interval and type ints and _appdelete hold positions in the list preferences' entry
     * arrays, not the stored values. Loading uses the stored number directly as a position, while
     * saving stores the parsed entry value. The round trip therefore holds when each entry value
     * equals its position.
     */
    int _offline,_openinBrowser,_updateinterval;
    int _updatetyp;
    int _appdelete;
    static AlertDialog alert;
    static boolean colorchange=false;
    static Database_Categories m_database_categories;
    static Database_Feeds m_database_feeds;
    static String catid;
    static String _rssurl;
    static MaterialDialog dialog;
    static SharedPreferences sharedPreferences;
    static IabHelper mHelper;
    private static final int REQUEST_CODE_RESOLUTION = 3;
    private GoogleApiClient mGoogleApiClient;
    private static final int REQUEST_CODE_CREATOR = 2;
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    /**
     * datei is the DriveId that the restore button passes to getFileIs. In this class only
     * createFile and getlastBackup assign it, so it stays null until a backup is created or found.
     */
    static DriveFile mfile;
    static DriveId datei;
    static File toPath;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_settings);
        mactivity =this;

        // Permits disk and network work on the main thread, where the backup listener copies the
        // database and reads the copy into memory.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The database helpers are created with this activity as context; the two static ones are
        // replaced each time a new instance is created.
        m_database_categories = new Database_Categories(this);
        m_database_feeds = new Database_Feeds(this);
        m_database_rss = new Database_RSS(this);

        // Indeterminate progress dialog, because progress(true, 0) shows a spinner without a
        // maximum.
        dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.connecting))
                .content(getString(R.string.bittewarten))
                .progress(true, 0).build();

        // Climbs three parents up from the preference list to reach the LinearLayout that holds
        // it, so the toolbar can be inserted above the list at index 0. This relies on the
        // PreferenceActivity view nesting, and the cast fails if that ancestor is not a
        // LinearLayout.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        final Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bar.setTitleTextColor(Color.WHITE);
        // Status bar colouring needs the window flag and setStatusBarColor, which exist only from
        // Lollipop on.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.statusbar_red));
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        bar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.app_name) + "</font>"));
        bar.setSubtitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.einstellungen_bearbeiten) + "</font>"));
        // Any item of this menu calls onMenuItemClick, which saves the settings and then finishes
        // or restarts.
        bar.inflateMenu(R.menu.widgetmenu);
        bar.setOnMenuItemClickListener(this);

        SharedPreferences myPrefs = getSharedPreferences("NewsAir", 0);
        // Stored values above 10 are reset to position 1, so a stored 15 shows the second entry.
        // Negative values are not clamped here.
        _updateinterval = myPrefs.getInt("app_updateinterval",1);
        if(_updateinterval>10){
            _updateinterval = 1;
        }
        listUpdateInterval = (ListPreference) findPreference("app_updateinterval");
        // Selects the entry value at the stored position and shows that entry's label as the
        // summary.
        listUpdateInterval.setValue(String.valueOf(listUpdateInterval.getEntryValues()[_updateinterval]));
        listUpdateInterval.setSummary(_updateinterval >= 0 ? listUpdateInterval.getEntries()[_updateinterval] : null);
        listUpdateInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false keeps the framework from storing newValue itself. The listener
                // instead records the position for saveToPreferences and sets the value and
                // summary by hand. findIndexOfValue gives -1 for an unknown value, and the ternary
                // then yields a null summary.
                _updateinterval = listUpdateInterval.findIndexOfValue(newValue.toString());
                preference.setSummary(_updateinterval >= 0 ?
                        listUpdateInterval.getEntries()[_updateinterval] : null);
                listUpdateInterval.setValue(String.valueOf(listUpdateInterval.getEntryValues()[_updateinterval]));
                return false;
            }

        });

        // Same pattern as the interval list, with default position 1 and no upper clamp.
        _updatetyp = myPrefs.getInt("app_update",1);
        listUpdateTyp = (ListPreference) findPreference("app_update");
        listUpdateTyp.setValue(String.valueOf(listUpdateTyp.getEntryValues()[_updatetyp]));
        listUpdateTyp.setSummary(_updatetyp >= 0 ? listUpdateTyp.getEntries()[_updatetyp] : null);
        listUpdateTyp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                _updatetyp = listUpdateTyp.findIndexOfValue(newValue.toString());
                preference.setSummary(_updatetyp >= 0 ?
                        listUpdateTyp.getEntries()[_updatetyp] : null);
                listUpdateTyp.setValue(String.valueOf(listUpdateTyp.getEntryValues()[_updatetyp]));
                return false;
            }
        });

        // Delete option, default position 3; otherwise it works the same way as the two lists
        // above.
        _appdelete = myPrefs.getInt("app_delete",3);
        listAppDelete = (ListPreference) findPreference("app_delete");
        listAppDelete.setValue(String.valueOf(listAppDelete.getEntryValues()[_appdelete]));
        listAppDelete.setSummary(_appdelete >= 0 ? listAppDelete.getEntries()[_appdelete] : null);
        listAppDelete.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                _appdelete = listAppDelete.findIndexOfValue(newValue.toString());
                preference.setSummary(_appdelete >= 0 ?
                        listAppDelete.getEntries()[_appdelete] : null);
                listAppDelete.setValue(String.valueOf(listAppDelete.getEntryValues()[_appdelete]));
                return false;
            }
        });

        showcategories = (CheckBoxPreference)findPreference("app_showcategories");
        _showcategories = myPrefs.getBoolean("app_showcategories",true);
        showcategories.setChecked(_showcategories);
        _showcategoriesalt = _showcategories;

        showfeeds = (CheckBoxPreference)findPreference("app_showfeeds");
        _showfeeds = myPrefs.getBoolean("app_showfeeds",true);
        showfeeds.setChecked(_showfeeds);
        _showfeedsalt = _showfeeds;

        openinBrowser = (CheckBoxPreference)findPreference("app_openinbrowser");
        // Stored as the int 1 or 0 rather than a boolean; saveToPreferences writes it back in the
        // same form.
        _openinBrowser = myPrefs.getInt("app_openinbrowser",0);
        if(_openinBrowser==1){
            openinBrowser.setChecked(true);
        }else{
            openinBrowser.setChecked(false);
        }

        // When this flag is false, the browser option and the Google connection are disabled and
        // the buy preference calls TabActivity.buy(). When it is true, the buy preference is
        // removed from the screen.
        boolean iv = myPrefs.getBoolean("iv", false);

        Preference button_buy = findPreference("app_buy");

        if (iv) {
            button_buy.setEnabled(false);
            openinBrowser.setEnabled(true);
            getPreferenceScreen().removePreference(findPreference("app_buy"));
        } else {
            openinBrowser.setEnabled(false);
            openinBrowser.setSummary(getString(R.string.nurvollversion));
            button_buy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    TabActivity.buy();
                    return true;
                }
            });
        }

        Preference button = findPreference("app_about");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // ACTION_VIEW with a web URI hands the page to whichever app handles it, usually a
                // browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.homepage.example"));
                startActivity(i);
                return true;
            }
        });

        button_google = findPreference("app_google");
        button_backup = findPreference("app_backup");
        button_restore = findPreference("app_restore");

        // Set to true in onConnected and to false on sign-out. The client connects automatically
        // below only when this flag and iv are both true.
        boolean _googlec = myPrefs.getBoolean("app_googlec", false);

        if (!iv) {
            button_google.setEnabled(false);
            button_google.setSummary(getString(R.string.nurvollversion));
        }

        // Requests only the Drive app-folder scope. Results arrive in onConnected or
        // onConnectionFailed on this activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        if (_googlec && iv) {
            mGoogleApiClient.connect();
        }

        button_google.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The title doubles as the connection state, because onConnected sets it to
                // googleabmelden and the sign-out branch sets it back.
                if (button_google.getTitle().equals(getString(R.string.googleabmelden))) {
                    // Clears the default account so the next connect asks for an account again;
                    // the client allows that only while connected, and onStop disconnects it.
                    // The client is then disconnected, and app_googlec is reset so onCreate does
                    // not reconnect.
                    if (mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.clearDefaultAccountAndReconnect();
                    }
                    mGoogleApiClient.disconnect();
                    button_google.setTitle(getString(R.string.mitgoogleverbinden));
                    button_google.setSummary(getString(R.string.googleinfo));
                    SharedPreferences myPrefs = AppSettings.this.getSharedPreferences("NewsAir", 0);
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    prefsEditor.putBoolean("app_googlec", false);
                    prefsEditor.commit();
                    button_backup.setEnabled(false);
                    button_restore.setEnabled(false);
                    button_backup.setSummary(getString(R.string.nichtverbunden));
                    button_restore.setSummary(getString(R.string.nichtverbunden));
                } else {
                    // Success is reported to onConnected, which switches the title and enables
                    // backup.
                    mGoogleApiClient.connect();
                }
                return false;
            }
        });

        button_restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // getFileIs only starts a thread, so this catch covers thread start-up. Errors
                // inside the restore reach the user through showError.
                if (mGoogleApiClient.isConnected()) {

                    try {
                        getFileIs(datei, "database_newsair_db");
                    } catch (Exception e) {
                        Toast.makeText(mactivity, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // When not connected, the click only connects; the user has to click again
                    // once onConnected has run.
                    mGoogleApiClient.connect();
                }
                return false;
            }
        });

        button_backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mGoogleApiClient.isConnected()) {
                    try {

                        // The app folder is a per-app area on Drive that is hidden from the user's
                        // normal file list and covered by the SCOPE_APPFOLDER scope.
                        DriveFolder dfl = Drive.DriveApi.getAppFolder(mGoogleApiClient);
                        String title="db_newsair";
                        String mime="application/x-sqlite3";
                        // Uses the first name from databaseList(), the same index that getFileIs
                        // restores to. With no databases the index access throws, and the outer
                        // catch shows it as a toast.
                        File dbpath = getDatabasePath(getApplication().databaseList()[0]);
                        toPath = new File(AppSettings.mactivity.getExternalCacheDir() + "/database.db");
                        copyFile(dbpath,toPath);

                        // The whole copy is read into one array whose size is the file length cast
                        // to int, then handed to createFile for upload.
                        byte[] data = new byte[(int) toPath.length()];

                        try {
                            InputStream copy = new FileInputStream(toPath);
                            copy.read(data);
                            copy.close();
                            // createFile returns right away; the upload and the refresh of the
                            // restore entry happen on its worker thread.
                            createFile(dfl,title,mime,data);
                        }catch (Exception e){
                            Toast.makeText(mactivity, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception ee){
                        Toast.makeText(mactivity, ee.toString(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mGoogleApiClient.connect();
                }


                return false;
            }
        });

    }

    /**
     * On an IOException the copy stops and the exception goes to the caller, and dst keeps
     * whatever was written so far. closeQuietly also handles the streams that were never opened.
     */
    public void copyFile(File src, File dst) throws IOException {

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            IOUtils.copy(in, out);

        } catch (IOException e) {
            throw e;
        }
        finally {
            // Closes out before in; closeQuietly ignores nulls and close errors, so a failure to
            // close cannot hide the rethrown copy exception.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
    }

    protected void onStop() {
        // Disconnects on every stop and onStart does not reconnect. A connection comes back only
        // from onCreate, the button listeners or a resolution result.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    protected void onStart() {
        super.onStart();

    }




    public void trash(DriveId dId) {
        try {

            dId.getResourceId();


        }catch (Exception e){
        }
    }

    /**
     * Runs the Drive query from a new thread and handles the results in the callback. The filename
     * parameter is not used; the title is matched against a fixed string.
     */
    public void getlastBackup(final String filename){
        Thread t = new Thread(new Runnable() {
            public void run() {
                try{
                    // The query has no filter, only a newest-first sort by creation date, so the
                    // title check in the loop decides which file is chosen.
                    Query query = new Query.Builder()

                            .setSortOrder(new SortOrder.Builder()
                                    .addSortDescending(SortableField.CREATED_DATE)
                                    .build())
                            .build();

                    Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(
                            new ResultCallback<DriveApi.MetadataBufferResult>() {
                                public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {

                                    MetadataBuffer mdbf = metadataBufferResult.getMetadataBuffer();
                                    int iCount = mdbf.getCount();

                                    // Takes the first match, which is the newest one: with three
                                    // backups listed newest first, index 0 wins and the loop
                                    // stops. A title such as db_newsair_old would match as well.
                                    // With no match, the restore entry keeps its earlier summary
                                    // and disabled state.
                                    if(iCount>0 ){
                                        for (int l = 0; l< iCount; l++){
                                            if(mdbf.get(l).getTitle().contains("db_newsair")){

                                                button_restore.setSummary(getString(R.string.letztesicherung) + " " + mdbf.get(l).getCreatedDate());
                                                button_restore.setEnabled(true);
                                                datei = mdbf.get(l).getDriveId();
                                                break;
                                            }
                                        }
                                    }
                                    // The buffer is released after the loop whether or not a
                                    // backup was found.
                                    mdbf.release();
                                }
                            });

                }catch (Exception e){
                }

            }
        });
        t.start();
    }

    /**
     * Copies the Drive contents to the cache and, once complete, moves the copy over the first
     * listed database file, then stops the service and restarts the process. await() blocks, hence
     * the worker thread. If opening or copying fails, the database stays as it was and the error
     * is shown as a toast.
     */
    public void getFileIs(final DriveId drvId, final String filename) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                try{
                    DriveFile df = Drive.DriveApi.getFile(mGoogleApiClient, drvId);

                    // Opens the file read-only, and await() blocks this worker thread until Drive
                    // returns the contents or a failure status.
                    DriveApi.DriveContentsResult rslt = df.open(mGoogleApiClient,DriveFile.MODE_READ_ONLY, null).await();

                    if (rslt.getStatus().isSuccess() ) {

                        InputStream is = rslt.getDriveContents().getInputStream();
                        File dbpath = getDatabasePath(getApplication().databaseList()[0]);
                        // The download goes to the internal cache, so the live database is only
                        // replaced once the copy is complete.
                        File copy = new File(getCacheDir(), "database.db");
                        copyInputStreamToFile(is, copy);
                        // renameTo returns false instead of throwing. That case becomes an
                        // IOException naming the target path, so showError reports it and the
                        // database is left untouched.
                        if (!copy.renameTo(dbpath)) {
                            throw new IOException(dbpath.toString());
                        }

                        // The service is stopped before restartApp ends the process.
                        MainActivity.stopService();
                        restartApp();

                    } else {
                        // A failed open status becomes an IOException, so the one catch reports
                        // every failure the same way.
                        throw new IOException(rslt.getStatus().toString());
                    }
                }catch (Exception e){
                    showError(e);
                }
            }
        });
        t.start();

    }

    /**
     * Shows a failure of a Drive worker thread as a toast on the UI thread.
     */
    private void showError(final Exception e) {
        // Toasts must be shown from the UI thread, and callers of this method run on worker
        // threads.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mactivity, e.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void restartApp(){
        // Launches the app's own start activity with CLEAR_TOP and then calls System.exit(0). The
        // next screen therefore runs in a new process and reads the restored database and saved
        // preferences from scratch.
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        System.exit(0);
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1. Errors are printed and passed on to
     * the caller, and both streams are closed either way.
     */
    private void copyInputStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {

            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;

            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
            // Closing out inside the try lets a flush or close error reach the catch and be
            // rethrown; the later closeQuietly calls then do nothing harmful.
            out.close();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Only IOExceptions can reach this catch, so the rethrow fits the method's throws
            // clause.
            throw e;
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * await() blocks, hence the worker thread. Every backup creates a new Drive file.
     * getlastBackup then picks the newest by creation date and points datei at it. A failure is
     * shown as a toast.
     */
    public void createFile(final DriveFolder fldr, final String name, final String mime,final byte[] buff){
        Thread t = new Thread(new Runnable() {
            public void run() {
                try{

                    DriveApi.DriveContentsResult rslt = Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
                    if (rslt.getStatus().isSuccess()) {
                        DriveContents cont = rslt.getDriveContents();
                        // Writes the whole buffer into the new contents' output stream before the
                        // metadata is built and the file is created.
                        cont.getOutputStream().write(buff);

                        MetadataChangeSet meta = new MetadataChangeSet.Builder()
                                .setTitle(name)
                                .setMimeType(mime)
                                .build();

                        // await() blocks until the file exists in the given folder. Its DriveId
                        // goes into datei so that restore works at once, before getlastBackup
                        // runs.
                        mfile = fldr.createFile(mGoogleApiClient, meta, cont).await().getDriveFile();
                        datei = mfile.getDriveId();
                        getlastBackup("db_newsair");
                    } else {
                        // A failed request for new contents is turned into an IOException and
                        // reported by showError.
                        throw new IOException(rslt.getStatus().toString());
                    }
                }catch (Exception e){
                    showError(e);
                }
            }
        });

        t.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true when either visibility checkbox differs from its value at load. For example,
     * showfeeds loaded as true and now unchecked makes it true, and onMenuItemClick then restarts
     * the app.
     */
    public boolean saveToPreferences(){
        boolean neu = false;
        SharedPreferences myPrefs = getSharedPreferences("NewsAir", 0);

        if(showfeeds.isChecked() != _showfeedsalt){
            neu=true;
        }
        if(showcategories.isChecked() != _showcategoriesalt){
            neu=true;
        }

        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        // Looks up the entry values at the recorded positions and parses them as ints; a
        // non-numeric entry value would throw NumberFormatException.
        String auswahl = listUpdateInterval.getEntryValues()[_updateinterval].toString();
        String auswahlU = listUpdateTyp.getEntryValues()[_updatetyp].toString();
        String auswahlD = listAppDelete.getEntryValues()[_appdelete].toString();
        prefsEditor.putInt("app_updateinterval", Integer.parseInt(auswahl));
        prefsEditor.putInt("app_update", Integer.parseInt(auswahlU));
        prefsEditor.putInt("app_delete", Integer.parseInt(auswahlD));
        if(openinBrowser.isChecked()){
            _openinBrowser = 1;
        }else{
            _openinBrowser = 0;
        }
        prefsEditor.putInt("app_openinbrowser", _openinBrowser);
        prefsEditor.putBoolean("app_showcategories", showcategories.isChecked());
        prefsEditor.putBoolean("app_showfeeds", showfeeds.isChecked());

        prefsEditor.commit();

        // An interval value of 0 only stops the service; any other value stops it and starts it
        // again.
        if (Integer.parseInt(auswahl) == 0) {
            MainActivity.stopService();
        } else {
            MainActivity.stopService();
            MainActivity.startService();
        }

        return neu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The app is restarted only when visibility changed; otherwise the screen just closes.
        if(saveToPreferences()){
            restartApp();
        }else{
            this.finish();
        }
        return false;
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Persists the connected flag so that the next onCreate reconnects by itself.
        SharedPreferences myPrefs = getSharedPreferences("NewsAir", 0);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putBoolean("app_googlec", true);
        prefsEditor.commit();

        button_google.setTitle(getString(R.string.googleabmelden));
        button_google.setSummary("Verbunden");
        // Restore is enabled and then disabled again further down. It stays disabled until
        // getlastBackup finds a backup.
        button_backup.setEnabled(true);
        button_restore.setEnabled(true);
        button_backup.setSummary("");
        button_restore.setSummary("");
        button_restore.setEnabled(false);

        // The Handler posts to the looper of the thread running this callback and runs the backup
        // lookup 1500 ms later.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                 getlastBackup("db_newsair");
            }
        }, 1500);

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Prevents a second resolution from starting while one is open; onActivityResult clears it for
     * REQUEST_RESOLVE_ERROR. The branch without a resolution sets it too, and nothing there clears
     * it, so later failures in this activity are then ignored.
     */
    private boolean mResolvingError = false;

    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            // Only a successful resolution reconnects, and only if the client is neither
            // connecting nor already connected.
            if (resultCode == RESULT_OK) {

                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        if (!mResolvingError) {

            // API_UNAVAILABLE is only reported with a toast; no resolution is attempted.
            if (result.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
                Toast.makeText(mactivity, "API ERROR", Toast.LENGTH_SHORT).show();
            } else if (result.hasResolution()) {
                try {
                    mResolvingError = true;
                    // Starts the resolution activity that Play services supplies; its result comes
                    // back through onActivityResult with REQUEST_RESOLVE_ERROR.
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mGoogleApiClient.connect();
                }
            } else {
                // Without a resolution, the ConnectionResult text is shown as is.
                Toast.makeText(mactivity,result.toString(),Toast.LENGTH_SHORT).show();
                mResolvingError = true;
            }
        }

    }

    private static final String DIALOG_ERROR = "dialog_error";

}
