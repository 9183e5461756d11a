/*
 * Shows stored RSS entries as cards in a recycler view and fills the navigation drawer with the
 * active categories. All state lives in static fields, so onActivityCreated must run first: it
 * sets the context, databases and views, and picks a list or two-column grid layout from the
 * WebView user agent. loadCardsFirstStart reads a page of rows on a background thread, and
 * onPostExecute appends that page to the shared cards list, building the adapter on the first
 * page. On phones the scroll listener hides or shows the toolbar and tab host, and it requests the
 * next page when the last card comes into view. onResume starts a one-minute timer that redraws
 * the cards, and onPause and onDestroy cancel it.
 */
package com.eltevex.newsair.newsair;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.melnykov.fab.FloatingActionButton;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;
import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FragmentNewsFeed  extends Fragment {
    /**
     * First visible item position, copied from pastVisiblesItems on each scroll event in the phone
     * layout.
     */
    static int lastPosition;

    /**
     * Pixels of scroll in one direction that must add up before the toolbar and tab host are
     * hidden or shown again.
     */
    private static final int HIDE_THRESHOLD = 250;
    static Context mcontext;
    static ImageView iv;
    static FloatingActionButton fab;
    static CardRecyclerView mRecyclerView;
    static View view;
    static Activity mactivity;
    static ArrayList<Card> cards = new ArrayList<Card>();
    static CardArrayRecyclerViewAdapter mCardArrayAdapter;
    static boolean CardsGeladen = false;
    /**
     * When true, the next finished page creates a new adapter and binds it to the view.
     * onActivityCreated sets it, and each finished page clears it.
     */
    static boolean mRecyclerNew = true;
    static Database_Feeds m_database_feeds;
    static Database_RSS m_database_rss;
    static Database_Categories m_database_categories;
    /**
     * Filled by the phone scroll listener. The fab click handler also reads pastVisiblesItems to
     * choose between a jump and a smooth scroll.
     */
    static int pastVisiblesItems, visibleItemCount, totalItemCount;
    static UpdateFeeds mUpdateFeeds;
    /**
     * Gates paging from scrolling. It is cleared when a page request starts and set again in
     * onPostExecute, so scrolling starts at most one page load at a time.
     */
    static boolean loading = true;
    static String finishStamp = "";
    static SwipeRefreshLayout mSwipeRefreshLayout;
    static boolean isLoaded = false;
    static boolean isVisible = false;
    /**
     * While set, reaching the top of the list or resuming with cards present calls
     * TabActivity.RefreshFeeds.
     */
    static boolean neueVerfuegbarNeuLaden = false;
	/**
	 * Only one of the two layout managers is created, chosen by tablet. This one stays null on
	 * tablets, so initrc attaches its listener only when tablet is 0.
	 */
	static LinearLayoutManager mLayoutManager=null;
	private StaggeredGridLayoutManager mLayoutManagerS=null;
	static int lastPositionFront = -1;
	/**
	 * Sum of dy since the last hide or show. Only scrolling that would change the controls' state
	 * is counted.
	 */
	static int scrolledDistance = 0;
	static boolean controlsVisible = true;
/**
 * Set to 1 when the user agent lacks "Mobile", otherwise 0. It chooses the layout manager, the
 * scroll listener and the fab behaviour.
 */
static int tablet = 0;
static CountDownTimer mCountDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.newsfeed_layout, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //IDs
        mcontext = this.getActivity().getApplicationContext();
        mactivity = this.getActivity();

        m_database_feeds = new Database_Feeds(mcontext);
        m_database_rss = new Database_RSS(mcontext);
        m_database_categories = new Database_Categories(mcontext);

        mRecyclerView = (CardRecyclerView) view.findViewById(R.id.card_recyclerview);
        iv = (ImageView) view.findViewById(R.id.imageView3);
        mRecyclerView.setHasFixedSize(true);

		// A WebView is created only to read its default user agent string.
		WebView mWebView = new WebView(mcontext);
		WebSettings webSettings = mWebView.getSettings();
		String userAgent = webSettings.getUserAgentString();

		// user agents without "Mobile" are treated as tablets
		tablet = 0;
		if (userAgent.contains("Mobile")) {
			tablet = 0;
		} else {
			tablet = 1;
		}

        if (tablet == 1) {
			 // Two columns, stacked vertically.
			 mLayoutManagerS = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
			mRecyclerView.setLayoutManager(mLayoutManagerS);

			// tablet device detected
		} else {
			 mLayoutManager = new LinearLayoutManager(this.getActivity());
			mRecyclerView.setLayoutManager(mLayoutManager);
		}

        // The second argument of SpacesItemDecoration is true only when the tab host is not GONE.
        if (TabActivity.tabHost.getVisibility() == View.GONE) {
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(30, false));
        }
        else {
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(30, true));
        }

        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // Attaches the scroll listener before any data arrives. onPostExecute calls initrc again
        // once it has set the adapter.
        initrc();

            // The static list outlives this fragment instance. Without clearing it, a recreated
            // fragment would append a fresh first page to the old cards.
            cards.clear();
            long unixTime = System.currentTimeMillis();
        mRecyclerNew = true;
        isLoaded = true;
        loadCardsFirstStart(unixTime);

        // A pull to refresh starts a feed update with argument 0 and disables the gesture, so a
        // second pull cannot start another update.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mUpdateFeeds = new UpdateFeeds(mcontext);
                mUpdateFeeds.RefreshFeeds(0);
                mSwipeRefreshLayout.setEnabled(false);
            }
        });

        loadCategoriesinView();

    }

	/**
	 * Only the phone layout gets a listener, so tablets have no paging and no hiding of the
	 * toolbar. setOnScrollListener replaces the previous listener, so repeated calls do not stack.
	 */
	static void initrc() {

		if (tablet == 0) {
			mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					visibleItemCount = mLayoutManager.getChildCount();
					totalItemCount = mLayoutManager.getItemCount();
					pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

					lastPosition = pastVisiblesItems;

					// The check runs before the current dy is added. For example, with the
					// controls visible and three events of dy 100, the sum becomes 300. The next
					// event sees 300 > 250, hides the controls and resets the sum to 0.
					if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
						onHide();
						controlsVisible = false;
						scrolledDistance = 0;
					} else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
						onShow();
						controlsVisible = true;
						scrolledDistance = 0;
					}

					// Scrolling up while the controls are visible, or down while they are hidden,
					// is ignored, so the sum only grows toward the next toggle.
					if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
						scrolledDistance += dy;
					}

					// At the top of the list (first visible index 0) with new entries flagged, the
					// feeds are refreshed instead of loading another page.
					if (pastVisiblesItems < 1 && neueVerfuegbarNeuLaden) {
						TabActivity.RefreshFeeds();
					} else if (loading) {
						// The last item is on screen. For example, 5 visible items starting at
						// index 45 out of 50 gives 50 >= 50, so a page is requested and loading is
						// cleared until it finishes.
						if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
							loading = false;
							try {
								// The next page starts at the time of the last card. If that card
								// is image-less, the RSSCard cast throws and the catch repeats the
								// lookup with RSSCard_withoutImage.
								RSSCard card = (RSSCard) mCardArrayAdapter.getItem(totalItemCount - 1);
								loadCardsFirstStart(card._entry_zeit);
							} catch (Exception e) { // WITHOUT IMAGE
								RSSCard_withoutImage card = (RSSCard_withoutImage) mCardArrayAdapter.getItem(totalItemCount - 1);
								loadCardsFirstStart(card._entry_zeit);
							}
						}
					}

				}
			});
		}
	}
	/**
	 * Moves the toolbar up by its own height. The tab host moves by its own height plus the
	 * toolbar's, so it also leaves the screen above the toolbar.
	 */
	static void onHide() {
		TabActivity.toolbar.animate().translationY(-TabActivity.toolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2));

			TabActivity.tabHost.animate().translationY(-TabActivity.tabHost.getHeight() - TabActivity.toolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();

	}
	/**
	 * Returns both bars to translation 0, which undoes onHide.
	 */
	static void onShow() {
		TabActivity.toolbar.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2));

			TabActivity.tabHost.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2)).start();

	}

    /**
     * Rebuilds the drawer from scratch. It adds a fixed first entry with the app icon tinted black
     * (MULTIPLY with black yields black) and a divider, then one entry per active category row.
     */
    static void loadCategoriesinView() {
        TabActivity.result.removeAllItems();
        int _categorieactive;

        int iconColor = Color.parseColor("#000000");
        Drawable iconDrawable = mcontext.getResources().getDrawable( R.drawable.app_icon_3 );
        iconDrawable.setColorFilter( iconColor, PorterDuff.Mode.MULTIPLY);

        TabActivity.result.addItem(new PrimaryDrawerItem().withName("Alle Nachrichten").withIcon(iconDrawable).withIdentifier(5003));
        TabActivity.result.addItem(new DividerDrawerItem());

        // A failure while reading, such as a bad colour string from addCard, ends the loop through
        // the empty catch. Entries added before the failure remain in the drawer.
        try {
            Cursor cursor = m_database_categories.getCategories();
            if (cursor.moveToFirst()) {
                do {
                    String _categoriename = cursor.getString(cursor.getColumnIndex("categoriename"));
                    String _categoriefarbe = cursor.getString(cursor.getColumnIndex("categoriecolor"));
                    _categorieactive = cursor.getInt(cursor.getColumnIndex("categorieactive"));
                    String _categorieicon = cursor.getString(cursor.getColumnIndex("categorieicon"));
                    int _id = cursor.getInt(cursor.getColumnIndex("id"));

                    // The icon column holds a drawable field name that is resolved by reflection.
                    // A null or empty name gives -1, and addCard then uses the blank icon.
                    int _caticon = -1;
                    if (_categorieicon != null) {
                        if (_categorieicon.length() > 0) {
                            _caticon = FragmentNewsFeed.getResId(_categorieicon, R.drawable.class);
                        } else {
                            _caticon = -1;
                        }
                    }
                    addCard(_categoriename, _categoriefarbe, _categorieactive, _id, _caticon);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

        }

    }
    /**
     * Reads the static int field named resName from the class c, for example R.drawable. The
     * object argument of getInt is ignored for a static field. An unknown name throws
     * NoSuchFieldException, which is printed, and the method returns -1.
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
    /**
     * Adds a drawer item only for categories whose active flag is 1. The item's identifier is the
     * category's database id. A valid icon is tinted with the category colour; otherwise the
     * blankcategory icon is used. Color.parseColor throws on an unparsable colour, and that
     * exception reaches loadCategoriesinView's catch.
     */
    static void addCard(String categoriename, String categoriefarbe, int categorieactive, int id, int icon) {
        if (categorieactive == 1) {

            if (icon != -1 && icon != 0) {
                int iconColor = Color.parseColor(categoriefarbe);
                Drawable iconDrawable = mcontext.getResources().getDrawable(icon);
                iconDrawable.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
                TabActivity.result.addItem(new PrimaryDrawerItem().withName(categoriename).withIcon(iconDrawable).withIdentifier(id));
            } else {

                TabActivity.result.addItem(new PrimaryDrawerItem().withName(categoriename).withIcon(R.drawable.blankcategory).withIdentifier(id));

            }

        }
    }

    /**
     * Counts down 60 seconds with a 60-second interval, so the cards are redrawn on the first tick
     * and again when onFinish starts a new timer. The new timer replaces mCountDownTimer, so
     * cancel always stops the current one.
     */
    static void startDateCounter() {
        mCountDownTimer = new CountDownTimer(60000, 60000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The first tick comes at once, before the first page has built the adapter.
                if (mCardArrayAdapter != null) mCardArrayAdapter.notifyDataSetChanged();
            }
            @Override
            public void onFinish() {
                startDateCounter();
            }
        }.start();
    }


    /**
     * Each resume starts a new timer. onPause cancels it, so timers do not pile up across pause
     * and resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        isLoaded = true;
        isVisible = true;
        startDateCounter();

        if (neueVerfuegbarNeuLaden) {
                if (cards.size() > 0) {
                    TabActivity.RefreshFeeds();
                }
        }

    }

    /**
     * Unlike onPause, this clears isLoaded as well as isVisible.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isLoaded = false;
        isVisible = false;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        isLoaded = true;
        isVisible = false;

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Loads up to 1000 rows from the RSS database starting at fromTime, in milliseconds. The rows
     * are read into a page of cards on a background thread, and onPostExecute appends the page to
     * the shared card list on the UI thread. The first call passes the current time; later calls
     * pass the time of the last card shown.
     */
    static void loadCardsFirstStart(long fromTime) {

        class loadCardsAsyncTask extends AsyncTask<String, Void, String> {
            /**
             * Size of the shared list when the background work starts. It is the base for the
             * positions of this page's cards.
             */
            int gesamt = 0;
            ArrayList<Card> page = new ArrayList<Card>();

            @Override
            protected String doInBackground(String... params) {
                String _fromTime = params[0];
                // Read on the background thread. The list itself changes only in onPostExecute, on
                // the UI thread.
                gesamt = cards.size();

                Cursor cursor;
				if (tablet == 0) {
					cursor = m_database_rss.getData(Long.parseLong(_fromTime), 1000, 0);
				} else {
					cursor = m_database_rss.getData(Long.parseLong(_fromTime), 1000, 0);
				}
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            do {
                                // A null title or description becomes an empty string, and a
                                // non-null one is trimmed.
                                String _title = "", _description = "";
                                String _rsspicture = cursor.getString(cursor.getColumnIndex("rss_picurl"));
                                if (cursor.getString(cursor.getColumnIndex("rss_title")) != null) {
                                    _title = cursor.getString(cursor.getColumnIndex("rss_title")).trim();
                                }
                                final String _feedimage = cursor.getString(cursor.getColumnIndex("rss_pictureurl"));
                                if (cursor.getString(cursor.getColumnIndex("rss_description")) != null) {
                                    _description = cursor.getString(cursor.getColumnIndex("rss_description")).trim();
                                }
                                String _kategorie = cursor.getString(cursor.getColumnIndex("categoriename"));
                                String _location = cursor.getString(cursor.getColumnIndex("location"));
                                int _catid = cursor.getInt(cursor.getColumnIndex("catid"));
                                String _rssname = cursor.getString(cursor.getColumnIndex("rss_rsstitle"));
                                long _zeit = cursor.getLong(cursor.getColumnIndex("rss_date"));
                                int _read = cursor.getInt(cursor.getColumnIndex("rss_read"));
                                long _id = cursor.getLong(cursor.getColumnIndex("feedid"));
                                String _color = cursor.getString(cursor.getColumnIndex("categoriecolor"));
                                String _link = cursor.getString(cursor.getColumnIndex("rss_link"));

                                // A non-empty picture URL gives an image card. Picasso's into must
                                // be called on the main thread, so the load into iv is posted
                                // there. Each image row targets the same iv.
                                if (_feedimage!=null) {

                                    if (_feedimage.length() > 0) {
                                        mactivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Picasso.with(mcontext).load(_feedimage).noFade().into(iv);
                                            }
                                        });
                                        addCard(_rsspicture, _title, _feedimage, _description, _kategorie, _rssname, _zeit, _id, _color, _link, _catid, _location, _read);
                                    } else {
                                        addCardwithoutImage(_rsspicture, _title, _description, _kategorie, _rssname, _zeit, _id, _color, _link, _catid, _location, _read);
                                    }
                                } else {
                                    addCardwithoutImage(_rsspicture, _title, _description, _kategorie, _rssname, _zeit, _id, _color, _link, _catid, _location, _read);
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                    cursor.close();
                }

                return null;
            }

            /**
             * Copies one row into an RSSCard and adds it to this task's page. Nothing reaches the
             * adapter until onPostExecute. It always returns null.
             */
            protected ArrayList<Card> addCard(String rsspicture, String title, String feedimage, String description, String kategorie, String rssname, long zeit, long id, String rsscolor, String rsslink, int catid, String location, int read) {


                RSSCard card = new RSSCard(mcontext, true);

                card._entry_feedimage = feedimage;
                card._entry_rsspicture = rsspicture;

                card._entry_title = title;
                card._entry_catid = catid;
                card._entry_description = description;
                card._entry_kategorie = kategorie;
                card._entry_rssname = rssname;
                card._entry_zeit = zeit;
                card._entry_id = String.valueOf(id);
                card._entry_rsskategoriecolor = rsscolor;
                card._entry_link = rsslink;
                card._entry_location = location;
                card._entry_read = read;
                // cardposition is the card's index in the shared list once its page is appended.
                card.cardposition = gesamt + page.size();
                card.isFrontView = true;
                card.setTitle(title);
                card.setId(String.valueOf(id));
                page.add(card);
                if (mCardArrayAdapter != null) {

                }

                return null;

            }


            /**
             * Same as addCard but builds an RSSCard_withoutImage, which has no feed image field.
             */
            protected ArrayList<Card> addCardwithoutImage(String rsspicture, String title, String description, String kategorie, String rssname, long zeit, long id, String rsscolor, String rsslink, int catid, String location, int read) {


                RSSCard_withoutImage card = new RSSCard_withoutImage(mcontext, true);

                card._entry_rsspicture = rsspicture;
                card._entry_title = title;
                card._entry_location = location;
                card._entry_description = description;
                card._entry_kategorie = kategorie;
                card._entry_rssname = rssname;
                card._entry_zeit = zeit;
                card._entry_catid = catid;
                card._entry_id = String.valueOf(id);
                card._entry_rsskategoriecolor = rsscolor;
                card._entry_link = rsslink;
                card._entry_read = read;
                card.cardposition = gesamt + page.size();
                card.isFrontView = true;
                card.setTitle(title);
                card.setId(String.valueOf(id));
                page.add(card);
                if (mCardArrayAdapter != null) {

                }

                return null;
            }


            /**
             * Runs on the UI thread, so the shared list is changed only here. The adapter wraps
             * the cards list itself, so pages appended later are shown after notifyDataSetChanged
             * without a new adapter.
             */
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                cards.addAll(page);
                TabActivity.mFrontProgress.setVisibility(View.GONE);

                if (mCardArrayAdapter == null || mRecyclerNew) {
                    mCardArrayAdapter = new CardArrayRecyclerViewAdapter(mactivity, cards);
                    mRecyclerView.setAdapter(mCardArrayAdapter);
                    mRecyclerView.setItemAnimator(new MyAnim());


					// The fab follows the list's scrolling. On phones a tap jumps straight to the
					// top when more than 15 items are above the view (for example, first visible
					// index 40) and scrolls smoothly otherwise. Tablets always scroll smoothly.
					fab.attachToRecyclerView(mRecyclerView);
					fab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(tablet == 1) {
								mRecyclerView.smoothScrollToPosition(0);
							} else {
								if (pastVisiblesItems >15) {
									mRecyclerView.scrollToPosition(0);
								} else {
									mRecyclerView.smoothScrollToPosition(0);
								}
							}

                        }
                    });
                    initrc();
                }

                // Later pages reuse the adapter, and setting loading lets the scroll listener
                // request the next page.
                mRecyclerNew = false;
                loading = true;

                if (mCardArrayAdapter != null) {
                    // onPostExecute already runs on the UI thread, so runOnUiThread runs
                    // RefreshCards at once.
                    mactivity.runOnUiThread(new Runnable() {
                        public void run() {
                            RefreshCards();
                        }
                    });
                }

            }
        }

        loadCardsAsyncTask startLoadCardsAsyncTask = new loadCardsAsyncTask();
        startLoadCardsAsyncTask.execute(String.valueOf(fromTime));

    }


    /**
     * Signals a full data change. It requires mCardArrayAdapter to be set, which only
     * onPostExecute does.
     */
    static void RefreshCards() {
        mCardArrayAdapter.notifyDataSetChanged();
    }
	/**
	 * Item animator that animates nothing. Every animate method returns false, so no pending work
	 * is requested, and runPendingAnimations only writes an error-level log line. isRunning
	 * reports whether mViewHolders holds entries, and no code here adds any.
	 */
	static class MyAnim extends RecyclerView.ItemAnimator {
		List<RecyclerView.ViewHolder>  mViewHolders = new ArrayList<RecyclerView.ViewHolder>();
		int mLastPosition = 0;
		@Override
		public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
			return false;
		}
		@Override
		public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
			return false;
		}

		@Override
		public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
			return false;
		}

		@Override
		public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
			return false;
		}

		@Override
		public void runPendingAnimations() {
			Log.e("animatze", "runpending");
		}

		@Override
		public void endAnimation(RecyclerView.ViewHolder viewHolder) {

		}

		@Override
		public void endAnimations() {

		}

		@Override
		public boolean isRunning() {
			return !mViewHolders.isEmpty();
		}
	}

}
