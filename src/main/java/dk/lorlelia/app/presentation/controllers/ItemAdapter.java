/*
 * Abstract list adapter for deal rows. Subclasses supply the rows through getData, which is called
 * again on every count and item lookup. Each row shows address, description, type, price, size and
 * a Picasso-loaded photo, greyed out when fadeRead is set and the deal is read. One touch
 * listener, shared by every row's content view, marks a deal read and reports it to the
 * SelectCallback when the SingleTapConfirm detector accepts the event. When deleting is allowed,
 * the same listener lets the row be dragged right to reveal a delete button. Showing the last row
 * starts a fetch of an earlier batch unless one is already running.
 */
package dk.lorlelia.app.presentation.controllers;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.CallbackModel;
import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.utils.FormatterUtils;
import dk.lorlelia.app.presentation.views.CustomTextView;

import java.util.ArrayList;

public abstract class ItemAdapter extends BaseAdapter {
    private final Context context;
    private SelectCallback listener;
    /**
     * Drag limit in pixels, taken from the row_height dimension, so a fully open row moves right
     * by one row height.
     */
    private int maxWidth = 0;
    /**
     * Set when a batch fetch starts and cleared by either callback; getView checks it so the last
     * row cannot start a second fetch.
     */
    private boolean fetchingBatch = false;
    private boolean fadeRead = false;
    private GestureDetector gestureDetector;
    private View.OnTouchListener touchListener;

    public interface SelectCallback {
        void onSelect(int id);
    }

