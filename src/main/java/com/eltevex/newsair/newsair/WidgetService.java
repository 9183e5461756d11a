/*
 * Serves the widget list by giving each binding intent, which carries the widget id, to a new
 * ListProvider.
 */
package com.eltevex.newsair.newsair;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return (new ListProvider(this.getApplicationContext(), intent));


}


}
