/*
 * Wraps io.apptik's slider so that value callbacks receive this subclass, and reports when a drag
 * starts and stops. The base class handles each touch first. When a tracking listener is set and
 * the view is enabled, a down event picks and stores one thumb, and an up or cancel event reports
 * that same thumb's current value and then forgets it.
 */
package dk.lorlelia.app.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * io.apptik's MultiSlider (1.2) with listeners that are handed this class, and a listener for the
 * start and end of a drag, which 1.2 lacks. A drag tracks the thumb nearest to where it began.
 */
public class MultiSlider extends io.apptik.widget.MultiSlider {
    private OnTrackingChangeListener onTrackingChangeListener;
    private Thumb trackedThumb;

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnThumbValueChangeListener(final OnThumbValueChangeListener listener) {
        super.setOnThumbValueChangeListener(new io.apptik.widget.MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(io.apptik.widget.MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value) {
                // Passes this instance rather than the base-typed argument, so listeners get the
                // subclass type.
                listener.onValueChanged(MultiSlider.this, thumb, thumbIndex, value);
            }
        });
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        onTrackingChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // Every path returns the base class's result, so the tracking callbacks never change how
        // the touch is consumed.
        if (onTrackingChangeListener == null || !isEnabled()) {
            return handled;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first two thumbs are compared.
                Thumb first = getThumb(0);
                Thumb second = getThumb(1);
                // The thumb whose drawable centre is nearest the touch on the horizontal axis
                // wins, and ties go to the first. For example, a touch at x 100 with centres at 80
                // and 130 gives distances of 20 and 30, so the first thumb is chosen.
                trackedThumb = Math.abs(event.getX() - first.getThumb().getBounds().centerX())
                        <= Math.abs(event.getX() - second.getThumb().getBounds().centerX()) ? first : second;
                // The value is read after the base class has processed the down event.
                onTrackingChangeListener.onStartTrackingTouch(this, trackedThumb, trackedThumb.getValue());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up event with no tracked down, such as when the listener was set in the
                // middle of a gesture, reports nothing.
                if (trackedThumb != null) {
                    onTrackingChangeListener.onStopTrackingTouch(this, trackedThumb, trackedThumb.getValue());
                    // Clearing the thumb means a later cancel or up does not report a second stop.
                    trackedThumb = null;
                }
                break;
            default:
                break;
        }
        return handled;
    }

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }
}
