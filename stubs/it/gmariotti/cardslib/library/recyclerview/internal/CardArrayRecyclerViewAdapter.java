// Stand-in for cardslib's CardArrayRecyclerViewAdapter (it.gmariotti.cardslib is not served by any
// registry). Written from NewsAir's callers: only the members the app uses.
package it.gmariotti.cardslib.library.recyclerview.internal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

/**
 * Shows the given list of cards, the very list passed in: callers add to it and then call
 * notifyDataSetChanged. Each row is a {@link CardViewNative} holding the card's inner layout;
 * the inner layout id is the view type, so rows are only reused for cards of the same layout.
 */
public class CardArrayRecyclerViewAdapter
        extends RecyclerView.Adapter<CardArrayRecyclerViewAdapter.CardViewHolder> {

    /** Elevation of a card whose shadow is on, in dp. */
    private static final float SHADOW_DP = 2f;

    protected final Context mContext;
    protected final List<Card> mCards;

    public CardArrayRecyclerViewAdapter(Context context, List<Card> cards) {
        mContext = context;
        mCards = cards;
    }

    public Card getItem(int position) {
        return mCards.get(position);
    }

    /** Empties the card list and refreshes the view. */
    public void clear() {
        mCards.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mCards.get(position).getInnerLayout();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardViewNative cardView = new CardViewNative(mContext);
        cardView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View inner = LayoutInflater.from(mContext).inflate(viewType, cardView, false);
        cardView.addView(inner);
        return new CardViewHolder(cardView, inner);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        Card card = mCards.get(position);
        CardViewNative cardView = holder.cardView;
        float density = cardView.getResources().getDisplayMetrics().density;
        cardView.setElevation(card.isShadow() ? SHADOW_DP * density : 0f);
        card.setCardView(cardView);
        card.setupInnerViewElements(cardView, holder.inner);
    }

    /** One row: the card container and the inner layout inflated into it. */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public final CardViewNative cardView;
        public final View inner;

        public CardViewHolder(CardViewNative cardView, View inner) {
            super(cardView);
            this.cardView = cardView;
            this.inner = inner;
        }
    }
}
