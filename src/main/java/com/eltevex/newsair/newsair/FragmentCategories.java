/*
 * Lists the stored categories as cards and lets the user add a new one. onCreateView inflates the
 * layout into the static view, which onActivityCreated then searches for the recycler and the FAB,
 * so the two must run in that order. loadCategoriesFirstStart reads every category in a background
 * task. It pairs each category with its feed count and with an icon resolved from R.drawable by
 * name, then shows the list through a fresh adapter. All state is static, so a later call to
 * loadCategoriesFirstStart works on the views of the most recently created fragment.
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

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FragmentCategories extends Fragment {
    static CardRecyclerView mRecyclerView;
    static CardArrayRecyclerViewAdapter mCardArrayAdapter;
    static ArrayList<Card> cards = new ArrayList<Card>();
    //für Floating Action Button und mehr
    static View view;
    static FloatingActionButton fab;
    static Activity mactivity;
    static Context mcontext;
    private LinearLayoutManager mLayoutManager = null;
    static Database_Categories m_database_categories;
    static Database_Feeds m_database_feeds;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.categories_layout, container, false);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mcontext = this.getActivity().getApplicationContext();
        this.mactivity= getActivity();
        m_database_categories = new Database_Categories(mcontext);
        m_database_feeds = new Database_Feeds(mcontext);
        //recyclerview
        mRecyclerView = (CardRecyclerView) view.findViewById(R.id.categories_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        // Changes the recycler's existing animator so additions animate over 2000 ms and removals
        // over 1000 ms.
        itemAnimator.setAddDuration(2000);
        itemAnimator.setRemoveDuration(1000);
        mRecyclerView.setItemAnimator(itemAnimator);
        mRecyclerView.addItemDecoration(new SpacesItemDecorationOther(30));
        //recyclerview - ende
        //floating action button
        fab = (FloatingActionButton)view.findViewById(R.id.fab);
        fab.attachToRecyclerView(mRecyclerView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creates a category with the localised default name, colour #CCCCCC and an empty
                // icon, then opens settings for the returned row id.
                long newKat = m_database_categories.addtoCategorie(getString(R.string.neuekategorie), "#CCCCCC", "");
                MainActivity.startCategorySettings(String.valueOf(newKat));
            }
        });
        loadCategoriesFirstStart("ok");
    }

    /**
     * Reads a static int field named variableName from class c by reflection, such as a drawable
     * name on R.drawable. For a static field, the argument to getInt is ignored. Any failure, such
     * as a missing field, prints the trace and returns -1.
     */
    public static int getResId(String variableName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    static void loadCategoriesFirstStart(String notKatView) {
        class loadCardsAsyncTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... param) {
                // The list is emptied and fully rebuilt on each call, and cards are added straight
                // to it rather than to a separate page.
                cards.clear();
                String oberverkein = param[0];
                try {
                    Cursor cur = m_database_categories.getCategories();
                    if (cur.moveToFirst()) {
                        do {
                            String Name = cur.getString(cur.getColumnIndex("categoriename"));
                            String Farbe = cur.getString(cur.getColumnIndex("categoriecolor"));
                            int active = cur.getInt(cur.getColumnIndex("categorieactive"));
                            String caticon = cur.getString(cur.getColumnIndex("categorieicon"));
                            long catid = cur.getLong(cur.getColumnIndex("id"));
                            // Each category costs one extra count query on Database_Feeds.
                            int anzahl = m_database_feeds.getKategorieCount(catid);
                            // -1 means no icon. It is kept when the column is null or empty, or
                            // when getResId finds no matching drawable.
                            int caticonres = -1;
                            if (caticon != null) {
                                if (caticon.length() > 0) {
                                    caticonres = getResId(caticon, R.drawable.class);
                                }
                            }
                            addCard(Name, Farbe, active, catid, caticonres, anzahl);
                        } while (cur.moveToNext());
                    }
                    cur.close();
                } catch (Exception e) {}
                // The parameter comes back unchanged as the task's result.
                return oberverkein;
            }

            protected ArrayList<Card> addCard(String categoriename, String categoriefarbe, int categorieactive, long id, int categorieicon, int anzahl) {
                final CategorieCard card = new CategorieCard(mcontext, true);
                //entry_data
                card._entry_categoriename = categoriename;
                card._entry_catcount = String.valueOf(anzahl);
                card._entry_categoriefarbe = categoriefarbe;
                card._entry_categorieactive = categorieactive;
                card._entry_caticon = categorieicon;
                card._entry_id = String.valueOf(id);
                //$overall
                card.setTitle(categoriename);
                card.setId(String.valueOf(id));
                card.setShadow(false);
                cards.add(card);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A new adapter is created on every load because the list was rebuilt from
                // scratch.
                mCardArrayAdapter = new CardArrayRecyclerViewAdapter(mactivity, cards);
                mRecyclerView.setAdapter(mCardArrayAdapter);

                RefreshCards();
            }
        }
        loadCardsAsyncTask startLoadCardsAsyncTask = new loadCardsAsyncTask();
        startLoadCardsAsyncTask.execute(notKatView);
    }

    static void RefreshCards() {
        // Expects an adapter to exist; onPostExecute sets one just before calling it.
        mCardArrayAdapter.notifyDataSetChanged();
    }
}
