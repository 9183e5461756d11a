/*
 * setValue stores the colour and writes its swatch as the summary. onClick builds one swatch row
 * per FARBEN entry and shows the rows as a dialog list. The tapped row is mapped back to its
 * FARBEN entry, which is stored and persisted only if the change listener accepts it.
 */
package com.eltevex.newsair.newsair;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.text.Html;
import android.util.AttributeSet;

/**
 * Holds one colour as an int. A click offers the colours in a dialog; the chosen one goes to the
 * change listener and is kept when the listener accepts it.
 */
public class ColorPickerPreference extends Preference {

    static final String[] FARBEN = {"#F44336", "#E91E63", "#9C27B0", "#3F51B5", "#2196F3", "#009688",
            "#4CAF50", "#FFC107", "#FF5722", "#795548", "#9E9E9E", "#212121", "#000000", "#FFFFFF"};

    /**
     * getValue returns Color.BLACK until setValue runs.
     */
    private int mValue = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
        setSummary(swatch(value));
    }

    private static CharSequence swatch(int color) {
        // Masking off the alpha byte leaves six hex digits, so Color.BLACK, 0xFF000000, becomes
        // "#000000".
        String hex = String.format("#%06X", 0xFFFFFF & color);
        return Html.fromHtml("<font color='" + hex + "'>&#9632;&#9632;&#9632;</font> " + hex);
    }

    @Override
    protected void onClick() {
        CharSequence[] items = new CharSequence[FARBEN.length];
        for (int i = 0; i < FARBEN.length; i++) {
            items[i] = swatch(Color.parseColor(FARBEN[i]));
        }
        new AlertDialog.Builder(getContext()).setTitle(getTitle()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index, and the rows were built in FARBEN order, so it indexes
                // FARBEN directly.
                int farbe = Color.parseColor(FARBEN[which]);
                // A refused colour changes neither the field, the summary nor the stored int.
                if (callChangeListener(farbe)) {
                    setValue(farbe);
                    persistInt(farbe);
                }
            }
        }).show();
    }
}
