package com.eltevex.newsair.newsair.util;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the in-app billing helper: there is no billing service here, so every purchase
 * ends unpaid.
 */
public class IabHelper {

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean paid);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(false);
    }
}
