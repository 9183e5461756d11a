package com.eltevex.newsair.newsair;

/**
 * Spaces the cards of one category; the first row starts below the toolbar, which overlays the
 * list.
 */
public class SpacesItemDecorationDetail extends SpacesItemDecorationOther {

    public SpacesItemDecorationDetail(int space) {
        super(space);
    }

    @Override
    protected int getFirstRowTop() {
        return DetailCategorieNews.toolbar.getLayoutParams().height;
    }
}
