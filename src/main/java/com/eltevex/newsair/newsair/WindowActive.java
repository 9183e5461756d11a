/*
 * Reports whether the news feed fragment is loaded and visible by reading FragmentNewsFeed's
 * static flags afresh on each query.
 */
package com.eltevex.newsair.newsair;

import android.content.Context;

public class WindowActive {
    private boolean _isNewsFeedLoaded = false;
    private boolean _isNewsFeedVisible = false;

    Context context;
    public WindowActive(Context context) {
        this.context = context;
    }
    public boolean isNewsFeedLoaded() {
        checkWindows();
        return _isNewsFeedLoaded;
    }
    public boolean isNewsFeedVisible() {
        checkWindows();
        return _isNewsFeedVisible;
    }
    /**
     * Resets both flags first so an exception leaves them false; visibility is read only when
     * loaded, so it is never true without that.
     */
    private void checkWindows() {
        _isNewsFeedLoaded = false;
        _isNewsFeedVisible = false;
        try {
            _isNewsFeedLoaded = FragmentNewsFeed.isLoaded;
            if(_isNewsFeedLoaded) _isNewsFeedVisible = FragmentNewsFeed.isVisible;
        } catch (Exception e) {

        }
    }
}
