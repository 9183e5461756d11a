// Stand-in for cardslib's card view (it.gmariotti.cardslib is not served by any registry).
// Written from NewsAir's callers: only the members the app uses.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/** The row container of one card; the card's inner layout is inflated into it. */
public class CardViewNative extends FrameLayout {

    public CardViewNative(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    /** The view that holds the card's content (this row), e.g. for animating the card. */
    public FrameLayout getInternalMainCardLayout() {
        return this;
    }
}
