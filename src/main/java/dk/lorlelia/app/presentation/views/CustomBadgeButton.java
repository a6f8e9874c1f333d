/*
 * A RelativeLayout that inflates a badge-button layout into itself and sets it up from XML
 * attributes. The content attribute becomes the inner text view's text, or hides that view when
 * absent. A yellowBackground reference swaps the inner button's background. Callers then set a
 * counter badge and a click listener, and both are routed to inflated child views rather than to
 * this layout.
 */
package dk.lorlelia.app.presentation.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.lorlelia.app.R;

public class CustomBadgeButton extends RelativeLayout {

    public CustomBadgeButton(Context context) {
        super(context);
        init(context,null);
    }

    public CustomBadgeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public CustomBadgeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    public CustomBadgeButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,attrs);
    }

    /**
     * Every constructor runs this, and the layout must be inflated first because setView and the
     * background change look up views by id inside it.
     */
    public void init(Context context, AttributeSet attrs) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null)
            mInflater.inflate(R.layout.custom_badge_button, this);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CustomEditText,
                0, 0);

        setView(a, R.styleable.CustomEditText_content, R.id.text);
        // Only whether the attribute is a resource reference matters; its value is not used, and
        // any id other than -1 switches to the yellow ripple.
        if(a.getResourceId(R.styleable.CustomEditText_yellowBackground, -1) != -1 ){
            RelativeLayout button = this.findViewById(R.id.button);
            button.setBackgroundResource(R.drawable.button_ripple_yellow);
        }
        a.recycle();
    }

    /**
     * Zero hides the badge with GONE. Any other count, negative ones included, is shown as its
     * decimal text, so 12 shows "12".
     */
    public void setCounter(int count){
        CustomTextView counter = this.findViewById(R.id.counter);
        if(count == 0){
            counter.setVisibility(View.GONE);
        }
        else{
            counter.setVisibility(View.VISIBLE);
            counter.setText(Integer.toString(count));
        }
    }

    /**
     * The listener goes on the inner button view, so clicks on this layout outside that child do
     * not reach it.
     */
    @Override
    public void setOnClickListener( OnClickListener listener){
        this.findViewById(R.id.button).setOnClickListener(listener);
    }

    /**
     * A TextView target reads the attribute as a string and an ImageView target reads it as a
     * drawable. A missing value makes the view INVISIBLE, so it keeps its space in the layout.
     * Views of any other type are left unchanged.
     */
    private void setView(TypedArray a, int attrIndex, int resId){
        View v = this.findViewById(resId);
        if( v instanceof TextView){
            if(a.getString(attrIndex) != null)
                ((TextView)v).setText(a.getString(attrIndex));
            else
                this.findViewById(resId).setVisibility(View.INVISIBLE);
        }
        else if( v instanceof ImageView){
            if(a.getDrawable(attrIndex) != null)
                ((ImageView)v).setImageDrawable(a.getDrawable(attrIndex));
            else
                this.findViewById(resId).setVisibility(View.INVISIBLE);
        }
    }
}