    public ItemAdapter(Context context, final boolean canDelete, boolean fadeRead) {
        this.context = context;
        maxWidth = (int)context.getResources().getDimension(R.dimen.row_height);
        this.fadeRead = fadeRead;
        gestureDetector = new GestureDetector(context, new SingleTapConfirm());

        // One listener is shared by all rows. Its drag start fields therefore track only one
        // gesture at a time.
        this.touchListener = new View.OnTouchListener() {
            public int xStart;
            public int xTouchStart;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DealItem item = (DealItem)v.getTag();

                // The gesture detector is checked first, and listener is called without a null
                // check, so setOnSelectListener must be called before rows can be tapped.
                if (gestureDetector.onTouchEvent(event)) {
                    ServiceBroker.getInstance().markDealAsRead(item.id);
                    listener.onSelect(item.id);
                } else if (canDelete) {
                    // Raw screen X is used because the row itself moves during the drag, which
                    // would shift view-relative coordinates.
                    int currentX = (int)event.getRawX();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            xTouchStart = currentX;
                            xStart = (int) v.getX();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // On release the row snaps open or shut by its position. With maxWidth
                            // 120, x 70 animates to 120 and x 50 animates to 0.
                            if (v.getX() > maxWidth / 2)
                                animatePosition(v, (int) v.getX(), maxWidth);
                            else
                                animatePosition(v, (int) v.getX(), 0);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The drag is clamped to the range 0..maxWidth. With xStart 0 and
                            // maxWidth 120, a 200 px move gives 120 and a -30 px move gives 0.
                            int diff = currentX - xTouchStart;
                            int dx = xStart + diff;
                            dx = Math.min(dx, maxWidth);
                            dx = Math.max(dx, 0);
                            v.setX(dx);
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            break;
                        default:
                            break;
                    }
                    v.invalidate();
                }
                // Every event is consumed, so the row keeps receiving the whole gesture.
                return true;
            }
        };
    }

    @Override
    public int getCount() {
        // Null data counts as an empty list.
        return getData() == null ? 0 : getData().size();
    }

    @Override
    public Object getItem(int i) {
        // Past the end this returns null, and getView then returns the row unfilled.
        if (i >= getData().size())
            return null; // Just to be on the safe side

        return getData().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    private void fetchNextBatch() {
        // The broker's noMoreItems flag stops further batch requests.
        if (!ServiceBroker.getInstance().noMoreItems) {
            fetchingBatch = true;
            ServiceBroker.getInstance().fetchEarlierBatchItems(new CallbackModel() {
                @Override
                public void success(Object result) {
                    fetchingBatch = false;
                }

                @Override
                public void failure(String error) {
                    fetchingBatch = false;
                }
            });
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final DealItem item = (DealItem)getItem(position);

        View v;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item, null);
        } else {
            v = view;
        }

        if (item == null) {
            return v;
        }

        ImageView photo = v.findViewById(R.id.photo);
        TextView overlay = v.findViewById(R.id.overlay);
        String imageText = item.image_text;
        if ( imageText != null && imageText.length() > 0 ) {
            overlay.setText(imageText);
            overlay.setVisibility(View.VISIBLE);
        } else
            overlay.setVisibility(View.GONE);


        // Reaching the last position is the trigger for loading older deals.
        if ( position == getCount() - 1 && !fetchingBatch && !ServiceBroker.getInstance().noMoreItems ) {
            fetchNextBatch();
        }

        View row = v.findViewById(R.id.content);
        // Recycled rows may have been left dragged open, so the position is reset on every bind.
        row.setX(0);
        if (touchListener != null)
            row.setOnTouchListener(touchListener);
        // The touch listener and the delete action find their deal through this tag.
        row.setTag(item);

        View delete = v.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceBroker.getInstance().markDealAsDeleted(item.id);
            }
        });

        CustomTextView title    = v.findViewById(R.id.title);
        CustomTextView desc     = v.findViewById(R.id.desc);
        CustomTextView price    = v.findViewById(R.id.price);
        CustomTextView size     = v.findViewById(R.id.size);
        CustomTextView type     = v.findViewById(R.id.type);

        // Both branches set every color and alpha, because a recycled view may still carry the
        // other state.
        if (fadeRead && item.isRead) {
            title.setTextColor(ContextCompat.getColor(context, R.color.read_text_color));
            desc.setTextColor(ContextCompat.getColor(context, R.color.read_text_color));
            price.setTextColor(ContextCompat.getColor(context, R.color.read_text_color));
            size.setTextColor(ContextCompat.getColor(context, R.color.read_text_color));
            type.setTextColor(ContextCompat.getColor(context, R.color.read_text_color));
            photo.setAlpha(0.5f);
            overlay.setAlpha(0.5f);
        } else {
            title.setTextColor(context.getResources().getColor(android.R.color.black));
            desc.setTextColor(context.getResources().getColor(android.R.color.black));
            price.setTextColor(context.getResources().getColor(android.R.color.black));
            size.setTextColor(context.getResources().getColor(android.R.color.black));
            type.setTextColor(context.getResources().getColor(android.R.color.black));
            photo.setAlpha(1.0f);
            overlay.setAlpha(1.0f);
        }

        // Street and city are trimmed before joining, and neither may be null.
        title.setText(item.street.trim() + ", " + item.city_name.trim());
        desc.setText(Html.fromHtml(item.description).toString().trim());

        // A null or empty type shows the "none" text instead of a blank label.
        if (item.estate_type == null || item.estate_type.equals("") )
            type.setText(context.getResources().getString(R.string.item_type_none));
        else
            type.setText(context.getResources().getString(R.string.item_type, item.estate_type));

        // Same order as the detail screen: seat price first, then -1 meaning no price, then the
        // formatted price.
        if (item.showSeatPrice()) {
            price.setText(context.getResources().getString(R.string.item_price_seat, item.price_seat));
        } else if (item.price == -1) {
            price.setText(context.getResources().getString(R.string.item_price_none));
        } else {
            price.setText(context.getResources().getString(R.string.item_price, FormatterUtils.formatDecimal(item.price)));
        }

        size.setText(Html.fromHtml(context.getResources().getString(R.string.item_size, item.getFormattedSize())));

        Picasso.with(context)
                .load(item.primary_image_url)
                .error(R.drawable.small_placeholder)
                .placeholder(ContextCompat.getDrawable(context, R.drawable.small_placeholder))
                .into(photo, new Callback(){
                @Override
                public void onSuccess() {
                    System.out.println("----------onSuccess");
                }
                @Override
                public void onError() {
                    System.out.println("----------onError");
                }
            });

        return v;
    }

    /**
     * Moves the view horizontally from start to target over the platform's short animation
     * duration, updating x on each frame.
     */
    private void animatePosition(final View v, int start, int target) {
        ValueAnimator positionAnimator = ValueAnimator.ofInt(start, target);

        positionAnimator.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        positionAnimator.start();
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                v.setX((Integer)a.getAnimatedValue());
            }
        });
    }

    public void setOnSelectListener(SelectCallback callback) {
        this.listener = callback;
    }

    public abstract ArrayList<DealItem> getData();
}
