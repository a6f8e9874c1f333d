/*
 * A horizontal bar of four tabs built in code from one tab layout, each with an icon, a label and
 * a hidden count badge. Tapping a tab, or calling selectTabWithId, first marks every tab
 * unselected. It then tints the matching tab's icon white and passes its id to the listener. A
 * listener therefore has to be set before the first selection, and setCountOnBadge updates a tab's
 * badge by the same ids.
 */
package dk.lorlelia.app.presentation.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.lorlelia.app.R;

public class CustomBottomBar extends LinearLayout {

    /**
     * Receives the id of the tab that selectTabWithId marks selected.
     */
    private OnTabSelectListener onTabSelectListener;

    public CustomBottomBar(Context context) {
        super(context);
        init();
    }

    public CustomBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The add order is the left-to-right order on screen, and these ids are the ones
     * selectTabWithId and setCountOnBadge search for.
     */
    private void init(){
        this.addView(createTab(R.id.tab_home,R.drawable.icon_home,R.string.tab_home));
        this.addView(createTab(R.id.tab_search,R.drawable.icon_search,R.string.screen_search));
        this.addView(createTab(R.id.tab_new,R.drawable.icon_new,R.string.screen_new));
        this.addView(createTab(R.id.tab_all, R.drawable.icon_all,R.string.screen_all));
        // No tab starts selected; every icon gets the unselected tint.
        markAllNonselected();
    }

    private ViewGroup createTab(int tabId, int iconResource, int labelResource){
        // The tab is inflated without a parent, so its layout params are set by hand below.
        RelativeLayout tab = (RelativeLayout) inflate(getContext(), R.layout.main_tab,null);
        tab.setId(tabId);
        TextView text = tab.findViewById(R.id.text);
        // The badge text stays hidden until setCountOnBadge gives a non-zero count.
        text.setVisibility(GONE);
        ImageView icon = tab.findViewById(R.id.icon);
        icon.setImageDrawable(getContext().getResources().getDrawable(iconResource));
        TextView label = tab.findViewById(R.id.label);
        label.setText(labelResource);
        // Width 0 with weight 1 splits the bar's width evenly, a quarter per tab.
        tab.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // view.getId() is the tab id set above, so a click selects the tab that was
                // tapped.
                selectTabWithId(view.getId());
            }
        });

        return  tab;

    }

    /**
     * Every child is cast to a ViewGroup, which holds because init adds only tabs.
     */
    private void markAllNonselected(){
        for(int i = 0; i<this.getChildCount(); i++){
            markUnselected((ViewGroup)this.getChildAt(i));
        }
    }

    private void markSelected(ViewGroup tab){
        ImageView icon = tab.findViewById(R.id.icon);
        // SRC_ATOP with white recolours every visible pixel of the icon.
        icon.setColorFilter(getContext().getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        TextView text = tab.findViewById(R.id.text);
        text.setTextColor(getContext().getResources().getColor(android.R.color.white));
    }

    private void markUnselected(ViewGroup tab){
        ImageView icon = tab.findViewById(R.id.icon);
        icon.setColorFilter(getContext().getResources().getColor(R.color.menu_unselected_icon), PorterDuff.Mode.SRC_ATOP);
        TextView text = tab.findViewById(R.id.text);
        text.setTextColor(getContext().getResources().getColor(android.R.color.white));
    }

    public void setOnTabSelectListener(OnTabSelectListener listener){
        onTabSelectListener = listener;
    }

    /**
     * All tabs are cleared first so only the match stays highlighted. An id with no matching tab
     * leaves all tabs unselected and does not call the listener.
     */
    public void selectTabWithId(int id){
        markAllNonselected();
        for(int i = 0; i<this.getChildCount(); i++){
            ViewGroup tab = (ViewGroup) this.getChildAt(i);
            if(tab.getId() == id){
                markSelected(tab);
                onTabSelectListener.onTabSelected(id);
            }
        }
    }
    /**
     * The tab is found by its id. Zero hides its badge, and any other count is shown as text, so 3
     * shows "3".
     */
    public void setCountOnBadge(int id, int count){
        View tab = this.findViewById(id);
        TextView text = tab.findViewById(R.id.text);
        if(count == 0)
            text.setVisibility(GONE);
        else{
            text.setVisibility(VISIBLE);
            text.setText(Integer.toString(count));
        }
    }

    public interface OnTabSelectListener{
        void onTabSelected(int id);
    }
}
