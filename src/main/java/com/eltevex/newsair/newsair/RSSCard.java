/*
 * A cardslib card that shows one feed entry: the caller fills the protected _entry_* fields, and
 * setupInnerViewElements binds them to views in the inflated layout when the library calls it.
 * Binding also marks the entry as read in the RSS database the first time. It wires taps on the
 * title, description and image to MainActivity.showWebView and the share button to
 * TabActivity.startShareLink, and it loads both images through Picasso with drawable fallbacks.
 * Cards beyond the last animated position slide in; that position lives in a static counter on
 * DetailCategorieNews or FragmentNewsFeed, chosen by isFrontView.
 */
package com.eltevex.newsair.newsair;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import it.gmariotti.cardslib.library.internal.Card;

public class RSSCard extends Card {
    /**
     * Shared by all cards and set only by the boolean constructor; binding uses whatever context
     * was stored last.
     */
    static Context mcontext;

    protected String _entry_rsspicture;
    protected String _entry_description;
    protected String _entry_feedimage;
    protected String _entry_link;
    protected String _entry_title;
    protected String _entry_id;
    protected String _entry_rssname;
    protected String _entry_kategorie;
    protected String _entry_rsskategoriecolor;
    protected String _entry_location;
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis() when the time text is built.
     */
    protected long _entry_zeit;
    protected int _entry_catid;
    /**
     * 0 means the entry has not been marked read yet; binding sets it to 1 after the database
     * write.
     */
    protected int _entry_read = 0;
    /**
     * Compared with the static last-animated position to decide whether this card slides in.
     */
    protected int cardposition = 0;
    protected int text_id;
    /**
     * Selects which static counter the animation reads and updates: FragmentNewsFeed when true,
     * DetailCategorieNews when false.
     */
    protected boolean isFrontView = false;

    protected ImageView obj_entry_timeimage;
    protected ImageView obj_entry_sharebutton;
    protected ImageView obj_entry_feedimage;
    protected ImageView obj_entry_overlay;


    protected CircleImageView obj_entry_rsspicture;
    protected TextView obj_entry_title;
    protected TextView obj_entry_description;
    protected TextView obj_entry_rssname;
    protected TextView obj_entry_rsskategorie;
    protected TextView obj_entry_zeit;
    protected ProgressBar obj_entry_progressbar;

    public RSSCard(Context context, int innerLayout) {
        super(context, innerLayout);
        init();
    }

    /**
     * Always inflates rsscard_withimage and stores the context in the shared static field.
     */
    public RSSCard(Context context, boolean imageview) {
        this(context, R.layout.rsscard_withimage);
        mcontext = context;
    }

