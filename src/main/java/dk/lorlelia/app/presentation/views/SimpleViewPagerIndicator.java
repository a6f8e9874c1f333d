/*
 * Keeps one dot view per adapter page of the given ViewPager and colours the dot of the selected
 * page white and the rest gray. setViewPager must be called before notifyDataSetChanged, which
 * reads the pager's adapter. notifyDataSetChanged should be called again whenever the page count
 * changes, because the dots are rebuilt only then.
 */
package dk.lorlelia.app.presentation.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager, the current page's dot highlighted
 */
public class SimpleViewPagerIndicator extends LinearLayout {
    private ViewPager viewPager;

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        removeAllViews();
        // 8dp is converted to pixels, so at a density of 2.0 each dot is 16px square with 8px of
        // margin on each side.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), params);
        }
        selectDot(viewPager.getCurrentItem());
    }

    private void selectDot(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position that matches no child leaves every dot gray.
            getChildAt(i).setBackgroundColor(i == position ? Color.WHITE : Color.GRAY);
        }
    }
}
