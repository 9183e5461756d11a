/*
 * Binds one RSS channel row in a card list: channel name, feed URL, category name, a round picture
 * loaded with Picasso, and an on/off switch. The _entry_ fields must be filled before
 * setupInnerViewElements runs, because it reads them while binding. Tapping the row calls
 * MainActivity.startChannelSettings with _entry_id. Flipping the switch writes the active flag
 * through Database_Feeds and rebuilds FragmentNewsFeed's static card list, as CategorieCard does
 * for categories. Every ChannelCard shares the static mcontext and SwitchActive, which are
 * separate from CategorieCard's.
 */
package com.eltevex.newsair.newsair;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import it.gmariotti.cardslib.library.internal.Card;

public class ChannelCard extends Card{
    protected TextView obj_entry_textview4;
    protected TextView obj_entry_textview5;
    protected TextView obj_entry_textview6;
    protected Switch obj_entry_switch;
    protected CircleImageView obj_entry_circle;
    protected LinearLayout obj_entry_clickLayout;
    protected String _entry_rssname;
    protected String _entry_catname;
    protected String _entry_rssurl;
    protected String _entry_rsspicture;
    /**
     * Numeric string; the switch listener parses it with Integer.parseInt.
     */
    protected String _entry_id;
    /**
     * 1 shows the switch on; any other value shows it off.
     */
    protected int _entry_rssactive;
    protected  int text_id;

    /**
     * Set by the boolean constructor, so listeners on every card use the context of the latest
     * card built.
     */
    static Context mcontext;
    /**
     * False while the switch is set from code. A listener from an earlier binding of a reused
     * switch then does not write that change to the database.
     */
    static boolean SwitchActive = true;

    /**
     * Inflates R.layout.channelcard and records the context in the static mcontext.
     */
    public ChannelCard(Context context, boolean forImage) {
        this(context, R.layout.channelcard);
        mcontext = context;

    }

    public ChannelCard(Context context, int innerLayout) {

        super(context, innerLayout);
        init();
    }

    private void init() {

    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        super.setupInnerViewElements(parent, view);

        // The picture is looked up in the parent, the other widgets in the inner view.
        this.obj_entry_circle = (CircleImageView) parent.findViewById(R.id.entry_channelpicture);
        this.obj_entry_switch = (Switch) view.findViewById(R.id.catSwitch);
        this.obj_entry_textview4 = (TextView) view.findViewById(R.id.textView4);
        this.obj_entry_textview5 = (TextView) view.findViewById(R.id.textView5);
        this.obj_entry_textview6 = (TextView) view.findViewById(R.id.textView6);
        this.obj_entry_clickLayout = (LinearLayout) view.findViewById(R.id.entry_clickLayout);

        if (obj_entry_clickLayout != null) {
            obj_entry_clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception from starting the settings screen is ignored, so the tap then
                    // does nothing.
                    try {
                        MainActivity.startChannelSettings(_entry_id, false);
                    } catch (Exception e) {

                    }
                }
            });
        }

        if (obj_entry_textview5 != null) {
            obj_entry_textview5.setText(_entry_rssurl);
        }

        if (obj_entry_textview6 != null) {
            obj_entry_textview6.setText(_entry_catname);
        }

        if (obj_entry_circle != null) {
            // A null string or one of one or two characters shows the launcher icon.
            if (_entry_rsspicture != null) {
                if (_entry_rsspicture.length() > 2) {
                    try {
                        // noFade shows the picture without a fade-in. A failed load calls onError,
                        // which shows the launcher icon instead.
                        Picasso.with(getContext()).
                                load(_entry_rsspicture).noFade().into(obj_entry_circle,
                                new Callback.EmptyCallback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        obj_entry_circle.setImageResource(R.drawable.ic_launcher);
                                    }
                                });
                    } catch (Exception ex) {
                        // Catches exceptions thrown while the request is being built, before any
                        // callback runs, and shows the launcher icon.
                        obj_entry_circle.setImageResource(R.drawable.ic_launcher);
                    }
                } else {
                    obj_entry_circle.setImageResource(R.drawable.ic_launcher);
                }
            } else {
                obj_entry_circle.setImageResource(R.drawable.ic_launcher);
            }
        }

        if (obj_entry_switch != null) {

            if (obj_entry_textview4 != null) {
                obj_entry_textview4.setText(_entry_rssname);
            }

            // Guard is on while the stored state is copied to the switch.
            SwitchActive = false;

            if (_entry_rssactive == 1) {
                obj_entry_switch.setChecked(true);
            } else {
                obj_entry_switch.setChecked(false);
            }


            SwitchActive = true;

            // Attached after the checked state is set. The guard above covers a listener left on
            // this switch from an earlier binding.
            obj_entry_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                                                if (SwitchActive) {

                                                                    // A fresh helper is opened for each toggle and
                                                                    // closed once the flag is written.
                                                                    Database_Feeds m_database_feeds = new Database_Feeds(mcontext);
                                                                    if (isChecked) {
                                                                        // Writes the flag and mirrors it in
                                                                        // _entry_rssactive, so the snackbar check below sees
                                                                        // the new state.
                                                                        m_database_feeds.setActive(1, Integer.parseInt(_entry_id));
                                                                        _entry_rssactive = 1;
                                                                    } else {
                                                                        m_database_feeds.setActive(0, Integer.parseInt(_entry_id));
                                                                        _entry_rssactive = 0;
                                                                    }
                                                                    m_database_feeds.close();

                                                                    long unixTime = System.currentTimeMillis();

                                                                    // Resets the feed's paging counters and empties its
                                                                    // card list and adapter, then reloads from now, so
                                                                    // items from this channel appear or disappear.
                                                                    FragmentNewsFeed.mRecyclerNew = true;
                                                                    FragmentNewsFeed.visibleItemCount = 0;
                                                                    FragmentNewsFeed.totalItemCount = 0;
                                                                    FragmentNewsFeed.pastVisiblesItems = 0;
                                                                    FragmentNewsFeed.cards.clear();
                                                                    FragmentNewsFeed.mCardArrayAdapter.clear();
                                                                    FragmentNewsFeed.loadCardsFirstStart(unixTime);
                                                                    // The refresh hint appears only when the channel is
                                                                    // switched on.
                                                                    if (_entry_rssactive == 1) {
                                                                        TabActivity.showSnackbarRefresh(mcontext.getString(R.string.feedsaktualisieren));
                                                                    }
                                                                }
                                                            }
                                                        }
            );
        }
    }
}
