/*
 * Shows the news entries of one category, chosen by the "catid" intent extra, as cards in a list
 * that grows page by page. onCreate sets up the toolbar, layout manager and views, then calls
 * loadCardsFirstStart with the current time. Its AsyncTask reads rows from Database_RSS in the
 * background, builds a page of RSSCard or RSSCard_withoutImage objects and appends them to the
 * static cards list on the UI thread. The first page creates the adapter and, on phones, initrc
 * installs the scroll listener that hides the toolbar and requests the next page from the last
 * card's time. All state sits in static fields, so the task, the listener and the timer reach the
 * activity through them, and each new onCreate replaces them.
 */
package com.eltevex.newsair.newsair;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;

import com.melnykov.fab.FloatingActionButton;
import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;
import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DetailCategorieNews extends ActionBarActivity {
    //swipeRefreshLayout
    static SwipeRefreshLayout mSwipeRefreshLayout;
    //datenbanken
    static Database_Feeds m_database_feeds;
    static Database_Categories m_database_categories;
    static Database_RSS m_database_rss;
    static CardRecyclerView mRecyclerView;
    static CardArrayRecyclerViewAdapter mCardArrayAdapter;
    /**
     * Holds every card shown. The adapter keeps a reference to this list, so pages are appended in
     * onPostExecute on the UI thread, and onCreate clears it before the first load.
     */
    static ArrayList<Card> cards = new ArrayList<Card>();
    static boolean CardsGeladen = false;
    /**
     * True until the first page after onCreate arrives. While it is set, onPostExecute builds a
     * fresh adapter instead of reusing the static one.
     */
    static boolean mRecyclerNew = true;
    //für Floating Action Button und mehr
    static View view;
    static Toolbar toolbar;
    static Activity mactivity;
    static Context mcontext;
    static UpdateFeeds mUpdateFeeds;
    static CountDownTimer mCountDownTimer;
    /**
     * Pixels of scroll in one direction needed to toggle the toolbar; the trace in initrc shows
     * how it is reached.
     */
    private static final int HIDE_THRESHOLD = 250;
    /**
     * Guards the load-more request. It is cleared when a page is requested and set again in
     * onPostExecute, so repeated scroll events at the list end do not start further tasks while
     * one is pending.
     */
    static boolean loading = true;
    static int visibleItemCount;
    static int totalItemCount;
    static int pastVisiblesItems;
    static int lastPosition;
    static String finishStamp = "";
    static boolean isLoaded = false;
    static boolean isVisible = false;
    /**
     * When true, an upward or slight scroll, or a resume with cards already shown, calls
     * TabActivity.RefreshFeeds.
     */
    static boolean neueVerfuegbarNeuLaden = false;
    static LinearLayoutManager mLayoutManager = null;
    /**
     * 0 for phone, 1 for tablet, set from the WebView user agent in onCreate. It picks the layout
     * manager and decides whether initrc adds a scroll listener.
     */
    static int tablet = 0;
    //tablet
    private StaggeredGridLayoutManager mLayoutManagerS = null;
    static int lastPositionDetail = -1;
    /**
     * Category id from the intent; every page query passes it to Database_RSS.getData.
     */
    static int mCat = 0;
    static ImageView iv;
    //toolbar ein-/ausblenden
    private static int scrolledDistance = 0;
    private static boolean controlsVisible = true;
    static FloatingActionButton fab;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categorienews);
        // The application context is used for the databases, cards and Picasso, while mactivity is
        // kept for the adapter and runOnUiThread.
        mcontext = getApplicationContext();
        mactivity = this;
        //datenbanken
        m_database_feeds = new Database_Feeds(mcontext);
        m_database_rss = new Database_RSS(mcontext);
        m_database_categories = new Database_Categories(mcontext);
        //$toolbar
        toolbar =(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.inapp);
        // Showing the back button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //$statusbar
        // Check for Android v5 and then call setStatusBarColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_red));
        }
        //recyclerview
        mRecyclerView = (CardRecyclerView) findViewById(R.id.card_recyclerview);
        iv = (ImageView) findViewById(R.id.imageView33);
        mRecyclerView.setHasFixedSize(false);
        //tablet ermitteln
        tablet=0;
        // A WebView is created only to read its user agent: one containing "Mobile" is treated as
        // a phone, anything else as a tablet with a two-column staggered grid.
        WebView wv = new WebView(mcontext);
        String userAgentString = wv.getSettings().getUserAgentString();
        if (userAgentString.contains("Mobile")) {
            tablet = 0;
        } else {
            tablet = 1;
        }
        //Tablet?
        if (tablet == 1) {
            // Two spans, vertical.
            this.mLayoutManagerS = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(this.mLayoutManagerS);
        } else {
            this.mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(this.mLayoutManager);
        }
        //tablet - ende
        mRecyclerView.addItemDecoration(new SpacesItemDecorationDetail(30));
        //ausgewählte Kategorie
        mCat = Integer.parseInt(getIntent().getStringExtra("catid"));
        String mcategorie = m_database_categories.getCategory(String.valueOf(mCat));
        //$title
        toolbar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.app_name) + "</font>"));
        toolbar.setSubtitle(Html.fromHtml("<font color='#ffffff'>" + mcategorie + "</font>"));
        //floating action button
        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.attachToRecyclerView(mRecyclerView);
        // This listener serves only until the first page arrives; onPostExecute then replaces it
        // with one that jumps instead of animating on long phone lists.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.smoothScrollToPosition(0);
            }
        });
        // Reset before the first load so numbering of cardposition restarts at 0 and onPostExecute
        // builds a new adapter for this instance.
        cards.clear();
        long timestamp = System.currentTimeMillis();
        mRecyclerNew = true;
        isLoaded = true;
        lastPositionDetail = -1;
        loadCardsFirstStart(timestamp);
    }

    /**
     * Installs the phone-only scroll listener. With tablet == 1 no listener is set, so tablets get
     * neither toolbar hiding nor page requests from scrolling.
     */
    static void initrc(){
        if (tablet == 0) {
            mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // These counts come from the LinearLayoutManager, which is created only in
                    // phone mode, matching the tablet check above.
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    lastPosition = dy;

                    // Example: with the toolbar shown, scrolls of dy = 100 raise the distance to
                    // 100, 200, 300. The next event sees 300 > 250, hides the toolbar and resets
                    // to 0. The check runs before accumulation, so the toggle comes one event
                    // after the threshold is crossed.
                    if (DetailCategorieNews.scrolledDistance > HIDE_THRESHOLD && DetailCategorieNews.controlsVisible) {
                        onHide();
                        DetailCategorieNews.controlsVisible = false;
                        DetailCategorieNews.scrolledDistance = 0;
                    }
                    else if (DetailCategorieNews.scrolledDistance < -HIDE_THRESHOLD && !DetailCategorieNews.controlsVisible) {
                        onShow();
                        DetailCategorieNews.controlsVisible = true;
                        DetailCategorieNews.scrolledDistance = 0;
                    }
                    // Only motion in the toggle direction counts: downward while shown, upward
                    // while hidden. Motion the other way leaves the sum unchanged.
                    if((DetailCategorieNews.controlsVisible && dy > 0) || (!DetailCategorieNews.controlsVisible && dy < 0)) {
                        DetailCategorieNews.scrolledDistance += dy;
                    }
                    // Any dy below 4 matches, which includes every upward scroll and small
                    // downward ones. So the refresh can run anywhere in the list while new entries
                    // are pending, not only at the top.
                    if (dy < 4 && DetailCategorieNews.neueVerfuegbarNeuLaden) {//RecyclerBeginn erreicht, neuladen
                        TabActivity.RefreshFeeds();
                    } else {
                        //Listenende erreicht, weitere Karten nachladen
                        if (DetailCategorieNews.loading) {
                            // Example: 6 children visible, the first at position 994, 1000 items
                            // in total: 6 + 994 >= 1000, so the next page is requested from the
                            // time of item 999.
                            if (((DetailCategorieNews.visibleItemCount + DetailCategorieNews.pastVisiblesItems) >= DetailCategorieNews.totalItemCount)) {
                                DetailCategorieNews.loading = false;
                                try {
                                    // The last card's time is the start point for the next page.
                                    // If that card is not an RSSCard, the cast throws and the
                                    // catch reads it as RSSCard_withoutImage instead.
                                    final RSSCard card = (RSSCard) mCardArrayAdapter.getItem(totalItemCount - 1);
                                    DetailCategorieNews.loadCardsFirstStart(card._entry_zeit);
                                } catch (Exception e) {
                                    final RSSCard_withoutImage card = (RSSCard_withoutImage) mCardArrayAdapter.getItem(totalItemCount - 1);
                                    DetailCategorieNews.loadCardsFirstStart(card._entry_zeit);
                                }
                            }
                        }
                    }
                }
            });
        }
    }
    static void onHide(){
        // Slides the toolbar up by the height of TabActivity's toolbar with accelerating motion;
        // onShow moves it back to 0.
        toolbar.animate().translationY(-TabActivity.toolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
    }

    static void onShow(){
        toolbar.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2));
    }

    /**
     * Restarts itself from onFinish, so once started it redraws the cards about once a minute
     * until onPause or onDestroy cancels the timer held in mCountDownTimer.
     */
    static void startDateCounter() {
        mCountDownTimer = new CountDownTimer(60000, 60000) {
            @Override
            public void onFinish() {
                startDateCounter();
            }

            @Override
            public void onTick(long arg0) {
                // The first tick comes at once, before the first page has built the adapter.
                if (mCardArrayAdapter != null) mCardArrayAdapter.notifyDataSetChanged();
            }

        };
        mCountDownTimer.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        isLoaded =true;
        isVisible = true;
        startDateCounter();
        // The refresh runs only when new entries are pending and the list already has cards. On
        // the first resume after onCreate the first page may not have arrived yet, so cards can
        // still be empty.
        if (neueVerfuegbarNeuLaden && cards.size() > 0) { //neuer Inhalt
            TabActivity.RefreshFeeds();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCountDownTimer!=null) { mCountDownTimer.cancel(); }
        isLoaded = false;
        isVisible = false;
    }
    @Override
    public void onPause() {
        super.onPause();
        if (mCountDownTimer!=null) { mCountDownTimer.cancel(); }
        // A paused activity keeps isLoaded true but isVisible false; onDestroy clears both.
        isLoaded = true;
        isVisible = false;
    }

    /**
     * Reads the category's entries for the given time into a page of cards, which onPostExecute
     * appends to the shared card list on the UI thread. A new adapter is created only for the
     * first page of the activity. Later pages append to the same list the adapter already holds.
     */
    static void loadCardsFirstStart(long ZeitAb) {
        // The class is local, and a new instance is created per call because an AsyncTask can be
        // executed only once. Each instance also has its own page list.
        class loadCardsAsyncTask extends AsyncTask<String, Void, String> {
            ArrayList<Card> page = new ArrayList<Card>();

            @Override
            protected String doInBackground(String... param) {
                try {
                    // param[0] is the start time, which execute below passes as text; it is parsed
                    // back to a long for the query.
                    String zeit = param[0]; //Zeit
                    Cursor cur;
                    if(tablet == 0) {
                        cur = m_database_rss.getData(Long.parseLong(zeit), 1000, mCat);
                    } else {
                        cur = m_database_rss.getData(Long.parseLong(zeit), 1000, mCat);
                    }
                    if (cur.getCount() > 0) {
                        if (cur.moveToFirst()) {
                            do {
                                String rsspicture = cur.getString(cur.getColumnIndex("rss_picurl"));
                                String title = "";
                                if (cur.getString(cur.getColumnIndex("rss_title")) != null) {
                                    title = cur.getString(cur.getColumnIndex("rss_title")).trim();
                                }

                                final String img = cur.getString(cur.getColumnIndex("rss_pictureurl"));
                                //$text
                                String beschreibung = "";
                                if (cur.getString(cur.getColumnIndex("rss_description")) != null) {
                                    beschreibung = cur.getString(cur.getColumnIndex("rss_description")).trim();
                                }
                                String location = cur.getString(cur.getColumnIndex("location"));
                                String kategorie = cur.getString(cur.getColumnIndex("categoriename"));
                                int catid = cur.getInt(cur.getColumnIndex("catid"));
                                int read = cur.getInt(cur.getColumnIndex("rss_read"));
                                String quelle = cur.getString(cur.getColumnIndex("rss_rsstitle"));
                                long datum = cur.getLong(cur.getColumnIndex("rss_date"));
                                long rowid = cur.getLong(cur.getColumnIndex("feedid"));
                                String rsskategoriecolor = cur.getString(cur.getColumnIndex("categoriecolor"));
                                String rsslink = cur.getString(cur.getColumnIndex("rss_link"));
                                // A non-empty rss_pictureurl gives an RSSCard. A null or empty
                                // value gives an RSSCard_withoutImage.
                                if (img != null) {
                                    if (img.length() > 0) {
                                        // Picasso is called on the UI thread, so the load is
                                        // posted. Each row with an image posts one load into the
                                        // same iv.
                                        mactivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Picasso.with(mcontext)
                                                        .load(img)
                                                        .noFade()
                                                        .into(iv);
                                            }
                                        });
                                        addCard(rsspicture, title, img, beschreibung, kategorie, quelle, datum, rowid, rsskategoriecolor, rsslink, catid, location, read);
                                    } else {
                                        addCardwithoutImage(rsspicture, title, beschreibung, kategorie, quelle, datum, rowid, rsskategoriecolor, rsslink, catid, location, read);
                                    }
                                } else {
                                    addCardwithoutImage(rsspicture, title, beschreibung, kategorie, quelle, datum, rowid, rsskategoriecolor, rsslink, catid, location, read);
                                }
                            } while (cur.moveToNext());

                        }
                    }
                    // Any exception in the loop goes to the empty catch. onPostExecute still
                    // publishes whatever rows were added to page before it.
                    cur.close();
                } catch (Exception e) {
                }

                // The result is not read; onPostExecute works from page.
                return null;
            }

            /**
             * Copies one row into an RSSCard and adds it to page rather than cards, because this
             * runs in doInBackground. It returns null.
             */
            protected ArrayList<Card> addCard(String rsspicture, String title, String feedimage, String description, final String kategorie, String rssname, long entry_zeit, long entry_id, String rsscolor, String rsslink, int catid, String location, int read) {
                final RSSCard card = new RSSCard(mcontext, true);
                //entry_data
                card._entry_feedimage = feedimage;
                card._entry_rsspicture = rsspicture;
                card._entry_title = title;
                card._entry_catid = catid;
                card._entry_description = description;
                card._entry_kategorie = kategorie;
                card._entry_rssname = rssname;
                card._entry_zeit = entry_zeit;
                card._entry_id = String.valueOf(entry_id);
                card._entry_rsskategoriecolor = rsscolor;
                card._entry_link = rsslink;
                card._entry_location = location;
                card._entry_read = read;
                // The position counts published cards plus those already in this page. Example: 20
                // cards shown and 3 already in page gives 23.
                card.cardposition = cards.size() + page.size();
                card.isFrontView = false;
                //$overall
                card.setTitle(title);
                card.setId(String.valueOf(entry_id));
                page.add(card);
                return null;
            }

            /**
             * Works like addCard for rows without an image, so no feed image is set.
             */
            protected ArrayList<Card> addCardwithoutImage(String rsspicture, String title, String description, final String kategorie, String rssname, long entry_zeit, long entry_id, String rsscolor, String rsslink, int catid, String location, int read) {
                final RSSCard_withoutImage card = new RSSCard_withoutImage(mcontext, true);
                //entry_data
                card._entry_rsspicture = rsspicture;
                card._entry_title = title;
                card._entry_read = read;
                card._entry_description = description;
                card._entry_kategorie = kategorie;
                card._entry_rssname = rssname;
                card._entry_zeit = entry_zeit;
                card._entry_catid = catid;
                card._entry_id = String.valueOf(entry_id);
                card._entry_rsskategoriecolor = rsscolor;
                card._entry_link = rsslink;
                card._entry_location = location;
                card.cardposition = cards.size() + page.size();
                card._entry_read = read;
                card.isFrontView = false;
                //$overall
                card.setTitle(title);
                card.setId(String.valueOf(entry_id));
                page.add(card);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Runs on the UI thread, so the list the adapter holds is extended here rather
                // than in doInBackground.
                cards.addAll(page);
                // A new adapter is built when none exists or when this is the first page since
                // onCreate, because the static adapter may still be bound to an earlier instance's
                // recycler view.
                if (mCardArrayAdapter == null || mRecyclerNew) {
                    mCardArrayAdapter = new CardArrayRecyclerViewAdapter(mactivity, cards);
                    mRecyclerView.setAdapter(mCardArrayAdapter);
                    fab.attachToRecyclerView(mRecyclerView);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (tablet == 1) {
                                mRecyclerView.smoothScrollToPosition(0);
                            } else {
                                // On phones, more than 15 items past the top jumps directly;
                                // shorter distances scroll smoothly.
                                if (DetailCategorieNews.pastVisiblesItems > 15) {
                                    mRecyclerView.scrollToPosition(0);
                                } else {
                                    mRecyclerView.smoothScrollToPosition(0);
                                }
                            }

                        }
                    });
                    // The scroll listener is added only together with a new adapter, so one
                    // listener serves all later pages.
                    initrc();
                }
                mRecyclerNew = false;
                // Re-arms the load-more check. An empty page also re-arms it, so a further scroll
                // at the end asks again from the same time.
                loading = true;
                RefreshCards();
            }
        }
        loadCardsAsyncTask startLoadCardsAsyncTask = new loadCardsAsyncTask();
        startLoadCardsAsyncTask.execute(String.valueOf(ZeitAb));
    }

    static void RefreshCards() {
        // Expects an adapter to exist; onPostExecute calls it only after one has been set.
        mCardArrayAdapter.notifyDataSetChanged();
    }

    /**
     * An ItemAnimator whose animate methods all return false, telling RecyclerView no animation
     * needs a later run. isRunning reports whether mViewHolders holds any entries.
     */
    static class MyAnim extends RecyclerView.ItemAnimator {
        List<RecyclerView.ViewHolder> mViewHolders = new ArrayList<RecyclerView.ViewHolder>();
        int mLastPosition = 0;
        @Override
        public boolean animateDisappearance(
                @NonNull
                        RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable
        ItemHolderInfo postLayoutInfo) {
            return false;
        }

        @Override
        public boolean animateAppearance(
                @NonNull
                        RecyclerView.ViewHolder viewHolder, @Nullable
                RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, @NonNull
                RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
            return false;
        }

        @Override
        public boolean animatePersistence(
                @NonNull
                        RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull
        ItemHolderInfo postLayoutInfo) {
            return false;
        }

        @Override
        public boolean animateChange(
                @NonNull
                        RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull
        ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
            return false;
        }

        @Override
        public void runPendingAnimations() {
            Log.e("animatze", "runpending");
        }

        @Override
        public void endAnimations() {
        }

        @Override
        public boolean isRunning() {
            return !mViewHolders.isEmpty();
        }

        @Override
        public void endAnimation(RecyclerView.ViewHolder viewHolder)
        {
        }
    }
}
