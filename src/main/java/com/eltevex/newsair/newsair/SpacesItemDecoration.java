package com.eltevex.newsair.newsair;

/**
 * Spaces the news feed cards; the first row starts below the toolbar and, when shown, the tab
 * bar, which overlay the list.
 */
public class SpacesItemDecoration extends SpacesItemDecorationOther {
    private boolean tabBarShown;

    public SpacesItemDecoration(int space, boolean tabBarShown) {
        super(space);
        this.tabBarShown = tabBarShown;
    }

    @Override
    protected int getFirstRowTop() {
        int top = TabActivity.toolbar.getLayoutParams().height;
        if (tabBarShown) top += TabActivity.tabHost.getLayoutParams().height;
        return top;
    }
}
