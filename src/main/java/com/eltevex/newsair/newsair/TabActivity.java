package com.eltevex.newsair.newsair;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.eltevex.newsair.newsair.util.IabHelper;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * Main screen: toolbar, tab bar over the news feed, categories and channels, and the category
 * drawer. The other classes reach it through its statics, which hold the most recent instance.
 */
public class TabActivity extends ActionBarActivity {

    static Toolbar toolbar;
    static View tabHost;
    static Drawer result;
    static View SplashScreen;
    static View mFrontProgress;
    static Context mcontext;
    static Activity mactivity;
    static IabHelper mHelper;
    static String base64EncodedPublicKey = "";
    static final String SKU_VOLLVERSION = "vollversion";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        mcontext = getApplicationContext();
        mactivity = this;
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.app_name));

        SplashScreen = findViewById(R.id.splashScreen);
        mFrontProgress = findViewById(R.id.frontProgress);

        // Entries past the retention setting go before anything is shown. The splash stays until
        // the first entries arrive, which UpdateFeeds reports.
        Database_RSS m_database_rss = new Database_RSS(mcontext);
        m_database_rss.deleteAfterDays();
        if (m_database_rss.getCount() > 0) SplashScreen.setVisibility(View.GONE);

        // All three fragments live for the whole activity, even behind a hidden tab, because the
        // settings screens reload them through their statics when they close.
        final Fragment[] fragments = {new FragmentNewsFeed(), new FragmentCategories(), new FragmentRSS()};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.add(R.id.container, fragment).hide(fragment);
        }
        transaction.show(fragments[0]).commit();

        SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_NAME, 0);
        final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabHost = tabs;
        tabs.addTab(tabs.newTab().setText(R.string.nachrichten).setTag(fragments[0]));
        if (settings.getBoolean("app_showcategories", true)) {
            tabs.addTab(tabs.newTab().setText(R.string.kategorien).setTag(fragments[1]));
        }
        if (settings.getBoolean("app_showfeeds", true)) {
            tabs.addTab(tabs.newTab().setText(R.string.channels).setTag(fragments[2]));
        }
        if (tabs.getTabCount() == 1) tabHost.setVisibility(View.GONE);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                getSupportFragmentManager().beginTransaction().show((Fragment) tab.getTag()).commit();
                // A hidden tab keeps the list of its last load: the selected one lists the database as it is now.
                if (tab.getTag() == fragments[1]) FragmentCategories.loadCategoriesFirstStart("no");
                if (tab.getTag() == fragments[2]) FragmentRSS.loadChannelsFirstStart();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                getSupportFragmentManager().beginTransaction().hide((Fragment) tab.getTag()).commit();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // FragmentNewsFeed.loadCategoriesinView fills the drawer with 5003 for all news and the
        // category ids for the rest.
        result = new DrawerBuilder().withActivity(this).withToolbar(toolbar)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        if (drawerItem.getIdentifier() == 5003) {
                            tabs.getTabAt(0).select();
                        } else {
                            MainActivity.showCatergoryView(drawerItem.getIdentifier());
                        }
                        return false;
                    }
                }).build();

        // A text shared to MainActivity becomes a new channel, checked at once in its settings.
        String shareurl = getIntent().getStringExtra("shareurl");
        if (shareurl != null) {
            long id = new Database_Feeds(mcontext).addtoFeeds(shareurl, getString(R.string.neuerchannel), "", "", 1, 1, true);
            MainActivity.startChannelSettings(String.valueOf(id), true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(getString(R.string.einstellungen));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainActivity.startAppSettings();
        return true;
    }

    /**
     * Reloads the news feed from now, as switching a channel does. While a reload is still
     * pending, a second one would add its cards to the same list, so it is left out.
     */
    static void RefreshFeeds() {
        if (FragmentNewsFeed.mRecyclerNew) return;
        FragmentNewsFeed.neueVerfuegbarNeuLaden = false;
        FragmentNewsFeed.mRecyclerNew = true;
        FragmentNewsFeed.visibleItemCount = 0;
        FragmentNewsFeed.totalItemCount = 0;
        FragmentNewsFeed.pastVisiblesItems = 0;
        FragmentNewsFeed.cards.clear();
        FragmentNewsFeed.mCardArrayAdapter.clear();
        FragmentNewsFeed.loadCardsFirstStart(System.currentTimeMillis());
    }

    /**
     * Fetches one channel, or every channel for 0.
     */
    static void updateFeeds(int channelid) {
        new UpdateFeeds(mcontext).RefreshFeeds(channelid);
    }

    static void showSnackbar(String text) {
        Snackbar.make(mactivity.findViewById(R.id.container), text, Snackbar.LENGTH_LONG)
                .setAction(mcontext.getString(R.string.ja), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RefreshFeeds();
                    }
                }).show();
    }

    static void showSnackbarRefresh(String text) {
        Snackbar.make(mactivity.findViewById(R.id.container), text, Snackbar.LENGTH_LONG)
                .setAction(mcontext.getString(R.string.ja), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateFeeds(0);
                    }
                }).show();
    }

    static void startShareLink(String url, String id) {
        MainActivity.shareLink(url, Integer.parseInt(id));
    }

    /**
     * Only a completed purchase unlocks the full version ("iv").
     */
    static void buy() {
        mHelper.launchPurchaseFlow(mactivity, SKU_VOLLVERSION, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(boolean paid) {
                if (paid) {
                    mcontext.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putBoolean("iv", true).commit();
                } else {
                    Toast.makeText(mcontext, mcontext.getString(R.string.kaufnichtabgeschlossen), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
