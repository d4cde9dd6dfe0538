/*
 * Stand-in for the DiscreteSeekBar slider library, which no registry serves. A small working
 * slider over the platform SeekBar with only the members the app calls: a min..max range, the
 * progress within it, and a listener told of each change.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public class DiscreteSeekBar extends FrameLayout {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private final SeekBar seekBar;
    private int min = 0;
    private int max = 100;
    private OnProgressChangeListener listener;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        seekBar = new SeekBar(context);
        seekBar.setMax(max - min);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(DiscreteSeekBar.this, min + progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
    }

    /** A min above the current max moves the max up with it, so the range stays min..max. */
    public void setMin(int min) {
        int value = getProgress();
        this.min = min;
        if (max < min) {
            max = min;
        }
        updateRange(value);
    }

    /** A max below the current min moves the min down with it. */
    public void setMax(int max) {
        int value = getProgress();
        this.max = max;
        if (min > max) {
            min = max;
        }
        updateRange(value);
    }

    /** The value is kept within min..max. */
    public void setProgress(int value) {
        seekBar.setProgress(Math.max(min, Math.min(max, value)) - min);
    }

    private int getProgress() {
        return min + seekBar.getProgress();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    private void updateRange(int value) {
        seekBar.setMax(max - min);
        setProgress(value);
    }
}
