/*
 * Applies a custom typeface from XML, the same way as CustomCheckBox. Views built in code with the
 * one-argument constructor keep the default typeface.
 */
package dk.lorlelia.app.presentation.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import dk.lorlelia.app.R;
import dk.lorlelia.app.presentation.utils.TypefaceUtils;

/**
 * A TextView in the app's fonts: the typeface is the customTypeface attribute, as for CustomCheckBox
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute is read from the CustomEditText styleable. When it is absent, -1 is passed
        // on, and recycle in finally frees the TypedArray even if the lookup throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomEditText, 0, 0);
        try {
            setTypeface(TypefaceUtils.getTypeface(a.getInteger(R.styleable.CustomEditText_customTypeface, -1), context));
        } finally {
            a.recycle();
        }
    }
}
