/*
 * A two-thumb price slider whose thumb positions map to prices on a power curve, giving small
 * prices more of the track than large ones. Thumb progress runs from 0 to max (1,000,000), and the
 * price is max·(progress/max)^3.17; sizeToProgress applies the inverse root. Each thumb has a
 * bubble above the slider that follows it and shows the price in thousands. Changes reach the min
 * and max listeners as prices. The attrs constructor runs init, which inflates the children and
 * sets max before onFinishInflate looks them up and configures the slider.
 */
package dk.lorlelia.app.presentation.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dk.lorlelia.app.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class CustomPriceDoubleSliderView extends RelativeLayout {
    /**
     * Exponent of the curve: half-way progress of 500,000 gives 1,000,000·0.5^3.17 ≈ 111,065.
     */
    private static final double POW = 3.17;
    /**
     * Sent to the max listener in place of max when the upper thumb is at the very top.
     */
    private static final int MAX = 10000000;
    public static final int MIN_VALUE_THUMB = 0;
    public static final int MAX_VALUE_THUMB = 1;

    MultiSlider doubleSliderSize;
    OnMinValueChangedListener onMinValueChangedListener;
    OnMaxValueChangedListener onMaxValueChangedListener;

    private TextView tvSize1;
    private TextView tvSize2;

    private FrameLayout flSizeBubble1;
    private FrameLayout flSizeBubble2;

    /**
     * Serves as both the slider's progress range and the largest price; init sets it to 1,000,000.
     */
    private int max;

    public CustomPriceDoubleSliderView(Context context) {
        super(context);
    }

    public CustomPriceDoubleSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.layout_custom_size_double_slider_view, this);

        max = 1000000;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        flSizeBubble1 = this.findViewById(R.id.frame_size_bubble1);
        tvSize1 = this.findViewById(R.id.tv_size1);

        flSizeBubble2 = this.findViewById(R.id.frame_size_bubble2);
        tvSize2 = this.findViewById(R.id.tv_size2);

        doubleSliderSize = this.findViewById(R.id.double_slider);
        // Index 0 is the lower thumb and index 1 the upper one.
        doubleSliderSize.getThumb(MIN_VALUE_THUMB).setThumb(ContextCompat.getDrawable(getContext(), R.drawable.slider_thumb));
        doubleSliderSize.getThumb(MAX_VALUE_THUMB).setThumb(ContextCompat.getDrawable(getContext(), R.drawable.slider_thumb));
        doubleSliderSize.setMax(max);
        doubleSliderSize.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // Each change moves and relabels that thumb's bubble before the listeners get the
                // new price.
                refreshSizeBubbleViewState(thumbIndex);
                notifyValueChanged(thumbIndex, value);
            }
        });

        // Thumb bounds are only known after layout, so both bubbles are placed on the first layout
        // pass and the listener then removes itself.
        doubleSliderSize.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                doubleSliderSize.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshSizeBubbleViewState(MIN_VALUE_THUMB);
                refreshSizeBubbleViewState(MAX_VALUE_THUMB);
            }
        });

        doubleSliderSize.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                // When a drag ends, only the released thumb's bubble is placed again.
                if (doubleSliderSize.getThumb(MIN_VALUE_THUMB).equals(thumb)) {
                    refreshSizeBubbleViewState(MIN_VALUE_THUMB);
                } else if (doubleSliderSize.getThumb(MAX_VALUE_THUMB).equals(thumb)) {
                    refreshSizeBubbleViewState(MAX_VALUE_THUMB);
                }
            }
        });
    }

    private void refreshSizeBubbleViewState(int thumbIndex) {
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.ABOVE, doubleSliderSize.getId());

        Rect thumbBounds = doubleSliderSize.getThumb(thumbIndex).getThumb().getBounds();

        // The bubble's left margin is the thumb's centre x, and it sits 6 dp above the slider.
        int leftMarginTracker = thumbBounds.centerX();
        int bottomMarginTracker = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        params.setMargins(leftMarginTracker, 0, 0, bottomMarginTracker);

        getFlSizeBubble(thumbIndex).setLayoutParams(params);

        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        df.setDecimalFormatSymbols(symbols);


        // The price is shown in rounded thousands: progress 500,000 gives 111,065, so the label
        // reads "111", and the top gives "1.000".
        int size = (int) Math.round(((double) progressToSize(doubleSliderSize.getThumb(thumbIndex).getValue()) / 1000));
        String formatted = df.format(size);
        // Any price that rounds to 1,000 thousand gets a "+", so the top reads "1.000+".
        if((double)size*1000 == max){
            formatted = formatted + "+";
        }
        getTvSize(thumbIndex).setText(formatted);
    }

    /**
     * Inverts progressToSize as max·(size/max)^(1/3.17), so a price of 111,065 maps back to about
     * 500,000.
     */
    private int sizeToProgress(int size) {
        double dMax = max;
        return (int) (dMax * nthroot((float) size / max, POW));
    }

    /**
     * Computes x^(1/n), the real n-th root for x ≥ 0.
     */
    public static double nthroot(double x, double n) {
        return Math.pow(x, 1 / n);
    }

    private int progressToSize(int progress) {
        double dMax = max;
        double size = (Math.pow(progress, POW) / Math.pow(dMax, POW)) * dMax;
        // Any non-zero progress whose price falls below 1,000 is raised to 1,000, so the lowest
        // moved position shows "1"; progress 0 stays 0.
        if (size < 1000 && progress != 0)
            return 1000;
        return (int) size;
    }

    public void notifyValueChanged(int thumbIndex, int value) {
        if (thumbIndex == MIN_VALUE_THUMB && onMinValueChangedListener != null) {
            onMinValueChangedListener.onMinValueChanged(progressToSize(value));
        } else if (thumbIndex == MAX_VALUE_THUMB && onMaxValueChangedListener != null) {
            int maxVal = progressToSize(value);
            // Only an exact top price is widened to MAX; the lower thumb's price is always
            // reported as computed.
            if(maxVal == max)
                maxVal = MAX;
            onMaxValueChangedListener.onMaxValueChanged(maxVal);
        }
    }


    public void setOnMaxValueChangedListener(OnMaxValueChangedListener listener) {
        onMaxValueChangedListener = listener;
    }

    public void setOnMinValueChangedListener(OnMinValueChangedListener listener) {
        onMinValueChangedListener = listener;
    }

    /**
     * The argument is a price and is turned into a thumb position through sizeToProgress.
     */
    public void setMinThumbProgress(int progress) {
        doubleSliderSize.getThumb(MIN_VALUE_THUMB).setValue(sizeToProgress(progress));
    }

    public void setMaxThumbProgress(int progress) {
        doubleSliderSize.getThumb(MAX_VALUE_THUMB).setValue(sizeToProgress(progress));
    }

    private TextView getTvSize(int thumbIndex) {
        // Any index other than MIN_VALUE_THUMB selects the upper thumb's views.
        if (thumbIndex == MIN_VALUE_THUMB) {
            return tvSize1;
        } else {
            return tvSize2;
        }
    }

    private FrameLayout getFlSizeBubble(int thumbIndex) {
        if (thumbIndex == MIN_VALUE_THUMB) {
            return flSizeBubble1;
        } else {
            return flSizeBubble2;
        }
    }

    public interface OnMaxValueChangedListener {
        void onMaxValueChanged(int size);
    }

    public interface OnMinValueChangedListener {
        void onMinValueChanged(int size);
    }
}
