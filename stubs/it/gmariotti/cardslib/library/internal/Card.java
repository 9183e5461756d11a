// Stand-in for cardslib's Card (it.gmariotti.cardslib is not served by any registry).
// Written from NewsAir's callers: only the members the app uses.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.view.CardViewNative;

/**
 * One card: a context, the id of its inner layout, and the row view it is currently bound to.
 * Subclasses fill the inner views in {@link #setupInnerViewElements}.
 */
public class Card {

    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;
    protected String mId;
    protected boolean mShadow = true;
    private CardViewNative mCardView;

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    /** Layout resource inflated into the card's row; the adapter uses it as the view type. */
    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setId(String id) {
        mId = id;
    }

    /** Whether the row is drawn raised (with elevation). Default true. */
    public void setShadow(boolean shadow) {
        mShadow = shadow;
    }

    public boolean isShadow() {
        return mShadow;
    }

    /** The row this card is bound to, or null before the adapter has bound it. */
    public CardViewNative getCardView() {
        return mCardView;
    }

    public void setCardView(CardViewNative cardView) {
        mCardView = cardView;
    }

    /**
     * Called by the adapter on each bind. {@code parent} is the card's row, which contains
     * {@code view}, the inflated inner layout. The base card has nothing to set up.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
