package com.eltevex.newsair.newsair;

import android.content.Context;

/**
 * A card for an entry without a picture: RSSCard on the layout without the feed image.
 */
public class RSSCard_withoutImage extends RSSCard {

    public RSSCard_withoutImage(Context context, boolean imageview) {
        super(context, R.layout.rsscard_withoutimage);
        mcontext = context;
    }
}
