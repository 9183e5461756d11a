/*
 * Shows every feed channel as a card in a recycler view and lets the user add a new channel.
 * onCreateView inflates the layout, and onActivityCreated opens the three databases, sets up the
 * list and the floating button, and then starts the load. The load runs in an AsyncTask: in the
 * background it reads the ordered feeds and looks up each row's category name to build a
 * ChannelCard, then on the UI thread it binds a new adapter over the shared card list. Both
 * loadChannelsFirstStart and RefreshCards read the static fields, so they need onActivityCreated
 * to have run first.
 */
package com.eltevex.newsair.newsair;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnykov.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;
import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.util.ArrayList;

/**
 * Lists every feed channel as a card. Views, databases and the card list live in static fields so
 * the static loadChannelsFirstStart and RefreshCards can reach them without a fragment instance.
 */
public class FragmentRSS extends Fragment {
    static View view;
    static CardRecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager = null;
    static Database_Categories m_database_categories;
    static Database_RSS m_database_rss;
    static Database_Feeds m_database_feeds;
    static CardArrayRecyclerViewAdapter mCardArrayAdapter;
    static Context mcontext;
    static Activity mactivity;
    static FloatingActionButton fab;

    static ArrayList<Card> cards = new ArrayList<Card>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment lifecycle calls onCreateView before onActivityCreated, so onActivityCreated
        // can find its child views in the stored view.
        view = inflater.inflate(R.layout.rss_layout, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The databases and cards get the application context, while the adapter gets the
        // activity.
        mcontext = getActivity().getApplicationContext();
        mactivity = getActivity();

        m_database_categories = new Database_Categories(mcontext);
        m_database_rss = new Database_RSS(mcontext);
        m_database_feeds= new Database_Feeds(mcontext);

        mRecyclerView = (CardRecyclerView) view.findViewById(R.id.categories_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Keeps the recycler's own animator and only changes its timings: 2000 ms for added items
        // and 1000 ms for removed ones.
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        itemAnimator.setAddDuration(2000);
        itemAnimator.setRemoveDuration(1000);
        mRecyclerView.setItemAnimator(itemAnimator);
        mRecyclerView.addItemDecoration(new SpacesItemDecorationOther(30));

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Links the button to the list's scrolling.
        fab.attachToRecyclerView(mRecyclerView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the static feeds database with a fresh instance before the insert.
                m_database_feeds = new Database_Feeds(mcontext);
                // Inserts a placeholder feed with empty strings and the neuerchannel string as its
                // title. The new row id goes to the settings screen as a string, together with
                // false.
                long newid_db = m_database_feeds.addtoFeeds("",getString(R.string.neuerchannel),"","",1,1,true);
                MainActivity.startChannelSettings(String.valueOf(newid_db),false);
            }
        });

        // Runs last because the task reads the databases, recycler and activity that were set
        // above.
        loadChannelsFirstStart();
    }
    static void loadChannelsFirstStart() {
        // Asynctask for Startup-Load
        class loadCardsAsyncTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                // Each load rebuilds the shared list from scratch, so loading again never
                // duplicates cards.
                cards.clear();
                String rssname;
                String rssurl;
                String rsspicture;
                String catname;
                int rssactive;
                int rssgroup;
                long id;
                // Any exception while reading ends the loop with no error. The cards built so far
                // stay in the list, and onPostExecute still binds them.
                try {
                    Cursor cursor = m_database_feeds.getOrderedFeeds();
                    // moveToFirst is false on an empty result, which leaves no cards and binds an
                    // empty adapter.
                    if (cursor.moveToFirst()) {
                        do {
                            rssname = cursor.getString(cursor.getColumnIndex("rss_rsstitle"));
                            rssurl = cursor.getString(cursor.getColumnIndex("rss_url"));
                            rsspicture = cursor.getString(cursor.getColumnIndex("rss_picurl"));
                            rssactive = cursor.getInt(cursor.getColumnIndex("rss_active"));
                            id = cursor.getLong(cursor.getColumnIndex("id"));

                            rssgroup = cursor.getInt(cursor.getColumnIndex("rss_rssgroup"));
                            // Fetches the category name once per feed row, from that row's
                            // rss_rssgroup value.
                            catname = m_database_categories.getCategoriefromChannel(rssgroup);

                            addCard(rssname,
                                    rsspicture,
                                    rssurl,
                                    rssactive,
                                    catname,
                                    id);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception ignored) {
                }
                return null;
            }

            /**
             * Always returns null, and the caller ignores it. The card is added to the shared list
             * as a side effect.
             */
            protected ArrayList<Card> addCard(String rssname, String rsspicture, String rssurl, int rssactive, String catname, long id) {
                ChannelCard card = new ChannelCard(mcontext,true);
                card._entry_rssname = rssname;
                card._entry_rsspicture = rsspicture;
                card._entry_rssurl = rssurl;
                card._entry_rssactive = rssactive;
                card._entry_catname = catname;
                // The row id is stored as a string, both in the card's field and as the card id.
                card._entry_id = String.valueOf(id);
                card.setTitle(rssname);
                card.setId(String.valueOf(id));
                card.setShadow(false);
                cards.add(card);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                mCardArrayAdapter = new CardArrayRecyclerViewAdapter(mactivity, cards);
                mRecyclerView.setAdapter(mCardArrayAdapter);
                RefreshCards();
            }


        }
        // Start the Asynctask
        loadCardsAsyncTask startLoadCardsAsyncTask = new loadCardsAsyncTask();
        startLoadCardsAsyncTask.execute();
    }

    /**
     * mCardArrayAdapter is null until a load has finished, so calling this earlier throws a
     * NullPointerException.
     */
    static void RefreshCards(){
        mCardArrayAdapter.notifyDataSetChanged();
    }

}
