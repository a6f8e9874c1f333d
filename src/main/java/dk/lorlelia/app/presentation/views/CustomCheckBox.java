/*
 * A CheckBox that takes its typeface from the customTypeface XML attribute, mapped to a font
 * through TypefaceUtils. The context-only constructor does not run init and keeps the default
 * typeface.
 */
package dk.lorlelia.app.presentation.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;

import dk.lorlelia.app.R;
import dk.lorlelia.app.presentation.utils.TypefaceUtils;

public class CustomCheckBox extends CheckBox {

    public CustomCheckBox(Context context) {
        super(context);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CustomEditText,
                0, 0);

        try {
            // A missing attribute reads as -1, which TypefaceUtils maps to its fallback font, so
            // whenever init runs some font is set.
            setTypeface(TypefaceUtils.getTypeface(a.getInteger(R.styleable.CustomEditText_customTypeface, -1), context));
        } finally {
            // Recycling in finally returns the styled attributes even if loading the font throws.
            a.recycle();
        }

    }
}
