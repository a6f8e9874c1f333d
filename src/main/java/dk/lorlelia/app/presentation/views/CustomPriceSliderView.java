/*
 * Shows a price label above a full-width seek bar whose maximum comes from the
 * R.integer.price_max_value resource, stacked vertically. Every change to the bar's progress
 * rewrites the label. The listener is told of drags by the user and of every setProgress call, but
 * not of other changes made in code.
 */
package dk.lorlelia.app.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.lorlelia.app.R;
import dk.lorlelia.app.presentation.utils.FormatterUtils;

/**
 * A price slider from 0 to R.integer.price_max_value, with a bubble showing the price
 */
public class CustomPriceSliderView extends LinearLayout {
    private final SeekBar seekBar;
    private final TextView tvPrice;
    private OnProgressChangedListener onProgressChangedListener;

    public CustomPriceSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tvPrice = new TextView(context);
        seekBar = new SeekBar(context);
        seekBar.setMax(getResources().getInteger(R.integer.price_max_value));
        addView(tvPrice);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                refreshPriceBubble();
                // Changes made in code arrive here with fromUser false, so they do not notify a
                // second time after setProgress has already notified.
                if (fromUser) {
                    notifyProgressChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The seek bar's own callback runs only when the value actually changes and skips notifying,
     * so the label is refreshed and the listener notified here even when the value is unchanged.
     */
    public void setProgress(int progress) {
        seekBar.setProgress(progress);
        refreshPriceBubble();
        notifyProgressChanged();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        onProgressChangedListener = listener;
    }

    private void notifyProgressChanged() {
        if (onProgressChangedListener != null) {
            onProgressChangedListener.onProgressChanged(seekBar.getProgress());
        }
    }

    private void refreshPriceBubble() {
        int progress = seekBar.getProgress();
        // A "+" marks the top of the scale, so a value of max is shown as its formatted number
        // followed by "+", and max minus 1 has no suffix.
        tvPrice.setText(FormatterUtils.formatDecimal(progress) + (progress >= seekBar.getMax() ? "+" : ""));
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
    }
}
