/*
 * Shows one deal in detail, looked up by an id passed in the argument bundle. getInstance stores
 * the id, and onCreate resolves the DealItem from the ServiceBroker and reports its title to the
 * tab listener. onCreateView fills the text views and wires the heart buttons and the hidden
 * delete button to that listener. The image pager starts empty; pages appear once fetchImages
 * returns a URL list, which goes to the inner adapter and the page indicator. When the broker has
 * no item for the id, the layout is returned unfilled.
 */
package dk.lorlelia.app.presentation.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.CallbackModel;
import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.utils.FormatterUtils;
import dk.lorlelia.app.presentation.views.CustomTextView;
import dk.lorlelia.app.presentation.views.SimpleViewPagerIndicator;

import java.util.ArrayList;

public class DetailsFragment extends TabFragment {
    /**
     * Bundle key under which getInstance stores the deal id and onCreate reads it back.
     */
    private static final String ITEM_ID = "ITEM_ID";

    private int itemId;
    private DealItem item;
    private String title;

    private ScreenSlidePagerAdapter mPagerAdapter;
    private SimpleViewPagerIndicator pageIndicator;


    public DetailsFragment() {

    }

    /**
     * Keeps the id in the arguments bundle, which Android restores when it recreates the fragment.
     * The empty constructor alone leaves no arguments, and onCreate would then fail on
     * getArguments().
     */
    public static DetailsFragment getInstance(int itemId) {
        Bundle args = new Bundle();
        args.putInt(ITEM_ID, itemId);
        DetailsFragment fragment = new DetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemId = getArguments().getInt(ITEM_ID);
        // May be null for an unknown id; every later use checks item first, and getTitle then
        // returns an empty string.
        item = ServiceBroker.getInstance().getItem(itemId);
        // The title is reported in onCreate, before any view exists, so the host can update its
        // title as soon as the fragment is created.
        tabFragmentListener.onTitleUpdated(getTitle(getActivity()));
    }

    private ViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.details_fragment, container, false);

        CustomTextView tNumberOfImages = rootView.findViewById(R.id.numberofimages);
        // The image count label is always hidden on this screen.
        tNumberOfImages.setVisibility(View.GONE);

        if (item != null) {

            ImageView delete = rootView.findViewById(R.id.delete);
            // INVISIBLE hides the button but keeps its layout space; the click listener is still
            // attached.
            delete.setVisibility(View.INVISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabFragmentListener.dealDelete(item.id);
                }
            });

            // Both heart views do the same thing: they pass this deal's id to dealShow.
            CustomTextView heart = rootView.findViewById(R.id.heart);
            heart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabFragmentListener.dealShow(item.id);
                }
            });

            CustomTextView heart2 = rootView.findViewById(R.id.heart2);
            heart2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabFragmentListener.dealShow(item.id);
                }
            });

            mPager = rootView.findViewById(R.id.pager);
            // The adapter gets only the overlay text here; getCount stays 0 until fetchImages
            // delivers the URL list.
            mPagerAdapter = new ScreenSlidePagerAdapter(item.image_text);
            mPager.setAdapter(mPagerAdapter);
            pageIndicator = rootView.findViewById(R.id.page_indicator);
            pageIndicator.setViewPager(mPager);

            CustomTextView type = rootView.findViewById(R.id.type);
            CustomTextView location = rootView.findViewById(R.id.location);
            CustomTextView description = rootView.findViewById(R.id.description);
            CustomTextView price = rootView.findViewById(R.id.price);
            CustomTextView size = rootView.findViewById(R.id.size);

            type.setText(item.estate_type);
            location.setText(item.street + ", " + item.city_name);
            description.setText(Html.fromHtml(item.description));
            // Price text is chosen in a fixed order: the seat price if showSeatPrice() is true,
            // then the "no price" text when price is -1, and otherwise the formatted price.
            if (item.showSeatPrice()) {
                price.setText(getResources().getString(R.string.details_screen_price_seat, item.price_seat));
            } else if (item.price == -1) {
                price.setText(getResources().getString(R.string.details_screen_price_none));
            } else {
                price.setText(getResources().getString(R.string.details_screen_price, FormatterUtils.formatDecimal(item.price)));
            }

            // The size string resource contains markup, so it is rendered through Html.fromHtml.
            size.setText(Html.fromHtml(getResources().getString(R.string.details_screen_size, item.getFormattedSize())));

            ServiceBroker.getInstance().fetchImages(itemId, new CallbackModel() {
                @Override
                public void success(Object result) {
                    // The callback can arrive after the fragment is detached; the views are
                    // touched only while the fragment is still added.
                    if ( isAdded() ) { // check if Fragment is added
                        ArrayList<String> imageList = (ArrayList<String>) result;
                        // Exactly one image hides the indicator. With zero images it stays visible
                        // and the pager shows no page.
                        if ( imageList.size() == 1 ) // if only one image, turn off indicator
                            pageIndicator.setVisibility(View.GONE);
                        // Replaces the list and notifies the pager first, so the indicator reads
                        // the new page count when it refreshes.
                        mPagerAdapter.setImageList(imageList);
                        pageIndicator.notifyDataSetChanged();
                    }
                }

                // On failure the pager stays empty and no error is shown.
                @Override
                public void failure(String error) {

                }
            });

        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public String getTitle(Activity context) {
        if (item != null)
            return item.title;
        else
            return "";
    }

    /**
     * Builds one page per image URL. Every page shows the same overlay text, and getCount is 0
     * while the list is null, so instantiateItem never indexes a null list.
     */
    private class ScreenSlidePagerAdapter extends PagerAdapter {

        private ArrayList<String> imageList;
        private final String imageText;

        public ScreenSlidePagerAdapter(String imageText) {
            this.imageText = imageText;
        }

        @Override
        public int getCount() {
            return imageList == null ? 0 : imageList.size();
        }

        public void setImageList(ArrayList<String> imageList) {
            this.imageList = imageList;
            this.notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with no parent because the pager container adds the page itself below.
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.photo_item, null);
            TextView overlay = layout.findViewById(R.id.overlay);
            // A null or empty overlay text hides the overlay instead of showing an empty label.
            if ( imageText == null || imageText.length() == 0 )
                overlay.setVisibility(View.GONE);
            else
                overlay.setText(imageText);
            // Picasso shows the small placeholder while loading and on error; both callbacks do
            // nothing.
            Picasso.with(getContext())
                    .load(imageList.get(position))
                    .error(R.drawable.small_placeholder)
                    .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.small_placeholder))

                    .into((ImageView)layout.findViewById(R.id.photo),new Callback(){
                        @Override
                        public void onSuccess() {
                        }
                        @Override
                        public void onError() {
                        }
                    });
            // A ViewPager adapter must add the page to the container itself. The returned view is
            // the page's key, and isViewFromObject matches it by identity.
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object here is the same view that instantiateItem returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }
}