    private void init() {

    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
        super.setupInnerViewElements(parent, view);

        // Views are looked up in parent; each may be absent from the layout, so every section
        // below checks for null.
        obj_entry_rsspicture = (CircleImageView) parent.findViewById(R.id.entry_rsspicture);

        obj_entry_title = (TextView) parent.findViewById(R.id.entry_title);
        obj_entry_progressbar = (ProgressBar) parent.findViewById(R.id.entry_progressbar);
        obj_entry_feedimage = (ImageView) parent.findViewById(R.id.entry_feedimage);
        obj_entry_description = (TextView) parent.findViewById(R.id.entry_description);
        obj_entry_zeit = (TextView) parent.findViewById(R.id.entry_zeit);
        obj_entry_sharebutton = (ImageView) parent.findViewById(R.id.entry_sharebutton);
        obj_entry_rssname = (TextView) parent.findViewById(R.id.entry_rssname);
        obj_entry_rsskategorie = (TextView) parent.findViewById(R.id.entry_rsskategorie);

        // _entry_id must be a numeric string or Integer.valueOf throws; after the flag is set,
        // rebinding the same card skips the database write.
        if (_entry_read == 0) {
            Database_RSS m_database_rss = new Database_RSS(mcontext);
            m_database_rss.setFeedReaded(Integer.valueOf(_entry_id));

            _entry_read = 1;
        }


        // =====================================
        // Teilen...
        // =====================================
        if (obj_entry_sharebutton != null) {
            obj_entry_sharebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabActivity.startShareLink(_entry_link, _entry_id);
                }
            });
        }


        // Only locations longer than one character get a suffix: "Berlin" becomes " - Berlin",
        // while a single character or null adds nothing.
        String _location = "";
        if (_entry_location != null) {
            if (_entry_location.length() > 1) {
                _location = " - " + _entry_location;
            }
        }


        // =====================================
        //
        //    Entry Title
        //
        // =====================================
        if (obj_entry_title != null) {
            obj_entry_title.setText(_entry_title);
            obj_entry_title.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        MainActivity.showWebView(_entry_link, _entry_title, false, _entry_id);
                    } catch (Exception e) {
                    }
                }
            });
        }


        // =====================================
        //
        //    Entry Description
        //
        // =====================================
        if (obj_entry_description != null) {
            obj_entry_description.setText(_entry_description);
            obj_entry_description.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        MainActivity.showWebView(_entry_link, _entry_title, false, _entry_id);
                    } catch (Exception e) {
                    }
                }
            });
        }


        // =====================================
        //
        //    Channelname
        //
        // =====================================
        if (obj_entry_rssname != null) {
            obj_entry_rssname.setText(_entry_rssname);
        }


        // =====================================
        //
        //    Channelcatergory
        //
        // =====================================
        if (obj_entry_rsskategorie != null) {
            obj_entry_rsskategorie.setText(_entry_kategorie);

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
            // nothing here catches it.
            if (_entry_rsskategoriecolor != null) {
                obj_entry_rsskategorie.setBackgroundColor(Color.parseColor(_entry_rsskategoriecolor));
                obj_entry_rsskategorie.setTag(_entry_catid);
                // The tag is set whenever a colour exists, but only positive category ids get a
                // click handler.
                if (_entry_catid > 0) {
                    obj_entry_rsskategorie.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                MainActivity.showCatergoryView(_entry_catid);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        }


        // =====================================
        //
        //    Feed Timedate
        //
        // =====================================
        if (obj_entry_zeit != null) {
            // Entries stamped later than one minute ago, including future timestamps, show the
            // "just now" string: an entry 30 s old passes because now − 60000 is still below its
            // time.
            if ((System.currentTimeMillis() - 1 * 60 * 1000) < _entry_zeit) {
                //gerade eben
                obj_entry_zeit.setText(mcontext.getString(R.string.geradeeben) + _location);
            } else {
                // Older entries get a relative string with second resolution; past one week,
                // DateUtils switches to an absolute date.
                obj_entry_zeit.setText(DateUtils.getRelativeDateTimeString(mcontext,
                        _entry_zeit,
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE) + _location);
            }
        }


        // =====================================
        //
        //    Feed Image
        //
        // =====================================
        if ((obj_entry_feedimage != null) && (_entry_feedimage != null)) {
            obj_entry_feedimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        MainActivity.showWebView(_entry_link, _entry_title, false, _entry_id);
                    } catch (Exception e) {
                    }
                }
            });

            // Strings of five characters or fewer skip loading and show the splashscreen drawable
            // directly.
            if (_entry_feedimage.length() > 5) {
                try {
                    // A load error reported through the callback or thrown while building the
                    // request both fall back to the splashscreen drawable.
                    Picasso.with(getContext())
                            .load(_entry_feedimage)
                            .noFade()
                            .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.NO_CACHE)
                            .into(obj_entry_feedimage, new Callback.EmptyCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    obj_entry_feedimage.setImageResource(R.drawable.splashscreen);
                                }
                            });
                } catch (Exception e) {
                    obj_entry_feedimage.setImageResource(R.drawable.splashscreen);
                }
            } else {
                obj_entry_feedimage.setImageResource(R.drawable.splashscreen);
            }
        }


        // =====================================
        //
        //    Channel Image
        //
        // =====================================
        if (obj_entry_rsspicture != null) {
            if (_entry_rsspicture != null) {
                // Channel pictures of two characters or fewer, null, a thrown exception and a
                // failed load all show ic_launcher.
                if (_entry_rsspicture.length() > 2) {

                    try {
                        Picasso.with(getContext())
                                .load(_entry_rsspicture)
                                .noFade()
                                .into(obj_entry_rsspicture, new Callback.EmptyCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError() {
                                        obj_entry_rsspicture.setImageResource(R.drawable.ic_launcher);
                                    }
                                });
                    } catch (Exception e) {
                        obj_entry_rsspicture.setImageResource(R.drawable.ic_launcher);
                    }
                } else {
                    obj_entry_rsspicture.setImageResource(R.drawable.ic_launcher);
                }
            } else {
                obj_entry_rsspicture.setImageResource(R.drawable.ic_launcher);
            }
        }


        // =====================================
        //
        //    Animation
        //
        // =====================================
        int _last;
        if (isFrontView == false) {
            _last = DetailCategorieNews.lastPositionDetail;
        } else {
            _last = FragmentNewsFeed.lastPositionFront;
        }

        // Positions 0 and 1 never animate. With _last = 4, card 5 animates and the counter becomes
        // 5; scrolling back to card 3 does not animate it.
        if ((cardposition > _last) && (cardposition > 1)) {
            // ViewPropertyAnimator via animate() needs API 12, so older devices skip the motion
            // but still update the counter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                float newpos = 600;
                // In this branch cardposition already exceeds _last, so the card starts 600 pixels
                // below its place.
                if (_last <= cardposition) {
                    newpos = 600;

                } else {
                    newpos = -600;

                }

                // The card starts transparent and offset, then fades to alpha 1 and slides to
                // translation 0 over 700 ms with deceleration.
                getCardView().getInternalMainCardLayout().setAlpha(0);
                getCardView().getInternalMainCardLayout().setTranslationY(newpos);

                getCardView().getInternalMainCardLayout().animate()
                        .alpha(1).setInterpolator(new DecelerateInterpolator(1f))
                        .translationY(0).setDuration(700)
                        .setListener(null);
            }

            if (isFrontView == false) {
                DetailCategorieNews.lastPositionDetail = cardposition;
            } else {
                FragmentNewsFeed.lastPositionFront = cardposition;
            }
        }


    }
}
