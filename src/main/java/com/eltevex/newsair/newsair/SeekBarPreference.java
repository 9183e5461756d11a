/*
 * onCreateView stacks the standard preference row and a SeekBar in a vertical layout. onBindView
 * finds the bar as the second child, sets it to mProgress and listens for the release. On release,
 * the change listener decides whether setProgress stores the value.
 */
package com.eltevex.newsair.newsair;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference with a seek bar from 0 to 100. The value is handed to the change listener when
 * the user lets go of the bar.
 */
public class SeekBarPreference extends Preference {

    private int mProgress = 0;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        // notifyChanged makes the list bind the view again, so onBindView moves the bar to the new
        // value.
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(100);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Index 1 holds only because onCreateView adds the row first and the bar second.
        SeekBar seekBar = (SeekBar) ((ViewGroup) view).getChildAt(1);
        seekBar.setProgress(mProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Moving the bar calls nothing; only letting go offers its position, from 0 to
                // 100, to the listener.
                if (callChangeListener(seekBar.getProgress())) setProgress(seekBar.getProgress());
            }
        });
    }
}
