/*
 * Binds one category row in a card list: icon, name, channel-count text, a circle tinted with the
 * category color, and an on/off switch. The _entry_ fields must be filled before the card is
 * shown, because setupInnerViewElements reads them while binding. Tapping the row hands _entry_id
 * to MainActivity.startCategorySettings. Flipping the switch writes the active flag through
 * Database_Categories and rebuilds FragmentNewsFeed's static card list. Every CategorieCard shares
 * the static mcontext and SwitchActive.
 */
package com.eltevex.newsair.newsair;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.Card;

public class CategorieCard extends Card{
    protected TextView obj_entry_catText1;
    protected TextView obj_entry_catText2;
    protected ImageView obj_entry_catImage;
    protected View obj_entry_circle;
    protected Switch obj_entry_switch;
    /**
     * The count is kept as text and compared with "0" and "1"; it must be non-null whenever
     * _entry_categoriename is set.
     */
    protected String _entry_catcount;
    protected String _entry_categoriename;
    protected int _entry_categorieactive;
    protected String _entry_categoriefarbe;
    /**
     * Drawable resource id; a value below 0 hides the image.
     */
    protected int _entry_caticon;
    /**
     * Numeric string. The switch listener runs Integer.parseInt on it, so non-digits throw
     * NumberFormatException.
     */
    protected String _entry_id;

    protected  int text_id;

    /**
     * Set by the boolean constructor, so it holds the context of the most recently built card, and
     * every card's listener uses it.
     */
    static Context mcontext;
    /**
     * False while the switch is set from code. A listener already attached to a reused switch then
     * ignores that change instead of writing to the database.
     */
    static boolean SwitchActive = true;

    /**
     * Inflates R.layout.categoriecard and records the context in the static mcontext.
     */
    public CategorieCard(Context context, boolean forImage) {
        this(context, R.layout.categoriecard);
        mcontext = context;
    }

    public CategorieCard(Context context, int innerLayout) {

        super(context, innerLayout);
        init();
    }

    private void init() {

    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        super.setupInnerViewElements(parent, view);

        // The switch is looked up in the inner view, the other widgets in the parent.
        this.obj_entry_circle = parent.findViewById(R.id.circleView);
        this.obj_entry_switch = (Switch) view.findViewById(R.id.catSwitch);
        this.obj_entry_catImage = (ImageView) parent.findViewById(R.id.catImage);
        this.obj_entry_catText1 = (TextView) parent.findViewById(R.id.catText1);
        this.obj_entry_catText2 = (TextView) parent.findViewById(R.id.catText2);

        RelativeLayout obj_entry_layout = (RelativeLayout) parent.findViewById(R.id.categorielayout);
        if(obj_entry_layout != null) {
            obj_entry_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.startCategorySettings(_entry_id);
                }
            });
        }

        if(obj_entry_catImage != null) {
            if(_entry_caticon > -1) {
                obj_entry_catImage.setImageResource(_entry_caticon);
                obj_entry_catImage.setVisibility(ImageView.VISIBLE);
            } else {
                obj_entry_catImage.setVisibility(ImageView.INVISIBLE);
            }

        } else {
            obj_entry_catImage.setVisibility(ImageView.INVISIBLE);
        }

        if(obj_entry_switch != null) {

            if(_entry_categoriename != null) {
                obj_entry_catText1.setText(_entry_categoriename);

                // "0" and "1" use their own strings. Any other value, e.g. "5", becomes "5 "
                // followed by the channels string.
                if (_entry_catcount.equals("0")) {
                    obj_entry_catText2.setText(mcontext.getString(R.string.keine_channels));
                } else if (_entry_catcount.equals("1")) {
                    obj_entry_catText2.setText(mcontext.getString(R.string.ein_channel));
                } else {
                    obj_entry_catText2.setText(_entry_catcount + " " + mcontext.getString(R.string.channels));
                }
            }

            // Guard is on while the stored state is copied to the switch.
            SwitchActive = false;

            if(_entry_categorieactive == 1) {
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

                       Database_Categories m_database_categories = new Database_Categories(mcontext);
                       if (isChecked) {
                           // Writes the flag and mirrors it in _entry_categorieactive, so the
                           // snackbar check below sees the new state.
                           m_database_categories.setActive(1, Integer.parseInt(_entry_id));
                           _entry_categorieactive = 1;
                       } else {
                           m_database_categories.setActive(0, Integer.parseInt(_entry_id));
                           _entry_categorieactive = 0;
                       }
                       m_database_categories.close();

                       long unixTime = System.currentTimeMillis();

                       // Resets FragmentNewsFeed's paging counters and empties both its card list
                       // and adapter, then reloads from the current time, so the feed reflects the
                       // changed category.
                       FragmentNewsFeed.mRecyclerNew = true;
                       FragmentNewsFeed.visibleItemCount = 0;
                       FragmentNewsFeed.totalItemCount = 0;
                       FragmentNewsFeed.pastVisiblesItems = 0;
                       FragmentNewsFeed.cards.clear();
                       FragmentNewsFeed.mCardArrayAdapter.clear();
                       FragmentNewsFeed.loadCardsFirstStart(unixTime);
                       // The refresh hint appears only when the category is switched on.
                       if (_entry_categorieactive == 1) {
                           TabActivity.showSnackbarRefresh(mcontext.getString(R.string.feedsaktualisieren));
                       }
                   }
               }
           }
            );
        }

        if (obj_entry_circle != null) {
            GradientDrawable gd = (GradientDrawable) obj_entry_circle.getBackground().mutate();
            // mutate keeps the tint from reaching other views that share this drawable. The color
            // string must be in Color.parseColor format such as "#3366ff", or
            // IllegalArgumentException is thrown.
            gd.setColor(Color.parseColor(_entry_categoriefarbe));
        }
    }
}
